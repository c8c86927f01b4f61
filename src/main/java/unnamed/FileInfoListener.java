package unnamed;

/**
 * Callback that hands the listener file information as an FsInfoBlock.
 */
public interface FileInfoListener {

    /**
     * File Info callback.
     *
     * @param fsfileInfo : file information of target file
     */
    void onFileInfo(FsInfoBlock fsfileInfo);
}
