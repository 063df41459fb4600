package unnamed;

import com.calmevex.DatastoreBackup.common.BackupException;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.files.AppEngineFile;
import com.google.appengine.api.files.FileService;
import com.google.appengine.api.files.FileServiceFactory;
import com.google.appengine.api.files.FileWriteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Gzip-ing ByteArray outputstream on steroids with external blobstore storage
 */
public class BlobGzipWriter extends ByteArrayDataWriter {

	private final FileService fileService;

	private final AppEngineFile blobFile;

	private final FileWriteChannel writeChannel;

	protected boolean autoFlush = true;

	/** Running checksum */
	private final Checksum checksum;

	/** Defines bufferSize for gzip and also when internal buffer gets flushed */
	private final int blockSize;

	/** Gzip buffer  */
	private final ExposedByteStream gzipBuffer;

	private final int compressionLevel;

	/** Stop writing when reaching this */
	private final int sizeLimit;

	private int bytesWritten = 0;

	private int uncompressedFlushed = 0;

	public BlobGzipWriter(int blockSize, int compressionLevel, int sizeLimit) throws IOException {

		super(blockSize);

		fileService = FileServiceFactory.getFileService();
		this.blobFile = fileService.createNewBlobFile("application/octet-stream");
		this.writeChannel = this.fileService.openWriteChannel(blobFile, true);

		this.checksum = new CRC32();
		this.blockSize = blockSize;

		this.gzipBuffer = new ExposedByteStream(blockSize);
		this.compressionLevel = compressionLevel;
		this.sizeLimit = sizeLimit;

	}

	public final BlobKey getBlobKey() throws IllegalStateException, IOException, InterruptedException {

		int timeTotal = 0;

		if (this.count > 0)
			this.flush(); // We still have part of the data left

		this.writeChannel.closeFinally();

		BlobKey blobKey = fileService.getBlobKey(blobFile);

		// Poll for the blob key for up to about a second
		final int pollInterval = 25;
		while (blobKey == null && timeTotal < 1000) {

			ArrayListCache.warmUp();
			Thread.sleep(pollInterval);
			timeTotal += pollInterval;
			blobKey = fileService.getBlobKey(blobFile);
		}

		return blobKey;
	}

	/**
	 * Returns true if we have room for more data to be written
	 */
	public boolean hasRoom() {

		boolean hasRoom = getShardFileSize() < sizeLimit;

		if (sizeLimit == 0)
			hasRoom = true;

		return hasRoom;
	}

	public final int getShardFileSize() {
		return bytesWritten + count;
	}

	public final long getCrc32Value() {

		return checksum.getValue();
	}

	public final int getUnpackedDataSize() {
		return uncompressedFlushed + count;
	}

	/**
	 * Writes the specified bytes to this byte array output stream, flushing once a block is full.
	 */
	@Override
	public void write(byte[] b) throws IOException {

		super.write(b, 0, b.length);

		flushIfFull();
	}

	public final void flushIfFull() throws IOException {

		if (autoFlush && count >= blockSize)
			flush();
	}

	/**
	 * Flush data to the blob file. Will cause gzip to compress the buffered data and the result to be written into the blob. We call
	 * GZIPOutputStream.close() to finish and write any remaining fragment of input. This is not closing the blob channel.
	 */
	@Override
	public void flush() throws IOException {

		super.flush();

		gzipBuffer.reset();

		DeflaterGzipStream gzip = new DeflaterGzipStream(gzipBuffer, blockSize);

		gzip.getDeflater().setLevel(compressionLevel);

		gzip.write(buf, 0, count); // Write our data into the gzip
		gzip.close(); // This will finish() the gzip making it unsuitable for further writing

		int uncompressedLen = this.size();
		int compressedLen = gzipBuffer.size();
		byte[] data = gzipBuffer.getBuffer(); // does not copy

		// With each block, we write the uncompressed size and the compressed length

		writeToBlob(ByteUtils.toBytes(uncompressedLen), 4);
		writeToBlob(ByteUtils.toBytes(compressedLen), 4);

		writeToBlob(data, compressedLen);

		uncompressedFlushed += count;

		this.reset();
	}

	/**
	 * This should not be calling flush() on writeChannel
	 */
	protected final int writeToBlob(byte[] buf, int len) throws IOException {

		// Update outer checksum
		checksum.update(buf, 0, len);

		int offs = 0, written = 0;

		while (offs < len) {

			int length = Math.min(len - offs, 1027555);

			int used = writeChannel.write(ByteBuffer.wrap(buf, offs, length));

			offs += used;
			written += used;
		}

		if (written < len) {
			throw new BackupException(BackupException.ErrorCode.WRITE_TO_BLOB_FILE);
		}

		bytesWritten += written;

		return written;
	}
}
