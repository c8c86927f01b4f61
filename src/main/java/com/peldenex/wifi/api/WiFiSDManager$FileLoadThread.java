/*
 * Copies one file from the card's FAT file system to local storage on a worker thread and reports
 * the outcome to fileListeners. It shares static state with the manager: currentEntry, bytesSent
 * as the copy position, and flags that other threads can set to end the copy. run resets these
 * flags before copying. Every path drops the head of loadRequests when there is one, and clears
 * fileBusy.
 */
package com.peldenex.wifi.api;

import android.os.Environment;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import unnamed.FileLoadListener;

/**
 * Worker for the head of loadRequests: copies the requested FsFile from startPosition onward
 * into external storage, under a directory named after remoteAddress, with "_" prefixed to the
 * name.
 */
class WiFiSDManager$FileLoadThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$FileLoadThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // The request map is read by key: "file" holds the FsDirectoryEntry, and
            // "startPosition" holds an optional Long offset. When the offset is missing, copying
            // starts at byte 0.
            HashMap request = (HashMap) manager.loadRequests.get(0);
            WiFiSDManager.currentEntry = (FsDirectoryEntry) request.get("file");
            long startPosition = 0L;
            Long start = (Long) request.get("startPosition");
            if (start != null) {
                try {
                    startPosition = start;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // All stop flags are reset so that a flag set during an earlier load cannot end this
            // one at once; sectorCache is also emptied before the first read.
            WiFiSDManager.progressEnabled.set(true);
            WiFiSDManager.abortRequested.set(false);
            WiFiSDManager.errorFlag.set(false);
            WiFiSDManager.cancelRequested.set(false);
            WiFiSDManager.stopRequested.set(false);
            WiFiSDManager.sectorCache.clear();
            FileOutputStream stream = null;
            try {
                // mkdirs creates any missing parents and its result is unused. If the directory
                // still cannot be made, opening the stream throws, and the inner catch reports
                // 1002.
                String path = Environment.getExternalStorageDirectory().toString() + "/" + manager.remoteAddress;
                File directory = new File(path);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // bytesSent serves both as the read offset in the loop and as the running count of
                // copied bytes.
                WiFiSDManager.bytesSent = startPosition;
                FsFile fsFile = WiFiSDManager.currentEntry.getFile();
                String name = "_" + WiFiSDManager.currentEntry.getName();
                File file = new File(directory, name);
                // An existing local copy is deleted, so the output always starts empty; with a
                // startPosition above zero, the local file holds only the bytes from that position
                // on.
                if (file.exists()) {
                    file.delete();
                }
                stream = new FileOutputStream(file);
                // Reads go in 1 MiB chunks. For example, length 2500000 with startPosition 0 gives
                // reads of 1048576, 1048576 and 402848 bytes. The int cast below is exact because
                // remaining is at most chunkSize there.
                int chunkSize = 1048576;
                long remaining = fsFile.getLength() - startPosition;
                while (remaining > 0L) {
                    int size = remaining > chunkSize ? chunkSize : (int) remaining;
                    remaining -= size;
                    ByteBuffer b = ByteBuffer.allocate(size);
                    fsFile.read(WiFiSDManager.bytesSent, b);
                    // bytesSent advances by b.position(), the number of bytes the read placed in
                    // the buffer.
                    WiFiSDManager.bytesSent += b.position();
                    b.rewind();
                    stream.write(b.array());
                    b.clear();
                    // abortRequested is checked after each chunk is written. When it is set, the
                    // reason flags pick which error listeners get, and the loop ends.
                    if (!WiFiSDManager.abortRequested.get()) {
                        continue;
                    }
                    // errorFlag is tested first and passes errorMessage along. The other branches
                    // send fixed texts: 1002 "WriteDate" for cancelRequested, 1002 "Cancel" for
                    // stopRequested, and 1001 "abort" when no reason flag is set.
                    if (WiFiSDManager.errorFlag.get()) {
                        for (FileLoadListener listener : manager.fileListeners) {
                            listener.onFileLoadingError(WiFiSDManager.currentEntry, 1002, WiFiSDManager.errorMessage);
                        }
                    } else if (WiFiSDManager.cancelRequested.get()) {
                        for (FileLoadListener listener : manager.fileListeners) {
                            listener.onFileLoadingError(WiFiSDManager.currentEntry, 1002, "WriteDate");
                        }
                    } else if (WiFiSDManager.stopRequested.get()) {
                        for (FileLoadListener listener : manager.fileListeners) {
                            listener.onFileLoadingError(WiFiSDManager.currentEntry, 1002, "Cancel");
                        }
                    } else {
                        for (FileLoadListener listener : manager.fileListeners) {
                            listener.onFileLoadingError(WiFiSDManager.currentEntry, 1001, "abort");
                        }
                    }
                    break;
                }
                stream.close();

                // abortRequested is still set after an aborted copy, so the partial file is
                // deleted before the flag is cleared.
                if ((WiFiSDManager.abortRequested.get()) && (file.exists())) {
                    file.delete();
                }
                WiFiSDManager.progressEnabled.set(false);
                WiFiSDManager.abortRequested.set(false);
                // onFileLoaded is also called after an abort, right after the error callback; both
                // of its extra arguments are null.
                for (FileLoadListener listener : manager.fileListeners) {
                    listener.onFileLoaded(WiFiSDManager.currentEntry, null, null);
                }
            } catch (Exception e) {
                // A copy that fails ends the load: the local file is closed and listeners get 1002
                // with the failure's text.
                e.printStackTrace();
                WiFiSDManager.progressEnabled.set(false);
                for (FileLoadListener listener : manager.fileListeners) {
                    listener.onFileLoadingError(WiFiSDManager.currentEntry, 1002, e.getMessage());
                }
                if (stream != null) {
                    stream.close();
                }
            }
            // The request is removed even if the copy failed.
            manager.loadRequests.remove(0);
            WiFiSDManager.fileBusy.set(false);
        } catch (Exception e) {
            // Reached when the request cannot be read (an empty loadRequests or wrong value types)
            // or when closing the stream in the inner catch throws; listeners get no callback on
            // this path.
            e.printStackTrace();
            if (manager.loadRequests.size() > 0) {
                manager.loadRequests.remove(0);
            }
            WiFiSDManager.fileBusy.set(false);
        }
    }
}
