/*
 * Converts human-written size strings to byte counts, and packs ints to and from four big-endian
 * bytes through a reusable per-thread buffer.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ByteUtils {

	/**
	 * Parse/parses kb mb or gb or whatever perhaps not perfectly
	 * 
	 * @param str
	 * @return
	 */
	public static int parseSize(String str) {

		// Commas are dropped and case is folded, so "1,024 kb" reads as 1024 KB.
		str = str.trim().toUpperCase().replaceAll(",", "");

		if (StringUtils.isEmpty(str))
			return 0;

		int mult = 1;

		if (str.indexOf("KB") >= 0) {
			mult = 1024;
		} else if (str.indexOf("MB") >= 0) {
			mult = 1024 * 1024;
		} else if (str.indexOf("GB") >= 0) {
			mult = 1024 * 1024 * 1024;
		}

		StringBuilder only = new StringBuilder();

		for (int ix = 0; ix < str.length(); ix++) {
			char ch = str.charAt(ix);

			if (Character.isDigit(ch)) {
				only.append(ch);
			}
		}

		String onlyNumbers = only.toString();

		// A bare unit such as "MB" counts as one unit, giving 1048576.
		if (onlyNumbers.equals("") && mult != 1) {
			onlyNumbers = "1";
		}

		// Overflow, as with "2GB", throws ArithmeticException; a leading minus negates the result,
		// so "-5KB" gives -5120.
		int result = Math.multiplyExact(Integer.parseInt(onlyNumbers), mult);

		if (str.charAt(0) == '-')
			result = -result;

		return result;
	}

	private static final ThreadLocal<ByteBuffer> intBuffers = new ThreadLocal<ByteBuffer>() {

		@Override
		protected final ByteBuffer initialValue() {
			return ByteBuffer.allocate(4);
		}
	};

	public static byte[] toBytes(int i) {

		ByteBuffer b = intBuffers.get();
		b.rewind();
		// The clone keeps callers from sharing the thread's buffer, which the next call
		// overwrites.
		return b.putInt(i).array().clone();
	}

	public static int fromBytes(byte[] b) {

		ByteBuffer bb = intBuffers.get();
		bb.rewind();
		bb.put(b);
		bb.rewind();
		return bb.getInt();
	}

}
