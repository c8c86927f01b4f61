package unnamed;

import android.graphics.Bitmap;

import com.peldenex.wifi.api.UdriverFileInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;

public interface FileLoadListener {
    /**
     * Notify that a file is loaded.
     *
     * @param file		The file entry
     * @param bitmap		The bitmap
     */
    void onFileLoaded(FsDirectoryEntry file, Bitmap bitmap, ByteBuffer buf);

    /**
     * Notify the downloading progress of a file.
     *
     * @param	file		The file entry
     * @param	bytes		Downloaded bytes
     * @param	percentage	The finish percentage of downloading a file
     */
    void onFileLoading(FsDirectoryEntry file, long bytes, float percentage);

    /**
     * Notify that an error occurs on downloading a file.
     *
     * @param	file		The file entry
     * @param	status		The error code or status
     * @param	msg		Optional error message
     */
    void onFileLoadingError(FsDirectoryEntry file, int status, String msg);

    /**
     * Delivers a thumbnail bitmap for the entry, separately from the full load reported by
     * onFileLoaded.
     */
    void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap bitmap);

    /**
     * Passes the parent directory where a new file was found.
     */
    void onScanNewFile(FsDirectory parent);

    /**
     * Passes a time value for the Ts file described by info.
     */
    void onGetTsFileTime(UdriverFileInfo info, int time);

    /**
     * Passes a thumbnail bitmap for the Ts file.
     */
    void onGetTsFileThumbnail(UdriverFileInfo info, Bitmap bitmap);
}
