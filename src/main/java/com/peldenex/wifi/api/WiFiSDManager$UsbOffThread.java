/*
 * Sends an IdBlock built with argument 0 through manager.sendPacket on its own thread, then ends.
 */
package com.peldenex.wifi.api;

import unnamed.IdBlock;

class WiFiSDManager$UsbOffThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$UsbOffThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        IdBlock b = new IdBlock(0);
        manager.sendPacket(b);
    }
}
