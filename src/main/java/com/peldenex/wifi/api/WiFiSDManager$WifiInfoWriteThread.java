/*
 * Copies the given WifiInfo into a new ExtendedBlock and sends it through manager.sendPacket on
 * its own thread.
 */
package com.peldenex.wifi.api;

import unnamed.ExtendedBlock;
import unnamed.WifiInfo;

class WiFiSDManager$WifiInfoWriteThread
        extends Thread {
    final WifiInfo wifiInfo;
    final WiFiSDManager manager;

    WiFiSDManager$WifiInfoWriteThread(WiFiSDManager manager, WifiInfo wifiInfo) {
        this.manager = manager;
        this.wifiInfo = wifiInfo;
    }

    @Override
    public void run() {
        // wifiInfoRequested is set before sendPacket is called, not after it returns.
        manager.wifiInfoRequested = true;
        ExtendedBlock b = new ExtendedBlock();
        b.copyInfo(wifiInfo);
        manager.sendPacket(b);
    }
}
