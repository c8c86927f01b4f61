package com.peldenex.wifi.api;

import unnamed.IdBlock;

/**
 * Sends an IdBlock with value 2 on its own thread.
 */
class WiFiSDManager$22
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$22(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        IdBlock b = new IdBlock(2);
        manager.sendPacket(b);
    }
}
