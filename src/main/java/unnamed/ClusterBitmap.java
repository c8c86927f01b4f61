/*
 * Keeps the exFAT allocation bitmap in a heap buffer and answers free-space counts and searches
 * from that copy; bit j of byte i stands for cluster i*8+j+2. Allocations set bits in the buffer
 * and mark the 512-byte blocks they touch as dirty. Scattered allocations also link clusters in
 * the FAT through a list of cached FAT sectors, which is written to the store once the chain is
 * ended. An entry set handed over with setDirectory is held until flush. Flush writes dirty bitmap
 * blocks, commits the pending chain, writes the entry set (growing the directory and updating its
 * size in the parent when needed), then writes the bitmap again. A byte hint narrows free-space
 * searches and is moved or dropped as bytes fill up.
 */
package unnamed;

import de.waldheinz.fs.exfat.NodeDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class that encapsulates read/write access to the exFAT allocation bitmap of the volume
 */
public final class ClusterBitmap {

    /**
     * Validates the bitmap extent before reading it. The byte count must equal one bit per cluster
     * rounded up to whole bytes: a cluster limit of 1002 (1000 clusters) needs exactly 125 bytes.
     * A smaller or larger size, or one above the int range the heap buffer can hold, fails with
     * IOException.
     */
    public static ClusterBitmap open(ExFatVolume exFatVolume, long firstCluster, long size) throws IOException {
        FatClusters.checkClusterNumber(firstCluster);
        long bitmapBytes = (exFatVolume.getClusterLimit() - 2L + 7) / 8;
        if (size < bitmapBytes) {
            throw new IOException("cluster bitmap too small");
        }
        if (size > bitmapBytes || size > Integer.MAX_VALUE) {
            throw new IOException("cluster bitmap too large");
        }
        return new ClusterBitmap(exFatVolume, firstCluster, size);
    }

    private final ExFatVolume volume;
    private final long firstCluster;
    private final long sizeBytes;
    private final long clusterCount;
    private final long startOffset;
    private final ByteStore store;
    private ByteBuffer buffer;
    private int tailBits;
    /**
     * FAT sectors changed by setFatChain but not yet written; adjacent sectors may share one
     * CachedBlock. markRange and writeDirectory write them all to the store and empty the list.
     */
    private ArrayList dirtyBlocks = new ArrayList();
    /**
     * Set by findFree: true when the multi-cluster scan located a long enough run, false when it
     * fell back to the single-cluster search.
     */
    public boolean found;
    /**
     * Byte bounds of the last in-place range marked by markRange; endByte is the byte holding the
     * bit just past the range.
     */
    private int startByte;
    private int endByte;
    private boolean dirty;
    private int allocStart;
    /**
     * Last cluster of the most recent allocation made by markRange; flush zeroes its FAT entry
     * when a free is pending.
     */
    private int lastCluster;
    private NodeDirectory directory;
    private FileNode node;
    private byte[] directoryData;
    /**
     * Set by setDirectory; flush then writes directoryData into directory and clears both.
     */
    private boolean directoryPending;
    private boolean freePending;
    /**
     * One flag per 512-byte block of the bitmap; dirtyBlockCount counts the set flags so
     * flushBlocks knows when to stop.
     */
    private boolean[] blockDirty;
    private int blockCount;
    private int dirtyBlockCount;
    /**
     * A byte index into the bitmap, used only while hintValid is set. Free-space searches start
     * from that byte.
     */
    private int hintIndex;
    private boolean hintValid;
    /**
     * Chain handed to the last scattered markRange; flush commits it once and then forgets it.
     */
    private ClusterChain chain;

    /**
     * Reads the whole bitmap from the store at the first cluster's offset.
     */
    private ClusterBitmap(ExFatVolume exFatVolume, long firstCluster, long size) throws IOException {
        hintValid = false;
        volume = exFatVolume;
        store = exFatVolume.getStore();
        this.firstCluster = firstCluster;
        sizeBytes = size;
        clusterCount = exFatVolume.getClusterLimit() - 2L;
        startOffset = exFatVolume.clusterToOffset(firstCluster);
        buffer = ByteBuffer.allocate((int) size);
        // Number of bits in the last bitmap byte that stand for clusters; 1001 clusters leave 1.
        // A full last byte leaves 8.
        tailBits = (int) ((exFatVolume.getClusterLimit() - 2L - 1L) % 8L) + 1;
        store.read(buffer, startOffset);
        // Block count rounds up: 1300 bytes give 3 blocks, the last covering only 276 bytes of
        // bitmap.
        blockCount = (int) (size / 512L);

        if (size % 512L != 0)
            ++blockCount;

        blockDirty = new boolean[blockCount];
        for (int i = 0; i < blockCount; ++i)
            blockDirty[i] = false;

        dirtyBlockCount = 0;
        dirty = false;
    }

    /**
     * Mark the 512-byte bitmap block holding the given byte as dirty
     * @param byteIndex index of the byte in the bitmap
     **/
    private void markBlockDirty(int byteIndex) {
        // A block is counted only on its first marking, so dirtyBlockCount stays equal to the
        // number of set flags. The bitmap-wide dirty flag read by flush is raised at the same
        // time.
        if (!blockDirty[byteIndex / 512]) {
            blockDirty[byteIndex / 512] = true;
            ++dirtyBlockCount;
            dirty = true;
        }
    }

    /**
     * Check if the block is marked as dirty
     * @param block index of the 512-byte block in the bitmap
     **/
    private boolean isBlockDirty(int block) {
        return blockDirty[block];
    }

    /**
     * Counts clear bits, each one a free cluster. Whole bytes are inverted and counted. In the
     * last byte only the low tailBits bits count, since the bits above stand for no cluster: a
     * last byte of 0x01 with tailBits 3 adds 2.
     */
    public long countFree() throws IOException {
        long sum = 0;
        for (int i = 0; i < sizeBytes; ++i) {
            byte b = buffer.get(i);
            if (i + 1 == sizeBytes) {
                int z = 0;
                for (int j = 0; j < tailBits ; ++j) {
                    if ((b & (1 << j)) == 0)
                        ++z;
                }
                sum += z;
            } else
                sum += Integer.bitCount((int) ~b &0xFF);
        }
        return sum;
    }

    /**
     * Free space in sectors: free clusters times sectors per cluster.
     */
    public long getFreeSectors() throws IOException {
        return volume.getSectorsPerCluster() * countFree();
    }

    /**
     * Looks for nrClusters free clusters in a row, with size rounded up to whole clusters, and
     * returns the first one. A run begins in the free bits above a byte's highest used bit and
     * extends through following fully free bytes, ending at the low free bits of the byte that
     * stops it. Requests of 0 or 1 clusters, and scans that find no run, fall back to
     * findFirstFree, which returns 0 when nothing is free.
     */
    public long findFree(long size) throws IOException {
        long clustersize = volume.getBytesPerCluster();
        long nrClusters = (size + clustersize - 1) / clustersize;
        long cluster = 0;
        long index = 0;
        boolean hintFound = false;
        int z = 0;

        if (hintValid)
            index = hintIndex;

        found = false;
        if (nrClusters > 1) {
            while (index < sizeBytes) {
                // Here `free` holds the count of used bits, so a value below 8 means the byte has
                // at least one free cluster.
                int bi = buffer.get((int) index) & 0xFF;
                int free = Integer.bitCount(bi);

                // The last byte is only tried as a run of its own from bit 0. Its clear low bits,
                // up to tailBits, are counted, and the search ends there either way.
                if (index + 1 == sizeBytes) {
                    cluster = (index * 8) + 2;
                    long clusters = nrClusters;
                    for (int j = 0 ; j < tailBits ; ++j) {
                        if ((bi & (1 << j)) != 0) break;
                        clusters -= 1;
                    }
                    if (clusters > 0L) break;
                    found = true;
                } else {
                    if (free < 8) {
                        if (!hintValid) {
                            hintValid = true;
                            hintIndex = (int) index;
                        }
                        // Finds the highest used bit and starts the run just above it; an empty
                        // byte starts at bit 0. Example: byte 0 is 0x1F and 3 clusters are wanted.
                        // i ends at 5, cluster is 0*8+5+2=7, and clusters = 3-(8-5)=0, so the run
                        // fits in this byte.
                        int i = 7;
                        if (free > 0) {
                            while ((bi & (1 << i)) == 0) --i;
                            ++i;
                        } else i = 0;
                        cluster = (index * 8) + i + 2;
                        // free bits above the highest used bit of this byte
                        long clusters = nrClusters - (8 - i);
                        // Each following byte adds its free low bits. A fully free byte adds 8 and
                        // the walk goes on; any used bit ends the run after the zeros below it are
                        // counted.
                        while (clusters > 0 && index < sizeBytes) {
                            ++index;
                            if (index == sizeBytes) break;
                            bi = buffer.get((int) index) & 0xFF;
                            // Here `free` is the count of clear bits, unlike in the outer loop.
                            free = 8 - Integer.bitCount(bi);
                            if (index + 1 == sizeBytes) {
                                for (int j = 0; j < tailBits; ++j) {
                                    if ((bi & (1 << j)) != 0) break;
                                    clusters -= 1;
                                }
                                continue;
                            }
                            if (free != 8) {
                                int j = 0;
                                while ((bi & (1 << j)) == 0) ++j;
                                clusters -= j;
                                break;
                            }
                            clusters -= free;
                        }
                        // Run too short: the outer scan resumes at the byte that ended it,
                        // skipping the ++index below.
                        if (clusters > 0L)
                            continue;
                        if (index < sizeBytes)
                            found = true;
                        break;
                    }
                    // Reaching the hint byte while it is full shows the hint is stale, so it is
                    // dropped after the scan.
                    if (!hintFound && hintValid) {
                        if (index == hintIndex)
                            hintFound = true;
                    }
                }
                ++index;
            }
            if (hintFound)
                hintValid = false;
        }
        if (!found)
            cluster = findFirstFree();
        return cluster;
    }

    /**
     * Returns the lowest free cluster in the first byte, at or after the hint, that has a clear
     * bit, and records that byte as the hint if none was set. Example: byte 3 = 0x07 gives bit 3
     * and cluster 3*8+3+2=29. Returns 0, which is no valid cluster number, when nothing is free.
     */
    private long findFirstFree() {
        long cluster = 0;
        int index = 0;
        boolean hint = false;

        if (hintValid) {
            hint = true;
            index = hintIndex;
        }

        for (; index < sizeBytes; index++) {
            int ib = buffer.get(index) & 0xFF;

            // The last byte's loop does not stop at the first hit, so the highest clear bit below
            // tailBits wins rather than the lowest.
            if (index + 1 == sizeBytes) {
                 for (int j = 0 ; j < tailBits ; j++) {
                      if ((ib & (1 << j)) == 0)
                            cluster = (index * 8) + j + 2;
                     }
                }
                  else {
                if (Integer.bitCount(ib) < 8) {
                    int i = 0;
                    if (!hintValid) {
                        hintValid = true;
                        hintIndex = index;
                    }
                    while ((ib & (1 << i)) != 0) ++i;
                    cluster = (index * 8) + i + 2;
                    break;
                }
            }
        }
        // A search that began at the hint and found nothing wraps round to the bytes before the
        // hint. It drops the hint and sets it afresh at the first byte with a free bit.
        if (cluster == 0 && hint) {
            hintValid = false;
            for (int i = 0; i < hintIndex; i++) {
                int bi = buffer.get(i) & 0xFF;
                if (i + 1 == sizeBytes) {
                    for (int j = 0; j < tailBits; j++) {
                        if ((bi & (1 << j)) == 0)
                            cluster = i * 8 + j + 2;
                    }
                } else {
                    if (Integer.bitCount(bi) < 8) {
                        int j = 0;
                        while ((bi & (1 << j)) != 0) ++j;
                        if (!hintValid) {
                            hintValid = true;
                            hintIndex = i;
                        }
                        return i * 8 + j + 2;
                    }
                }
            }
        }
        return cluster;
    }

    /**
     * Write blocks marked as dirty
     */
    private void flushBlocks() throws IOException {
        // Adjacent dirty blocks go out in one write. Example with blocks 1, 2 and 5 dirty: the
        // first pass clears 1, gathers 2 and writes 1024 bytes at bitmap offset 512. The second
        // pass finds 5 as the last dirty block and writes it alone at 2560.
        int currentBlock = 0;
        while (dirtyBlockCount > 0) {
            int consecutive = 0;
            int blockSize = 512;
            while (currentBlock < blockCount) {
                if (isBlockDirty(currentBlock)) {
                    consecutive = 1;
                    --dirtyBlockCount;
                    blockDirty[currentBlock] = false;
                    break;
                }
                ++currentBlock;
            }
            // More dirty blocks remain, so the blocks after this one are gathered into the same
            // write until a clean one is reached.
            if (dirtyBlockCount > 0) {
                // find consecutive dirty blocks
                int dataBlocks = 0;
                int currentPosition = currentBlock;
                ++currentBlock;
                while (currentBlock < blockCount) {
                    if (isBlockDirty(currentBlock)) {
                        --dirtyBlockCount;
                        ++dataBlocks;
                        ++consecutive;
                        blockDirty[currentBlock] = false;
                    } else {
                        ++currentBlock;
                        break;
                    }
                    ++currentBlock;
                }
                blockSize += dataBlocks * 512; // n+1 consecutive blocks
                int block = currentPosition * 512;
                byte[] data = new byte[blockSize];
                buffer.position(block);
                int length = blockSize;
                // The last block may reach past the bitmap's end; the missing tail is zero-padded
                // so every write is whole 512-byte blocks.
                if (block + blockSize > sizeBytes) {
                    length = (int) (sizeBytes - block);
                }
                buffer.get(data, 0, length);
                if (length != blockSize) {
                    for (int i = length; i < blockSize; ++i) {
                        data[i] = 0;
                    }
                }
                store.write(block + startOffset, ByteBuffer.wrap(data));
            } else {
                byte[] data = new byte[blockSize];
                int block = currentBlock * 512;
                buffer.position(block);
                int length = blockSize;
                if (block + blockSize > sizeBytes) {
                    length = (int) (sizeBytes - block);
                }
                buffer.get(data, 0, length);
                if(length != blockSize) {
                    for (int i = length; i < blockSize; ++i) {
                        data[i] = 0;
                    }
                }
                store.write(block + startOffset, ByteBuffer.wrap(data));
            }
        }
    }

    /**
     * Write filesystem changes
     */
    public void flush() throws IOException {
        // Order matters: bitmap blocks go first, then the chain's links, then the pending entry
        // set. Writing the entry set can allocate clusters and set bits, so the bitmap is flushed
        // a second time.
        if (dirty) {
            flushBlocks();
            dirty = false;
        }
        if (chain != null) {
            chain.commit();
            chain = null;
        }
        if (directoryPending) {
            writeDirectory(directory, directoryData);
            directory = null;
            directoryData = null;
            directoryPending = false;
            if (dirty) {
                flushBlocks();
                dirty = false;
            }
        }
        // A pending free clears the in-use flags of the node's entry set and zeroes the FAT entry
        // of lastCluster.
        if (freePending) {
            freePending = false;
            clearUnusedFlags();
            clearFatEntry(lastCluster);
        }
    }

    /**
     * Allocates size clusters starting at cluster offset. In place, the range is contiguous and
     * only bitmap bits are set. Otherwise clusters are taken from the first free one upward
     * wherever clear bits are, and each is linked to the next both in clusterchain and in the FAT.
     * That chain is kept for flush to commit.
     */
    public void markRange(long offset, long size, boolean inplace, ClusterChain clusterchain) throws IOException {
        long i = 0;
        int iter = 0;
        boolean bool = false;

        dirty = true;
        allocStart = (int) offset;
        // Cluster numbers start at 2, so from here offset is a bit index into the bitmap.
        offset -= 2;
        startByte = (int) (offset / 8);

        if (inplace) {
            boolean hint = false;
            // Example: clusters 12 to 21 (offset 12, size 10) give bit 10, startByte 1 and endByte
            // 20/8=2. Bits 2 to 7 of byte 1 are set here and no whole byte follows. The tail step
            // then sets bits 0 to 3 of byte 2, for 10 clusters in all and lastCluster 21.
            endByte = (int) ((offset + size) / 8);

            if (offset % 8 != 0) {
                byte b = buffer.get(startByte);
                for (int j = (int) (offset % 8); j < 8 && j < offset % 8 + size; j++) {
                    b |= 1 << j;
                }
                buffer.put(startByte, b);

                // If the hint byte has just filled, the hint moves past the range: to endByte, or
                // to the next byte when the range ends within one byte.
                if (hintValid && hintIndex == startByte) {
                    if (Integer.bitCount(b & 0xFF) == 8) {
                        hint = true;
                        if (startByte + 1 < endByte) {
                            hintIndex = endByte;
                        } else ++hintIndex;
                    }
                }
                bool = true;
                markBlockDirty(startByte);
            } else {
                // With an aligned start the hint byte is about to be filled whole, so it moves
                // past the range the same way.
                if (hintValid && hintIndex == startByte) {
                    hint = true;
                    if (startByte + 1 < endByte) {
                        hintIndex = endByte;
                    } else ++hintIndex;
                }
            }

            lastCluster = (int) ((offset + size + 2) - 1);
            for (i = startByte + (bool ? 1 : 0); i < endByte; ++i) {
                // The last byte gets only its tailBits low bits, leaving clear the bits that stand
                // for no cluster.
                if (i + 1 == sizeBytes) {
                    int t = 0;
                    for (int j = 0; j < tailBits; ++j)
                        t |= 1 << j;
                    buffer.put((int) i,(byte) t);
                } else {
                    buffer.put((int) i, (byte) 0xFF);
                }
                markBlockDirty((int) i);
            }

            // A range that starts mid-byte and ends in the same byte was marked whole above.
            int size_left = (int) ((offset + size) % 8);
            if (size_left > 0 && i == endByte) {
                byte bits = buffer.get((int) i);
                for (int j = 0; j < size_left; ++j) {
                    bits |= 1 << j;
                }
                markBlockDirty((int) i);
                buffer.put((int) i, bits);
            }

            // Re-examines the byte the hint moved to and may drop the hint if that byte is already
            // full.
            if (hint) {
                byte b = buffer.get(hintIndex);
                if (Integer.bitCount(b) == 8)
                    hintValid = false;
            }
        } else {
            // Scattered allocation. Example for 3 clusters where 7 is free, 8 used, and 9 and 10
            // free: it links 7 to 9 and 9 to 10, then ends 10 with -1, marking all three used.
            long free_cluster = findFirstFree();
            long x = 0, start = 0, offs = 0, last_start = 0;
            chain = clusterchain;
            try {
                start = free_cluster;
                last_start = start;
                offs = (start - 2) / 8;
                while (size > 1) {
                    x = buffer.get((int) offs) & 0xFF;
                    int free = Integer.bitCount((int) x);

                    int cluster_cnt = 8;
                    // The last bitmap byte holds only tailBits clusters.
                    if ((offs + 1) == sizeBytes) {
                        cluster_cnt = tailBits;
                    }

                    if (free < cluster_cnt) {
                        for (int j = 0; j < cluster_cnt; ++j) {
                            if ((x & (1 << j)) == 0) {
                                free_cluster = offs * 8 + j + 2;
                                // The start cluster still reads as clear in the byte loaded before
                                // it was marked, so it is skipped rather than linked to itself.
                                if (free_cluster == last_start)
                                continue;

                                clusterchain.setLink(iter, last_start, free_cluster);
                                setFatChain((int) last_start, (int) free_cluster, 1);
                                last_start = free_cluster;
                                size -= 1;
                                // size counts the start cluster too, so linking stops at 1 and the
                                // last cluster found becomes the chain end.
                                if (size <= 1) break;
                                ++iter;
                            }
                        }
                    }
                    ++offs;
                    if (offs == sizeBytes) break;
                }
                // Ends the chain and marks its last cluster used; the FAT sectors cached by
                // setFatChain are then written out.
                setFatChain((int) last_start, -1, 1);
                clusterchain.setLink(iter, last_start, -1);
                if (dirtyBlocks.size() > 0) {
                    Iterator it = dirtyBlocks.iterator();
                    while (it.hasNext()) {
                        CachedBlock cb = (CachedBlock) it.next();
                        cb.data.rewind();
                        store.write(cb.address, cb.data);
                    }
                    dirtyBlocks.clear();
                }
            } catch (IOException e) {
                throw e;
            }
            lastCluster = (int) last_start;
        }
    }

    /**
     * Set an entry in the File Allocation Table (FAT)
     * @param cluster the cluster to change
     * @param next the cluster to link this cluster to or -1 to end the chain
     * @param inUse if to set the cluster as in use in the allocation bitmap
     */
    private void setFatChain(int cluster, int next, int inUse) throws IOException {
        ByteBuffer data;
        if (inUse == 1)
            markUsed(cluster);

        // FAT entries are 4 bytes, 128 to a 512-byte sector. Example: cluster 300 lives 2 sectors
        // into the FAT, at byte (300%128)*4=176.
        long blockAddr = volume.sectorToOffset(volume.getFatSector() + (cluster / 128));
        CachedBlock cached = null;
        boolean beforePart = false;
        boolean afterPart = false;
        long offset = 0;
        int index = 0;

        // Looks for a cached block to reuse. One starting at or containing this sector is edited
        // in place. One ending just before it is grown by a sector so the two stay a single
        // contiguous write.
        if (dirtyBlocks.size() > 0) {
            Iterator it = dirtyBlocks.iterator();
            while (it.hasNext()) {
                cached = (CachedBlock) it.next();
                if (cached.address == blockAddr) {
                    afterPart = true;
                    break;
                } else {
                    if (blockAddr == (cached.address + cached.data.capacity())) {
                        offset = blockAddr - cached.address;
                        beforePart = true;
                        break;
                    } else {
                        if (blockAddr > cached.address && blockAddr < (cached.address + cached.data.capacity())) {
                            offset = blockAddr - cached.address;
                            afterPart = true;
                            break;
                        }
                    }
                }
                ++index;
            }
        }

        if (afterPart) {
            data = ((CachedBlock) dirtyBlocks.get(index)).data;
        } else {
            // Growing case: the new sector is read into the bytes after the old ones, the old
            // cached bytes are copied in front, and offset points the entry write into the new
            // sector.
            if (beforePart) {
                data = ByteBuffer.allocate((int) (512L + offset));
                data.order(ByteOrder.LITTLE_ENDIAN);
                data.position((int) offset);
            }
            else {
                data = ByteBuffer.allocate(512);
                data.order(ByteOrder.LITTLE_ENDIAN);
            }
            store.read(data, blockAddr);
            if (beforePart) {
                CachedBlock tempBlock = (CachedBlock) dirtyBlocks.get(index);
                tempBlock.data.rewind();
                data.rewind();
                data.put(tempBlock.data);
                tempBlock.data = null;
                data.position((int) offset);
                data.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                data.order(ByteOrder.LITTLE_ENDIAN);
                data.rewind();
            }
        }
        // The entry is written little-endian; -1 stores the all-ones end-of-chain value.
        data.putInt(((cluster % 128) * 4) + (int) offset, next & 0xFFFFFFFF);
        data.rewind();

        if (afterPart) {
            ((CachedBlock) dirtyBlocks.get(index)).setData(data);
        } else {
            if (beforePart) {
                ((CachedBlock) dirtyBlocks.get(index)).setData(data);
            } else {
                cached = new CachedBlock(this, (int) blockAddr, data);
                dirtyBlocks.add(cached);
            }
        }
    }

    /**
     * Clear an entry in the File Allocation Table (FAT) without marking it free
     */
    private void clearFatEntry(int cluster) throws IOException {
        // Reads, edits and writes the sector straight to the store, bypassing both the dirtyBlocks
        // cache and the bitmap.
        ByteBuffer data = ByteBuffer.allocate(512);
        data.order(ByteOrder.LITTLE_ENDIAN);
        long blockAddr = volume.sectorToOffset(volume.getFatSector() + (cluster / 128));
        store.read(data, blockAddr);
        data.putInt((cluster % 128) * 4, 0);
        data.position(0);
        store.write(blockAddr, data);
    }

    /**
     * Mark cluster as in use in the allocation bitmap
     * @param cluster cluster to be marked
     */
    private void markUsed(long cluster) throws IOException {
        // Sets the cluster's bit and dirties its block. If this was the hint byte the hint is
        // dropped. When the byte has just become full, a new hint is set at the first later byte
        // whose set-bit count differs from the bound.
        cluster -= 2;
        int index = (int) (cluster / 8);
        int offset = (int) (cluster % 8);
        int b = buffer.get(index) | 1 << offset;
        buffer.put(index, (byte) b);
        markBlockDirty(index);

        if (hintValid && hintIndex == index) {
            int bound = 8;
            if (index == sizeBytes - 1L)
                bound = tailBits;
            hintValid = false;
            if (Integer.bitCount(b) == bound) {
                for (int i = hintIndex + 1; i < sizeBytes; ++i) {
                    if (Integer.bitCount((int) buffer.get(i)) != bound) {
                        hintIndex = i;
                        hintValid = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes an entry set into directory at its nextEntryIndex; byte 1 of the set is the secondary
     * count, so set_count is that plus one. The loop walks the FAT from the first cluster to the
     * one holding the slot, 16 slots per 512-byte sector. Example: 8 sectors per cluster give 128
     * slots, so slot 130 is slot 2 of the second cluster.
     */
    private void writeDirectory(NodeDirectory directory, byte[] data) throws IOException {
        ByteBuffer entry = ByteBuffer.wrap(data);
        entry.order(ByteOrder.LITTLE_ENDIAN);
        int set_count = (entry.get(1) & 0xFF) + 1;
        long firstCluster = directory.getChain().getStartCluster();
        int entryIndex = directory.nextEntryIndex;
        int entriesPerCluster = 16 * volume.getSectorsPerCluster();
        long free = 0;
        boolean newcluster = false;

        while(entryIndex >= entriesPerCluster) {
            long next_cluster;
            entryIndex -= entriesPerCluster;
            // readFatEntry reads the FAT from the store, so links still cached in dirtyBlocks are
            // not seen here.
            next_cluster = readFatEntry(firstCluster);
            // end of the cluster chain
            if (next_cluster == -1L) {
                // The chain ends before the target slot, so a free cluster is linked on, marked
                // used, ended and zeroed, and the directory grows by it; the slot is then in that
                // cluster.
                free = findFirstFree();
                // The chain ends before the target slot, so a free cluster is linked on, marked
                // used, ended and zeroed, and the directory grows by it; the slot is in it.
                setFatChain((int) firstCluster, (int) free, 0);
                setFatChain((int) free, -1, 1);
                store.write(volume.clusterToOffset(free), ByteBuffer.allocate(entriesPerCluster * 32));
                resizeDirectoryEntry(true);
                firstCluster = free;
                free = 0;
                if (entryIndex >= entriesPerCluster)
                    throw new IOException("entryIndex >= entriesPerCluster");
            } else
                firstCluster = next_cluster;
        }

        // Cached FAT changes reach the store before the entry sectors are read and written.
        if (dirtyBlocks.size() > 0) {
            Iterator it = dirtyBlocks.iterator();
            while (it.hasNext()) {
                CachedBlock cb = (CachedBlock) it.next();
                cb.data.rewind();
                store.write(cb.address, cb.data);
            }
            dirtyBlocks.clear();
        }
        int sector, endSector;
        // Reads one sector when the set plus one slot fits in the slot's sector, and two when it
        // runs into the next sector of the same cluster. When it runs past the cluster end it
        // reads only this sector and a new cluster is needed. Example: slot 2 with 3 entries gives
        // endSector (2+3+1)/16=0, so one sector is read.
        sector = entryIndex / 16;
        endSector = (entryIndex + set_count + 1) / 16;
        ByteBuffer dirEntries = ByteBuffer.allocate(entriesPerCluster * 32);

        if (sector != endSector) {
            if (entryIndex + set_count + 1 > entriesPerCluster) {
                newcluster = true;
                dirEntries.limit(512);
                if (free == 0) {
                    free = findFirstFree();
                    setFatChain((int) firstCluster, (int) free, 1);
                }
            } else {
                if ((entriesPerCluster * 32) >= 1024)
                    dirEntries.limit(1024);
                else
                    dirEntries.limit(entriesPerCluster * 32);
            }
        } else {
            dirEntries.limit(512);
        }
        dirEntries.order(ByteOrder.LITTLE_ENDIAN);

        long offset = sector * 512 + volume.clusterToOffset(firstCluster);
        store.read(dirEntries, offset);
        if (newcluster) {
            // The target slot must be unused, with type byte 0, or the write is refused.
            byte type = dirEntries.get((entryIndex % 16) * 32);
            if (type != 0)
                throw new IOException("entry != 0");

            // Split write: the entries that fit fill this sector from the slot to its end. The
            // rest go to the start of the new cluster, which is zero-filled after them, ended in
            // the FAT and added to the directory's size.
            dirEntries.position((entryIndex % 16) * 32);
            int sub_pos = dirEntries.remaining();
            dirEntries.put(data, 0, sub_pos);
            dirEntries.position(0);
            store.write(offset, dirEntries);
            dirEntries.rewind();
            dirEntries.limit(entriesPerCluster * 32);
            dirEntries.put(data, sub_pos, data.length - sub_pos);
            byte[] fill = new byte[entriesPerCluster * 32 - (data.length - sub_pos)];
            for (int i = 0; i < fill.length; ++i)
                fill[i] = 0;
            dirEntries.put(ByteBuffer.wrap(fill));
            dirEntries.limit(entriesPerCluster * 32);
            dirEntries.rewind();

            firstCluster = free;
            setFatChain((int) firstCluster, -1, 1);
            if (dirtyBlocks.size() > 0) {
                Iterator it = dirtyBlocks.iterator();
                while (it.hasNext()) {
                    CachedBlock cb = (CachedBlock) it.next();
                    cb.data.rewind();
                    store.write(cb.address, cb.data);
                }
                dirtyBlocks.clear();
            }

            offset = volume.clusterToOffset(firstCluster);
            store.write(offset, dirEntries);

            resizeDirectoryEntry(true);
        } else {
            byte type = dirEntries.get((entryIndex % 16) * 32);

            if (type != 0)
                throw new IOException("entry != 0");
            dirEntries.position((entryIndex % 16) * 32);
            dirEntries.put(data, 0, data.length);
            dirEntries.position(0);
            store.write(offset, dirEntries);
        }
        // Later sets are placed after this one.
        directory.nextEntryIndex += set_count;
    }

    /**
     * Rounds x up to a multiple of y, e.g. roundUp(96, 512) = 512; y must not be zero.
     */
    public int roundUp(int x, int y) {
        return ((x + (y - 1)) / y) * y;
    }

    /**
     * Changes directory's size, as recorded in its entry set in the parent, by one cluster up or
     * down. The set is read from the parent chain from the sector holding entryIndex, split across
     * two clusters when it crosses a cluster end. The stream entry's size fields are updated, the
     * set checksum is recomputed, and the first two entries are written back.
     */
    public void resizeDirectoryEntry(boolean inc) throws IOException {
        ClusterChain clusterchain = directory.getChain().getParent();
        ClusterChain entrychain = directory.getChain();
        ExFatVolume exfatvolume = clusterchain.getVolume();
        int entriesPerCluster = 16 * exfatvolume.getSectorsPerCluster();
        int bytes_per_cluster =  exfatvolume.getSectorsPerCluster() * exfatvolume.getBytesPerSector();

        long cluster = clusterchain.getStartCluster();
        int entryIndex = entrychain.entryIndex;
        // Walks the parent chain to the cluster holding the set's first entry.
        while (entryIndex >= entriesPerCluster) {
            entryIndex -= entriesPerCluster;
            cluster = clusterchain.getNextCluster(cluster);
        }
        long firstCluster = cluster;
        int clusterindex = entryIndex;
        boolean cluster_end = false;
        if (entryIndex + entrychain.entryCount > entriesPerCluster)
            cluster_end = true;

        // Covers from the start of the slot's sector to the end of the set, rounded up to whole
        // sectors. Example: slot 14 with 3 entries gives (14+3)*32=544 bytes, read as 1024.
        int num_of_dir_entries = (entryIndex % 16 + entrychain.entryCount) * 32;
        int stream_entry_offset = (entryIndex % 16) * 32;
        int new_buffer_size = roundUp(num_of_dir_entries, 512);
        ByteBuffer buffer = ByteBuffer.allocate(new_buffer_size);
        buffer.position(0);
        int write_bytes = new_buffer_size;
        ByteStore store = exfatvolume.getStore();
        int secondary_entries_count = entrychain.entryCount;

        int bytes_read = 0;
        // Each pass reads from the slot's sector either the whole remaining length or, when the
        // set crosses the cluster end, only up to that end. The next pass then continues at sector
        // 0 of the next cluster.
        while (write_bytes > 0) {
            long offset = exfatvolume.clusterToOffset(cluster) + (((clusterindex) * 32) / exfatvolume.getBytesPerSector()) * exfatvolume.getBytesPerSector();
            if (cluster_end == false) {
                buffer.limit(bytes_read + write_bytes);
            } else {
                buffer.limit(bytes_read + (bytes_per_cluster - ((clusterindex - (clusterindex % 16)) * 32) % bytes_per_cluster));
            }

            int before = buffer.position();
            bytes_read = buffer.limit();
            store.read(buffer, offset);
            write_bytes -= (bytes_read - before);

            if (write_bytes > 0 && cluster_end == true) {
                if (write_bytes > 0) {
                    int rem_index = entriesPerCluster - (clusterindex % entriesPerCluster);
                    clusterindex = 0;
                    secondary_entries_count -= rem_index;
                    if (clusterindex + secondary_entries_count > entriesPerCluster)
                        cluster_end = true;
                    else
                        cluster_end = false;
                    cluster = clusterchain.getNextCluster(cluster);
                }
            }
        }
        buffer.flip();
        int stream_entry_length = entrychain.entryCount * 32;
        byte[] stream_entry = new byte[stream_entry_length];
        buffer.position(stream_entry_offset);
        buffer.get(stream_entry, 0, stream_entry.length);
        long filesize, datalength;
        // Assembles the little-endian 64-bit field at byte 8 of the second entry; the shifted
        // bytes do not overlap, so XOR acts as OR. Example: a size of 8192 with 4096-byte clusters
        // becomes 12288 on growth.
        filesize = (long) (stream_entry[40 + 7] & 0xFF) << 56;
        filesize ^= (long) (stream_entry[40 + 6] & 0xFF) << 48;
        filesize ^= (long) (stream_entry[40 + 5] & 0xFF) << 40;
        filesize ^= (long) (stream_entry[40 + 4] & 0xFF) << 32;
        filesize ^= (long) (stream_entry[40 + 3] & 0xFF) << 24;
        filesize ^= (long) (stream_entry[40 + 2] & 0xFF) << 16;
        filesize ^= (long) (stream_entry[40 + 1] & 0xFF) << 8;
        filesize ^= (long) (stream_entry[40 + 0] & 0xFF) << 0;
        if (inc == true)
            filesize = filesize + bytes_per_cluster;
        else
            filesize = filesize - bytes_per_cluster;
        ByteUtils.writeLongLE(filesize, stream_entry, 40);
        // The fields at set bytes 40 and 56 both get the same new value.
        datalength = filesize;
        ByteUtils.writeLongLE(datalength, stream_entry, 56);
        // The checksum field is zeroed and also skipped in the sum, since the exFAT set checksum
        // excludes its own two bytes; each byte is added to the 16-bit value after rotating it
        // right by one.
        stream_entry[2] = 0;
        stream_entry[3] = 0;
        int checksum = 0;
        for (int x = 0; x < stream_entry.length; x++) {
            int byte_value = stream_entry[x] & 0xFF;
            if (byte_value < 0)
                byte_value += 256;
            if (x == 2 || x == 3) continue;
            checksum = ((checksum << 15) | (checksum >> 1)) + byte_value;
            checksum &= 0xFFFF;
        }
        ByteUtils.writeShortLE(checksum, stream_entry, 2);
        // Writes back in place only the primary and stream entries (64 bytes), using the same
        // cluster-crossing logic as the read. The later entries are unchanged, so the checksum
        // computed over the whole set still matches.
        int ClusterIndex = entryIndex;
        cluster = firstCluster;
        cluster_end = false;
        if (ClusterIndex + 2 > entriesPerCluster)
            cluster_end = true;

        buffer.position(stream_entry_offset);
        buffer.put(stream_entry, 0, 2 * 32);
        buffer.position(0);

        secondary_entries_count = 2;
        // The write covers from the sector start to the end of the stream entry, rounded up to
        // whole sectors.
        new_buffer_size = (ClusterIndex % 16 + 2) * 32;
        new_buffer_size = roundUp(new_buffer_size, 512);
        write_bytes = new_buffer_size;
        bytes_read = 0;
        while (write_bytes > 0) {
            long offset = exfatvolume.clusterToOffset(cluster) + (((ClusterIndex) * 32) / exfatvolume.getBytesPerSector()) * exfatvolume.getBytesPerSector();
            if (cluster_end == false) {
                buffer.limit(bytes_read + write_bytes);
            } else {
                buffer.limit(bytes_read + (bytes_per_cluster - ((ClusterIndex - (ClusterIndex % 16)) * 32) % bytes_per_cluster));
            }

            int before = buffer.position();
            bytes_read = buffer.limit();
            store.write(offset, buffer);
            write_bytes -= (bytes_read - before);

            if (write_bytes > 0 && cluster_end == true) {
                if (write_bytes > 0) {
                    int rem_index = entriesPerCluster - (ClusterIndex % entriesPerCluster);
                    ClusterIndex = 0;
                    secondary_entries_count -= rem_index;
                    if (ClusterIndex + secondary_entries_count > entriesPerCluster)
                        cluster_end = true;
                    else
                        cluster_end = false;
                    cluster = clusterchain.getNextCluster(cluster);
                }
            }
        }
    }

    /**
     * Clears bit 7 of the type byte, the exFAT in-use flag, in each entry of node's set, and
     * writes the sectors back; it returns at once without a directory. Example with 128 slots per
     * cluster: slot 126 with 3 entries gives lastEntry 129. Entries 14 and 15 of sector 7 are
     * cleared first, then entry 0 of the next cluster's first sector.
     */
    public void clearUnusedFlags() throws IOException {
        int entriesPerCluster = 16 * volume.getSectorsPerCluster();
        if (directory == null || directory.getChain() == null)
            return;

        // The slot index comes from node's chain, while the clusters walked start at directory's
        // first cluster.
        long cluster = directory.getChain().getStartCluster();
        int entryIndex = node.getChain().entryIndex;
        while (entryIndex >= entriesPerCluster)  {
            long next_cluster;
            entryIndex -= entriesPerCluster;
            next_cluster = readFatEntry(cluster);
            cluster = next_cluster;
        }
        int startEntry, endEntry;
        startEntry = entryIndex;
        startEntry /= 16;
        int lastEntry = entryIndex + node.getChain().entryCount;
        boolean last_sector = false;
        if (lastEntry > entriesPerCluster)
            last_sector = true;
        endEntry = lastEntry / 16;

        ByteBuffer dirEntries = ByteBuffer.allocate(1024);
        dirEntries.order(ByteOrder.LITTLE_ENDIAN);

        // Two sectors are read when the set spans two sectors inside the cluster; one is read when
        // it fits in a single sector or spills into the next cluster.
        if (startEntry != endEntry) {
            if (last_sector == true)
                dirEntries.limit(512);
            else
                dirEntries.limit(1024);
        } else {
            dirEntries.limit(512);
        }

        long offset = startEntry * 512 + volume.clusterToOffset(cluster);
        store.read(dirEntries, offset);

        int first_sub_entry_index = entryIndex % 16;
        int sub_entries_count = node.getChain().entryCount;

        if (last_sector)
            sub_entries_count -= lastEntry % entriesPerCluster;

        int ite = 0;
        while (ite < sub_entries_count) {
            byte b = dirEntries.get((first_sub_entry_index + ite) * 32);
            b = (byte) (((b & 0xFF) & 0x7F) & 0xFF);
            dirEntries.put((first_sub_entry_index + ite) * 32, b);
            ++ite;
        }
        dirEntries.rewind();
        store.write(offset, dirEntries);

        // The part past the cluster end sits in the first sector of the next cluster in the FAT.
        if (last_sector) {
            long next_cluster = readFatEntry(cluster);
            long next_sector = volume.clusterToOffset(next_cluster);
            dirEntries.rewind();
            store.read(dirEntries, next_sector);
            int number_of_subentries = lastEntry % entriesPerCluster;

            ite = 0;
            while (ite < number_of_subentries) {
                byte b = dirEntries.get(ite * 32);
                b = (byte) (((b & 0xFF) & 0x7F) & 0xFF);
                dirEntries.put(ite * 32, b);
                ++ite;
            }
            dirEntries.rewind();
            store.write(next_sector, dirEntries);
        }
    }

    /**
     * Reads one 4-byte FAT entry straight from the store at the FAT start plus cluster*4. getInt
     * sign-extends, so the all-ones end-of-chain value comes back as -1.
     */
    private long readFatEntry(long cluster) throws IOException {
        long next_cluster;
        ByteBuffer fat_entry = ByteBuffer.allocate(8);
        fat_entry.limit(4);
        fat_entry.order(ByteOrder.LITTLE_ENDIAN);
        fat_entry.rewind();
        next_cluster = volume.sectorToOffset(volume.getFatSector());
        next_cluster = next_cluster + (cluster * 4);
        store.read(fat_entry, next_cluster);
        fat_entry.rewind();
        next_cluster = fat_entry.getInt();
        return next_cluster;
    }

    /**
     * Copies the caller's buffer so its later changes do not reach the pending write, which flush
     * performs.
     */
    public void setDirectory(NodeDirectory nodeDirectory, byte[] directoryBuffer) {
        directory = nodeDirectory;
        directoryData = new byte[directoryBuffer.length];
        for (int i = 0; i < directoryBuffer.length; i++) {
            directoryData[i] = directoryBuffer[i];
        }
        directoryPending = true;
    }

    /**
     * Rereads the bitmap from the store, discarding unwritten bit changes, and clears the hint and
     * the block flags; the dirty and pending flags keep their values. An I/O error is printed, not
     * thrown.
     */
    public void reload() {
        try {
            buffer.position(0);
            store.read(buffer, startOffset);
            hintValid = false;
            if (blockDirty == null)
                blockDirty = new boolean[blockCount];
            for (int i = 0; i < blockCount; ++i)
                blockDirty[i] = false;
            dirtyBlockCount = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like reload, but it also clears dirty and the pending directory and free flags before
     * rereading; dirtyBlocks and chain are left as they are.
     */
    public void reset() {
        try {
            dirty = false;
            hintValid = false;
            directoryPending = false;
            freePending = false;
            if (blockDirty == null)
                blockDirty = new boolean[blockCount];
            for (int i = 0; i < blockCount; ++i)
                blockDirty[i] = false;
            dirtyBlockCount = 0;
            buffer.position(0);
            store.read(buffer, startOffset);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
