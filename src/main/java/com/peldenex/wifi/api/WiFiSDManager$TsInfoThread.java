/*
 * Works out the play time, and optionally a thumbnail, of one MPEG transport stream file taken
 * from the head of fileInfoQueue. A forward pass reads 15040-byte blocks from the start into
 * parseTsPackets until the PAT and the first video packet are found. A backward pass then reads
 * 94000-byte blocks from the end into parseTsPacketsFromEnd until findDone, and the PTS span is
 * turned into seconds. tsFileInfo carries the parse state through both passes and into
 * decodeThumbnail. fileBusy is cleared and notified before thumbnail decoding begins.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import unnamed.FileLoadListener;

class WiFiSDManager$TsInfoThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$TsInfoThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // this run's own queue entry: once it is removed, the head is the next file's job
        Object own = null;
        try {
            own = manager.fileInfoQueue.get(0);
            // The head element is read twice, once for each of its parts. An element of another
            // type throws ClassCastException into the catch.
            FsDirectoryEntry fsDirectoryEntry = ((WiFiSDManager$UdriverFileInfoWithFS) manager.fileInfoQueue.get(0)).fsDirectoryEntry;
            UdriverFileInfo udriverFileInfo = ((WiFiSDManager$UdriverFileInfoWithFS) manager.fileInfoQueue.get(0)).udriverFileInfo;
            // tsFile and endReached are booleans held in ints, where 0 means false and 1 means
            // true.
            int tsFile = 1;
            int endReached = 0;
            // A zero-length file skips all parsing: it is removed from the queue and fileBusy released.
            if (fsDirectoryEntry.getFile().getLength() > 0L) {
                long playTime = 0L;
                int aborted = 0;
                WiFiSDManager$TsFileInfo tsFileInfo = new WiFiSDManager$TsFileInfo(false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int offset = 0;
                // findPat appears twice in the condition, so the loop runs until findPat and
                // findFirstVideoPacket are both true, or until a break.
                while (!(tsFileInfo.findPat & tsFileInfo.findPat & tsFileInfo.findFirstVideoPacket)) {
                    // 15040 bytes is 80 TS packets of 188 bytes. Near the end the read is cut to
                    // what is left; for example, length 20000 at offset 15040 gives 4960.
                    int readSize = 15040;
                    if (readSize + offset > fsDirectoryEntry.getFile().getLength()) {
                        readSize = (int) (fsDirectoryEntry.getFile().getLength() - offset);
                    }
                    ByteBuffer b = ByteBuffer.allocate(readSize);
                    fsDirectoryEntry.getFile().read(offset, b);
                    b.rewind();
                    // Blocks are appended to stream, so parseTsPackets sees every byte read so
                    // far.
                    stream.write(b.array());
                    WiFiSDManager.parseTsPackets(fsDirectoryEntry, stream, tsFileInfo);
                    // notTsFile ends the forward pass and skips both the play-time and thumbnail
                    // steps. Listeners still get onGetTsFileTime with 0, and the entry is removed.
                    if (tsFileInfo.notTsFile) {
                        tsFile = 0;
                        break;
                    }
                    offset += readSize;
                    // If the end of the file is reached with getVideoRawData set but no first
                    // video packet, the packet is marked found and endReached is set. This ends
                    // the loop, skips the backward pass and records a play time of 0.
                    if ((offset >= fsDirectoryEntry.getFile().getLength()) && (!tsFileInfo.findFirstVideoPacket) && (tsFileInfo.getVideoRawData)) {
                        tsFileInfo.findFirstVideoPacket = true;
                        endReached = 1;
                    }
                    tsFileInfo.prevOffset = offset;
                    // An abort sets aborted, which suppresses the callbacks and the queue removal;
                    // tsInfoPaused only breaks here, and later steps test it directly.
                    if (WiFiSDManager.abortRequested.get()) {
                        aborted = 1;
                        break;
                    }
                    if (manager.tsInfoPaused.get()) {
                        break;
                    }
                }
                // read backwards from the last whole TS packet
                long endOffset = fsDirectoryEntry.getFile().getLength();
                // For example, a length of 1000 gives 1000 / 188 * 188 = 940, the end of the fifth
                // whole packet.
                if (endOffset % 188 > 0) {
                    endOffset = endOffset / 188 * 188;
                }
                // Play time is worked out only when the forward pass ended without an abort or
                // pause on a TS file.
                if ((aborted == 0) && (tsFile != 0) && (!manager.tsInfoPaused.get())) {
                    if (endReached == 0) {
                        while (!tsFileInfo.findDone) {
                            int readSize = 94000;
                            // The last backward block is shortened so that endOffset stops at 0.
                            // For example, endOffset 150000 reads 94000 bytes from 56000, then
                            // 56000 bytes from 0.
                            if (endOffset - readSize < 0) {
                                readSize = (int) endOffset;
                            }
                            endOffset -= readSize;
                            ByteBuffer b = ByteBuffer.allocate(readSize);
                            fsDirectoryEntry.getFile().read(endOffset, b);
                            b.rewind();
                            // Each backward block is parsed by itself in a fresh stream, unlike
                            // the forward pass, which accumulates.
                            ByteArrayOutputStream tailStream = new ByteArrayOutputStream();
                            tailStream.write(b.array());
                            WiFiSDManager.parseTsPacketsFromEnd(tailStream, tsFileInfo);
                            tailStream.close();
                            if (WiFiSDManager.abortRequested.get()) {
                                aborted = 1;
                                break;
                            }
                            if (manager.tsInfoPaused.get()) {
                                break;
                            }
                        }
                        if ((aborted == 0) && (!manager.tsInfoPaused.get())) {
                            // PTS values run at 90000 ticks per second, so the span becomes whole
                            // seconds. For example, firstPTS 900000 and lastPTS 9900000 give
                            // 9000000 / 90000 = 100.
                            playTime = (tsFileInfo.lastPTS - tsFileInfo.firstPTS) / 90000L;
                            udriverFileInfo.setPlayTime((int) playTime);
                        }
                    } else {
                        playTime = 0L;
                        udriverFileInfo.setPlayTime((int) playTime);
                    }
                }
                if ((aborted == 0) && (!manager.tsInfoPaused.get())) {
                    for (FileLoadListener listener : manager.fileListeners) {
                        listener.onGetTsFileTime(udriverFileInfo, (int) playTime);
                    }
                    // The head is removed only here on the success path. After an abort or pause,
                    // the entry stays at index 0, where the next run of this thread reads it.
                    if (manager.fileInfoQueue.size() > 0) {
                        manager.fileInfoQueue.remove(0);
                    }
                }
                // A thread blocked on fileBusy can resume while the codec below may still be
                // decoding.
                WiFiSDManager.fileBusy.set(false);
                synchronized (WiFiSDManager.fileBusy) {
                    WiFiSDManager.fileBusy.notify();
                }
                // A thumbnail is sent only when tsThumbnailEnabled is set and nothing was aborted;
                // below API 23 listeners get a null bitmap.
                if ((WiFiSDManager.tsThumbnailEnabled) && (aborted == 0) && (tsFile != 0) && (!manager.tsInfoPaused.get())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!manager.tsInfoPaused.get()) {
                            // The decoder is created for "video/avc" with a fixed 1440x576 format,
                            // and decodeThumbnail works from the state gathered in tsFileInfo.
                            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1440, 576);
                            String mime = format.getString("mime");
                            MediaCodec codec = MediaCodec.createDecoderByType(mime);
                            Bitmap thumbnail;
                            // the codec is released even when a step of the decoding throws
                            try {
                                if (WiFiSDManager.isColorFormatSupported(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, codec.getCodecInfo().getCapabilitiesForType(mime))) {
                                    // the result does not change the decoding path
                                }
                                thumbnail = WiFiSDManager.decodeThumbnail(codec, tsFileInfo, format, fsDirectoryEntry);
                                codec.stop();
                            } finally {
                                codec.release();
                            }
                            // tsFileInfo.out is closed only after a successful decode. If decoding
                            // throws, the catch takes over and listeners get no thumbnail
                            // callback.
                            tsFileInfo.out.close();
                            for (FileLoadListener listener : manager.fileListeners) {
                                listener.onGetTsFileThumbnail(udriverFileInfo, thumbnail);
                            }
                        }
                    } else {
                        for (FileLoadListener listener : manager.fileListeners) {
                            listener.onGetTsFileThumbnail(udriverFileInfo, null);
                        }
                    }
                }
                // abortRequested is reset only when this run was aborted or tsInfoPaused was set.
                if ((aborted == 0) && (!manager.tsInfoPaused.get())) {
                    return;
                }
                WiFiSDManager.abortRequested.set(false);
                return;
            }
            if (manager.fileInfoQueue.size() > 0) {
                manager.fileInfoQueue.remove(0);
            }
            WiFiSDManager.fileBusy.set(false);
            synchronized (WiFiSDManager.fileBusy) {
                WiFiSDManager.fileBusy.notify();
            }
        } catch (Exception e) {
            // Any failure removes this run's entry while it is still the head, and releases fileBusy
            // with a notify.
            e.printStackTrace();
            if (manager.fileInfoQueue.size() > 0 && manager.fileInfoQueue.get(0) == own) {
                manager.fileInfoQueue.remove(0);
            }
            WiFiSDManager.fileBusy.set(false);
            synchronized (WiFiSDManager.fileBusy) {
                WiFiSDManager.fileBusy.notify();
            }
        }
    }
}
