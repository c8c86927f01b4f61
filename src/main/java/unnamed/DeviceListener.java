package unnamed;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

/**
 * Device callbacks.
 */
public interface DeviceListener {

    /**
     * Notify that a device is found.
     *
     * @param device the device
     */
    void onDeviceFound(WiFiSDDevice device);

    /**
     * Notify that the file system is constructed on the device.
     *
     * @see WiFiSDDevice#constructFileSystem(boolean)
     */
    void onFileSystemConstructed();

    /**
     * Notify that a directory is ready.
     */
    void onDirectoryReady(FsDirectoryEntry dir);

    /**
     * Notify that the Root directory is ready.
     *
     * @see FsDirectory
     */
    void onRootDirectoryReady(FsDirectory root);

    /**
     * Notify that an error occurs on device.
     *
     * @param errorCode		The error code.
     */
    void onDeviceError(int errorCode, String errorMsg);

    /**
     * Callback for SD Card was modified
     */
    void onSDDataUpdated();

    /**
     * Callback for Wi-Fi information received.
     *
     * @param wifiInfo		The information from Wi-Fi SD
     */
    void onWiFiInfoReceived(WifiInfo wifiInfo);

    /**
     * Reports the outcome of authentication as an integer status, with no message text attached to
     * it.
     */
    void onAutehenticateResult(int authenStatus);

    /**
     * Called with no arguments when the WiFi OP mode changes, so a listener that needs the new
     * mode must obtain it some other way.
     */
    void onWiFiOPModeChanged();

    /**
     * Callback for file had been successfully written.
     *
     * @param file		The file entry of the written file
     */
    void onFileWriteDone(FsFile file);

    /**
     * Callback for a file write error.
     *
     * @param errorMessage : error Message
     * @param downloadStatus : status
     */
    void onFileWriteError(int downloadStatus, String errorMessage);

    /**
     * Notify whether packets are no longer received.
     *
     * @param enable	Whether no packets are received.
     */
    void onNoReceivePacket(boolean enable);

    /**
     * Notify that there is a logo to display.
     *
     * @param data : data
     */
    void onDisplayLogo(byte[] data);

    /**
     * Callback for Format Result.
     *
     * @param formatStatus : Format Status
     */
    void onFormatResult(int formatStatus, int packetIndex, int packetCount);

    /**
     * Callback for Delete File Result.
     *
     * @param deleteFileStatus : Delete File Result
     */
    void onDeleteFileResult(int deleteFileStatus, int packetIndex, int packetCount);
}
