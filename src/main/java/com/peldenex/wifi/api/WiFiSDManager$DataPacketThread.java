/*
 * Runs forever on its own thread, taking each StatusPacket from the front of
 * manager.dataPacketQueue and passing it to cacheSectors, then waiting on the queue's monitor for
 * more.
 */
package com.peldenex.wifi.api;

import unnamed.StatusPacket;

class WiFiSDManager$DataPacketThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$DataPacketThread(WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (; ; ) {
            synchronized (manager.dataPacketQueue) {
                while (manager.dataPacketQueue.size() > 0) {
                    StatusPacket p = (StatusPacket) manager.dataPacketQueue.get(0);
                    manager.dataPacketQueue.remove(0);
                    manager.cacheSectors(p);
                }
                try {
                    // wait gives up the queue's monitor until some thread notifies on it; an
                    // interrupt is only printed, and the loop drains the queue again.
                    manager.dataPacketQueue.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
