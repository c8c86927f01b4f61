/*
 * Waits until device.fileSystem is set, then searches from its root with manager.findNewestFile
 * while holding the fileSystem's monitor. A found entry is reported through onFileLoading with
 * position 0 and progress 0.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import unnamed.FileLoadListener;

class WiFiSDManager$NewestFileThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$NewestFileThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (manager.device.fileSystem == null) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (manager.device.fileSystem == null) {
            return;
        }
        synchronized (manager.device.fileSystem) {
            try {
                FsDirectoryEntry entry = manager.findNewestFile(manager.device.fileSystem.getRoot());
                // A null result gives no callback, and exceptions are only printed.
                if (entry != null) {
                    for (FileLoadListener listener : manager.fileListeners) {
                        listener.onFileLoading(entry, 0L, 0.0F);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
