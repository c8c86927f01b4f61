/*
 * Sends an IdBlock built with argument 1 through manager.sendPacket on its own thread, then ends.
 */
package com.peldenex.wifi.api;

import unnamed.IdBlock;

class WiFiSDManager$UsbOnThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$UsbOnThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        IdBlock b = new IdBlock(1);
        manager.sendPacket(b);
    }
}
