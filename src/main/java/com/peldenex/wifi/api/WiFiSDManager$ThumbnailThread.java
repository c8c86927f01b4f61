/*
 * Handles the entry at the front of thumbnailRequests. For a name that
 * RawFileParser.isRawExtension rejects, it reads the file from the start in batches of sectors and
 * reruns getThumbnailInfo after each batch, until a bitmap or a finished search comes back.
 * Listeners then get the bitmap, which may be null. Raw-extension files get no callback. Every
 * path drops the head request when there is one, clears fileBusy and notifies.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import unnamed.FileLoadListener;
import unnamed.RawFileParser;

/**
 * Worker that builds an 80x80 thumbnail for the head of thumbnailRequests, reading the file in
 * 512-byte sectors, at most 524288 bytes.
 */
class WiFiSDManager$ThumbnailThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$ThumbnailThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            FsDirectoryEntry entry = (FsDirectoryEntry) manager.thumbnailRequests.get(0);
            if (!RawFileParser.isRawExtension(entry.getName())) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // nothing found yet, as for a file with no bytes
                WiFiSDManager$ThumbnailInfo info = new WiFiSDManager$ThumbnailInfo(null, false);
                int offset = 0;
                // The sector count rounds up; for example, a 1000-byte file gives ceil(1000/512) =
                // 2 sectors.
                int sectorsLeft = (int) Math.ceil((float) entry.getFile().getLength() / 512.0);
                int first = 1;
                // A new batch starts only while offset is under 524288; a batch that starts below
                // that limit is read whole.
                while ((sectorsLeft > 0) && (offset < 524288)) {
                    int sectors;
                    if (first != 0) {
                        first = 0;
                        // With streamInfo present, the first batch is 24 sectors (12288 bytes) and
                        // later batches are chunkCount * 2 sectors. Without streamInfo, every
                        // batch is 64 sectors (32768 bytes).
                        sectors = Math.min(sectorsLeft, manager.device.streamInfo != null ? 24 : 64);
                    } else {
                        sectors = Math.min(sectorsLeft, manager.device.streamInfo != null ? manager.device.streamInfo.chunkCount * 2 : 64);
                    }
                    int readSize;
                    // The last batch is cut at the end of the file. For the 1000-byte file, 2
                    // sectors would reach 1024, so readSize is 1000 - 0 = 1000.
                    if (sectors * 512 + offset > entry.getFile().getLength()) {
                        readSize = (int) (entry.getFile().getLength() - offset);
                    } else {
                        readSize = sectors * 512;
                    }
                    ByteBuffer b = ByteBuffer.allocate(readSize);
                    entry.getFile().read(offset, b);
                    b.rewind();
                    stream.write(b.array());
                    try {
                        // getThumbnailInfo is given the whole accumulated stream each time, not
                        // just the new batch.
                        info = manager.getThumbnailInfo(entry, stream, 80, 80);
                    } catch (Exception e) {
                        // a failed parse keeps the previous result
                    }
                    if ((info.findDone) || (info.bmp != null)) {
                        break;
                    }
                    // sectorsLeft drops by the batch's sector count, while offset moves by the
                    // bytes actually read.
                    sectorsLeft -= sectors;
                    offset += readSize;
                    // An abort is consumed here by clearing the flag. Listeners are still called,
                    // with a null bitmap, because a found bitmap would have ended the loop
                    // earlier.
                    if (WiFiSDManager.abortRequested.get()) {
                        WiFiSDManager.abortRequested.set(false);
                        break;
                    }
                }
                for (FileLoadListener listener : manager.fileListeners) {
                    listener.onThumbnailImageLoaded(entry, info.bmp);
                }
            }
            manager.thumbnailRequests.remove(0);
            WiFiSDManager.fileBusy.set(false);
        } catch (Exception e) {
            e.printStackTrace();
            if (manager.thumbnailRequests.size() > 0) {
                manager.thumbnailRequests.remove(0);
            }
            WiFiSDManager.fileBusy.set(false);
        }
        // The notify runs after the try on every path, including the raw-extension skip, and wakes
        // one thread waiting on fileBusy's monitor.
        synchronized (WiFiSDManager.fileBusy) {
            WiFiSDManager.fileBusy.notify();
        }
    }
}
