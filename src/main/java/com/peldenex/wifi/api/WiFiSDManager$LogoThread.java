/*
 * Sends a single IdBlock built with argument 2 through manager.sendPacket on a background thread.
 */
package com.peldenex.wifi.api;

import unnamed.IdBlock;

class WiFiSDManager$LogoThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$LogoThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        IdBlock b = new IdBlock(2);
        manager.sendPacket(b);
    }
}
