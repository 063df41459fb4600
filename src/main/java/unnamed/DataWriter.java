package unnamed;

import java.io.IOException;

/**
 * A DataOutputStream-like writer interface
 */
public interface DataWriter {

	public void reset();

	public byte[] toByteArray();

	public void write(byte[] b) throws IOException;

	/**
	 * Writes a boolean value. True is indicated by value 1. False is indicated by value 0.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeBoolean(boolean value) throws IOException;

	/**
	 * Writes a single signed byte.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeByte(byte value) throws IOException;

	/**
	 * WRites a signed 2 byte value into stream. It does not check whether the value fits into this range.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeShort(short value) throws IOException;

	/**
	 * Writes 4 byte signed value into stream. It does not check whether the value fits into this range.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeInt(int value) throws IOException;

	/**
	 * Writes 8 byte signed value into stream. It does not check whether the value fits into this range.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeLong(long value) throws IOException;

	/**
	 * Writes float value into stream. It does not check whether the value fits into this range.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeFloat(float value) throws IOException;

	/**
	 * Writes double value into stream. It does not check whether the value fits into this range.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeDouble(double value) throws IOException;

	/**
	 * Writes a UTF-8 string. The first 4 bytes specify a signed integer indicating the number of following bytes
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeString(String value) throws IOException;
}
