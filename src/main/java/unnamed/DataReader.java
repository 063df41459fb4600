package unnamed;

import java.io.IOException;

public interface DataReader {

	/**
	 * Reads a 2 byte signed value
	 * 
	 * @throws IOException
	 */
	public short readShort() throws IOException;

	/**
	 * Reads a 4 byte signed value
	 * 
	 * @throws IOException
	 */
	public int readInt() throws IOException;

	/**
	 * Reads a 8 byte signed value
	 * 
	 * @throws IOException
	 */
	public long readLong() throws IOException;

	/**
	 * Reads a float value
	 * 
	 * @throws IOException
	 */
	public float readFloat() throws IOException;

	/**
	 * Reads a double value
	 * 
	 * @throws IOException
	 */
	public double readDouble() throws IOException;

	/**
	 * Reads a boolean value, 1 byte is read, and true is returned if its equal to 1, else false
	 * 
	 * @throws IOException
	 */
	public boolean readBoolean() throws IOException;

	/**
	 * Reads a UTF-8 string. The first 4 bytes specify a signed integer indicating the number of following bytes
	 * 
	 * @return String value
	 * @throws IOException
	 */
	public String readString() throws IOException;

	/**
	 * Reads a 1 byte unsigned value, returned as an int
	 * 
	 * @return an unsigned byte value as an int
	 * @throws IOException
	 */
	public int readUnsignedByte() throws IOException;

	/**
	 * Reads specified number of bytes
	 * 
	 * @param count
	 * @throws IOException
	 */
	public byte[] readBytes(int count) throws IOException;
}
