// Stand-in for the exFAT type FileNode, with only the members ClusterBitmap calls; no exFAT support.
package unnamed;

public class FileNode {
    public ClusterChain getChain() {
        return new ClusterChain();
    }
}
