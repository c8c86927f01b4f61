// Stand-in for the exFAT type ExFatVolume, with only the members ClusterBitmap calls; no exFAT support.
package unnamed;

/**
 * A fixed, blank volume: 512-byte sectors, one sector per cluster, clusters 2 to 1002, the FAT
 * at sector 1 and the cluster heap at sector 16.
 */
public class ExFatVolume {
    public ByteStore getStore() {
        return new ByteStore();
    }

    public long getClusterLimit() {
        return 1003;
    }

    public int getBytesPerSector() {
        return 512;
    }

    public int getSectorsPerCluster() {
        return 1;
    }

    public long getBytesPerCluster() {
        return 512;
    }

    public long getFatSector() {
        return 1;
    }

    public long sectorToOffset(long sector) {
        return sector * 512;
    }

    public long clusterToOffset(long cluster) {
        return sectorToOffset(16 + cluster - 2);
    }
}
