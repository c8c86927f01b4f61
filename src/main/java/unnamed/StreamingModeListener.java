package unnamed;

import de.waldheinz.fs.FsDirectoryEntry;

/**
 * Reports a file entry and whether its streaming mode is now enabled.
 */
public interface StreamingModeListener {
    /**
     * Called when the streaming mode of a file changes.
     *
     * @param file		The file entry.
     * @param enable    Whether streaming mode is enabled.
     */
    void onStreamingModeCallback(FsDirectoryEntry file, boolean enable);
}
