package com.peldenex.wifi.api;

/**
 * Starts the sync thread; syncBusy is cleared only after pollIntervalMs has passed, even when the
 * sleep is interrupted.
 */
class WiFiSDManager$HeartbeatThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$HeartbeatThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.startSyncThread();
        try {
            Thread.sleep(manager.pollIntervalMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        manager.syncBusy.set(false);
    }
}
