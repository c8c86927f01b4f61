// Stand-in for the exFAT type ClusterChain, with only the members ClusterBitmap calls; no exFAT support.
// Unrelated to fat32-lib's de.waldheinz.fs.fat.ClusterChain.
package unnamed;

/**
 * A contiguous chain starting at cluster 2 on the blank stand-in volume.
 */
public class ClusterChain {
    /** Index of this chain's entry set in its parent directory. */
    public int entryIndex;
    /** Number of entries in that set. */
    public int entryCount;

    public ClusterChain getParent() {
        return new ClusterChain();
    }

    public ExFatVolume getVolume() {
        return new ExFatVolume();
    }

    public long getStartCluster() {
        return 2;
    }

    public long getNextCluster(long cluster) {
        return cluster + 1;
    }

    public void setLink(int index, long cluster, long next) {
    }

    public void commit() {
    }
}
