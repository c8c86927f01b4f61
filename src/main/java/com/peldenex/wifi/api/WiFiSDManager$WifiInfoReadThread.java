/*
 * Once started, sends one new EmptyBlock through the given manager's sendPacket on its own thread,
 * then ends.
 */
package com.peldenex.wifi.api;

import unnamed.EmptyBlock;

class WiFiSDManager$WifiInfoReadThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$WifiInfoReadThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        EmptyBlock b = new EmptyBlock();
        manager.sendPacket(b);
    }
}
