/*
 * Exposes the Deflater inside a GZIPOutputStream so callers can set options such as compression
 * level before writing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public final class DeflaterGzipStream extends GZIPOutputStream {

	public DeflaterGzipStream(OutputStream os, int blockSize) throws IOException {
		super(os, blockSize);
	}

	public final Deflater getDeflater() {
		return def;
	}
}
