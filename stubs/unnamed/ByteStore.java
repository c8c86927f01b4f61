// Stand-in for the exFAT type ByteStore, with only the members ClusterBitmap calls; no exFAT support.
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A blank store: reads give zeros and writes are dropped.
 */
public class ByteStore {
    public void read(ByteBuffer buffer, long offset) throws IOException {
        buffer.put(new byte[buffer.remaining()]);
    }

    public void write(long offset, ByteBuffer buffer) throws IOException {
        buffer.position(buffer.limit());
    }
}
