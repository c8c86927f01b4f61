/*
 * Writes one buffer into a file on the card at a given offset, on its own thread, and reports the
 * result to deviceListeners. Each listener call has its own try, so a listener that throws does
 * not stop the others from being told.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.DeviceListener;

class WiFiSDManager$FileWriteThread
        extends Thread {
    final FsFile file;
    final long offset;
    final ByteBuffer data;
    final WiFiSDManager manager;

    WiFiSDManager$FileWriteThread(WiFiSDManager manager, FsFile file, long offset, ByteBuffer data) {
        this.manager = manager;
        this.file = file;
        this.offset = offset;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            file.write(offset, data);
            for (DeviceListener l : manager.deviceListeners) {
                try {
                    l.onFileWriteDone(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException whose message begins with "FAT Full" is reported, as error 1
            // "Disk Full". Any other failure is only printed, so listeners then get neither a done
            // nor an error call.
            if (e.getMessage() != null && e.getMessage().startsWith("FAT Full")) {
                for (DeviceListener l : manager.deviceListeners) {
                    try {
                        l.onFileWriteError(1, "Disk Full");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
