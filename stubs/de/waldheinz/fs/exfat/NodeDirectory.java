// Stand-in for the exFAT type NodeDirectory, with only the members ClusterBitmap calls; no exFAT support.
package de.waldheinz.fs.exfat;

import unnamed.ClusterChain;

public class NodeDirectory {
    /** Index of the next free entry slot in this directory. */
    public int nextEntryIndex;

    /** The directory's own cluster chain. */
    public ClusterChain getChain() {
        return new ClusterChain();
    }
}
