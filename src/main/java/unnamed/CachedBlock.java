package unnamed;

import java.nio.ByteBuffer;

/**
 * A FAT sector (or a run of adjacent FAT sectors) changed by ClusterBitmap and held until it is
 * written out to the store at address.
 */
public final class CachedBlock {
    /** Byte offset of the block in the store. */
    public final int address;
    /** The block's bytes; their capacity is the block's length. */
    public ByteBuffer data;

    /**
     * @param bitmap the bitmap whose FAT changes this block holds
     * @param address byte offset of the block in the store
     * @param data the block's bytes
     */
    public CachedBlock(ClusterBitmap bitmap, int address, ByteBuffer data) {
        this.address = address;
        this.data = data;
    }

    /**
     * Replaces the held bytes, for example with a buffer that also takes in the next sector.
     */
    public void setData(ByteBuffer data) {
        this.data = data;
    }
}
