package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The same as ByteArrayOutpuStream but with additional primitive type writing capabilities that are missing.
 */
public class ByteArrayDataWriter extends ByteArrayOutputStream implements DataWriter {

	private final DataOutputStream dataOutput = new DataOutputStream(this);

	public ByteArrayDataWriter() {
		this(32);
	}

	public ByteArrayDataWriter(int length) {
		super(length);
	}

	/**
	 * Writes a signed 2 byte value into stream. No range checking is done
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeShort(short value) throws IOException {

		dataOutput.writeShort(value);
	}

	/**
	 * Writes 4 byte signed value into stream. No range checking is done
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeInt(int value) throws IOException {

		dataOutput.writeInt(value);
	}

	/**
	 * Writes 8 byte signed value into stream. No range checking is done
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeLong(long value) throws IOException {

		dataOutput.writeLong(value);
	}

	/**
	 * Writes float value into stream. No range checking is done
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeFloat(float value) throws IOException {

		dataOutput.writeFloat(value);
	}

	/**
	 * Writes double value into stream. No range checking is done
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeDouble(double value) throws IOException {

		dataOutput.writeDouble(value);
	}

	/**
	 * Writes a single byte out
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeByte(byte value) throws IOException {
		write(new byte[] { value });
	}

	/**
	 * Writes a boolean value. True is indicated by value 1. False is indicated by value 0.
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeBoolean(boolean value) throws IOException {
		write(new byte[] { value ? (byte) 1 : (byte) 0 });
	}

	/**
	 * Writes a UTF-8 string. The first 4 bytes specify a signed integer indicating the number of following bytes. A null string is
	 * written as length 0.
	 * 
	 * @param value
	 * @throws IOException
	 */
	@Override
	public final void writeString(String value) throws IOException {

		if (value == null) {
			writeInt(0);
			return;
		}

		byte[] data = value.getBytes("UTF-8");

		writeInt(data.length);
		write(data, 0, data.length);
	}
}
