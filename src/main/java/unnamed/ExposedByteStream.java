/*
 * Hands out a byte stream's backing array uncopied; only its first size() bytes hold written data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {

	public ExposedByteStream() {
		super();
	}

	public ExposedByteStream(int increment) {
		super(increment);
	}

	public final byte[] getBuffer() {
		return buf;
	}

}
