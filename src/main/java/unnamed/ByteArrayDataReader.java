package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Same as ByteArrayInputStream but with additional primitive type reading capabilities.
 */
public class ByteArrayDataReader extends ByteArrayInputStream implements DataReader {

	private final DataInputStream dataInput = new DataInputStream(this);

	public ByteArrayDataReader(byte[] data) {

		this(data, data.length);
	}

	private ByteArrayDataReader(byte[] data, int length) {
		super(data, 0, length);
	}

	protected final void allocateBuffer(int size) {

		this.buf = new byte[size];
		this.count = buf.length;
	}

	/**
	 * Reads a 2 byte signed value
	 * 
	 * @throws IOException
	 */
	@Override
	public final short readShort() throws IOException {
		return dataInput.readShort();
	}

	/**
	 * Reads a 4 byte signed value
	 * 
	 * @throws IOException
	 */
	@Override
	public final int readInt() throws IOException {
		return dataInput.readInt();
	}

	/**
	 * Reads a 8 byte signed value
	 * 
	 * @throws IOException
	 */
	@Override
	public final long readLong() throws IOException {
		return dataInput.readLong();
	}

	/**
	 * Reads a float value
	 * 
	 * @throws IOException
	 */
	@Override
	public final float readFloat() throws IOException {
		return dataInput.readFloat();
	}

	/**
	 * Reads a double value
	 * 
	 * @throws IOException
	 */
	@Override
	public final double readDouble() throws IOException {
		return dataInput.readDouble();
	}

	/**
	 * Reads a boolean value, 1 byte is read, and true is returned if its equal to 1, else false
	 * 
	 * @throws IOException
	 */
	@Override
	public final boolean readBoolean() throws IOException {
		return read() == 1 ? true : false;
	}

	/**
	 * Reads a UTF-8 string. The first 4 bytes specify a signed integer indicating the number of following bytes
	 * 
	 * @return String value
	 * @throws IOException
	 */
	@Override
	public final String readString() throws IOException {
		// Read the length, build a java string from the buffer and move the buffer forward the length of the string
		int len = dataInput.readInt();
		String result = new String(buf, pos, len, "UTF-8");

		this.skip(len);

		return result;
	}

	/**
	 * Reads a 1 byte unsigned value, returned as an int
	 * 
	 * @return an unsigned byte value as an int
	 * @throws IOException
	 */
	@Override
	public final int readUnsignedByte() throws IOException {
		return read();
	}

	/**
	 * Reads specified number of bytes
	 * 
	 * @param count
	 * @throws IOException
	 */
	@Override
	public final byte[] readBytes(int count) throws IOException {

		byte[] b = new byte[count];

		int numRead = read(b, 0, count);
		assert (numRead == count);

		return b;
	}
}
