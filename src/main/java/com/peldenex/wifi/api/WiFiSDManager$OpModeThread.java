/*
 * Sends one ApBlock through manager.sendPacket on its own thread, off the caller's thread.
 */
package com.peldenex.wifi.api;

import unnamed.ApBlock;

class WiFiSDManager$OpModeThread
        extends Thread {
    /**
     * Both values are fixed at construction and passed to ApBlock unchanged.
     */
    final boolean connectToMyAP;
    final int connectToMyApIdx;
    final WiFiSDManager manager;

    WiFiSDManager$OpModeThread(WiFiSDManager manager, boolean connectToMyAP, int connectToMyApIdx) {
        this.manager = manager;
        this.connectToMyAP = connectToMyAP;
        this.connectToMyApIdx = connectToMyApIdx;
    }

    @Override
    public void run() {
        ApBlock b = new ApBlock(connectToMyAP, connectToMyApIdx);
        manager.sendPacket(b);
    }
}
