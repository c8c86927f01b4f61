package com.peldenex.wifi.api;

/**
 * Sends one heartbeat; heartbeatBusy is cleared only after heartbeatIntervalMs has passed, even
 * when the sleep is interrupted.
 */
class WiFiSDManager$HeartbeatThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$HeartbeatThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.sendHeartbeat();
        try {
            Thread.sleep(manager.heartbeatIntervalMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        manager.heartbeatBusy.set(false);
    }
}
