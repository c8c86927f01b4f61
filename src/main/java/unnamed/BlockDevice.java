/*
 * Extends the de.waldheinz.fs block device with reads and writes at a byte offset, a copy of a
 * byte range to a stream, and a block count.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface BlockDevice extends de.waldheinz.fs.BlockDevice
{
	void readBlock(long offset, ByteBuffer destination)
			throws IOException;

	void copyTo(OutputStream out, long offset, long length)
			throws IOException;

	void writeBlock(long offset, ByteBuffer source)
			throws ReadOnlyException, IOException, IllegalArgumentException;

	int getBlockCount()
			throws IOException;
}
