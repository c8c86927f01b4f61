package unnamed;

/**
 * Callback that hands the listener the card's free-cluster figures as an FsInfoBlock.
 */
public interface FileInfoListener {

    /**
     * File Info callback.
     *
     * @param fsInfo : the card's answer to command 32
     */
    void onFileInfo(FsInfoBlock fsInfo);
}
