/*
 * Handles one directory request from the shared directoryRequests list on its own thread, with
 * fileBusy marking that a file job is in progress. Every exception is caught, so this run never
 * leaves fileBusy set.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import de.waldheinz.fs.FsDirectoryEntry;

import unnamed.DeviceListener;

/**
 * Worker for the head of directoryRequests: loads its directory, tells device listeners, then
 * removes the entry and clears fileBusy.
 */
class WiFiSDManager$DirectoryThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$DirectoryThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            FsDirectoryEntry entry = (FsDirectoryEntry) manager.directoryRequests.get(0);
            // getDirectory is called only to make the directory read; its return value is dropped,
            // and listeners get the entry itself.
            entry.getDirectory();
            for (DeviceListener listener : manager.deviceListeners) {
                listener.onDirectoryReady(entry);
            }
            manager.directoryRequests.remove(0);
            WiFiSDManager.fileBusy.set(false);
        } catch (Exception e) {
            // Only a failure whose message is exactly "file already exists" reaches listeners, as
            // device error 101; any other failure is only printed.
            if ("file already exists".equals(e.getMessage())) {
                Log.v("shun", "manager filesystem error 11");
                for (DeviceListener listener : manager.deviceListeners) {
                    listener.onDeviceError(101, e.getMessage());
                }
            }
            e.printStackTrace();
            // The size check covers a get(0) that failed because the list was empty.
            if (manager.directoryRequests.size() > 0) {
                manager.directoryRequests.remove(0);
            }
            WiFiSDManager.fileBusy.set(false);
        }
    }
}
