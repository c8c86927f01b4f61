/*
 * Waits until device.fileSystem is set, then scans from its root with manager.scanNewFile while
 * holding the fileSystem's monitor, and hands the returned directory to each fileListener.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

import unnamed.FileLoadListener;

class WiFiSDManager$NewFileScanThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$NewFileScanThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Polls every 100 ms with no timeout, so the thread stays alive until fileSystem is set.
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
        // Locking the fileSystem object keeps the newest-file search, which locks the same object,
        // from running during this scan.
        synchronized (manager.device.fileSystem) {
            try {
                manager.currentPath = "";
                FsDirectory directory = manager.scanNewFile(manager.device.fileSystem.getRoot());
                for (FileLoadListener listener : manager.fileListeners) {
                    listener.onScanNewFile(directory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
