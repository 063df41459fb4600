/*
 * Reads a stream of gzip-compressed blocks and inflates each one into the inherited buffer, so the
 * inherited read methods parse one block at a time. Call readNextBlock before reading a block's
 * contents. The compressed array and the buffer are kept between blocks and only ever grow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class BufferedBackupInput extends ByteArrayDataReader {
	
	private final InputStream source;
	private byte[] compressed = new byte[0];
	
	public BufferedBackupInput(InputStream aInputStream) throws IOException {
		
		super(new byte[1024]);
		source = aInputStream;
	}

	/**
	 * Loops because read may return fewer bytes than asked, at most 16777216 per call. Returns
	 * false only when the stream ends before any byte arrives, and throws when it ends midway,
	 * e.g. after 2 of 4 bytes.
	 */
	protected final boolean readFully(byte[] aBuffer, int aOff, int aLen) throws IOException {
		
		int num, read = 0;
		
		while (read < aLen && (num = source.read(
									aBuffer, 
									aOff + read, 
									Math.min(aLen - read, 16777216))) != -1) {
			assert (read < aLen);
			read += num;
		}
		
		// end of stream before the first byte was read
		if (read == 0 && aLen > 0) {
			read = -1;
		}
		
		if (read != aLen) {
			if (read == -1) {
				return false;
			} else {
				throw new IOException(String.format("Read %d bytes instead of %d bytes", read, aLen));
			}
		}
		
		return true;
	}
	
	// A block is its uncompressed length, its compressed length and the gzip data
	public final boolean readNextBlock() throws IOException {
		
		reset();
		// Opens the whole buffer so the two header ints can be read before the block length is
		// known.
		count = buf.length;

		if (!readFully(buf, pos, 4)) return false;
		
		int uncompressedLen, compressedLen;
		
		uncompressedLen = readInt();
		
		if (!readFully(buf, pos, 4)) throw new IllegalStateException();
				 
		compressedLen = readInt();

		if (compressed.length < compressedLen)
			compressed = new byte[compressedLen];
		
		if (!readFully(compressed, 0, compressedLen)) throw new IllegalStateException();
		
		if (buf.length < uncompressedLen)
			allocateBuffer(uncompressedLen);
		
		GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(compressed), compressedLen);
		int num, read = 0;
		try {
			while (read < uncompressedLen && (num = stream.read(buf, read, uncompressedLen - read)) != -1)
				read += num;
		} finally {
			stream.close();
		}
		
		assert read == uncompressedLen;
		
		// Limits later reads to the inflated bytes, e.g. 200 of a 1024-byte buffer.
		reset();
		count = read;
		
		return true;
	}
}
