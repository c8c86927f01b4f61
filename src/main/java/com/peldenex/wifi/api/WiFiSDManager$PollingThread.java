/*
 * Runs one discovery round and reports the result through pollingHandler. Message 1 means a reply
 * came. Message 0 means no reply came and pollCount is below 5. From a pollCount of 5 on,
 * listeners are told instead. signalReceived is cleared under mainLock before discovery is sent,
 * so only a reply flagged after that point counts.
 */
package com.peldenex.wifi.api;

import android.os.Message;

import java.util.concurrent.TimeUnit;

import unnamed.DeviceListener;

/**
 * One polling round: holding mainLock, sends discovery and waits up to 2 seconds for
 * signalReceived; pollingBusy stays true until the round ends.
 */
class WiFiSDManager$PollingThread
        extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$PollingThread(WiFiSDManager manager, String name) {
        super(name);
        this.manager = manager;
    }

    @Override
    public void run() {
        boolean noMorePacket = false;
        WiFiSDManager.mainLock.lock();
        manager.signalReceived = false;
        manager.pollingBusy.set(true);
        manager.sendDiscovery();
        try {
            // await returns after 2 seconds or when signalled, and releases mainLock while it
            // waits so another thread can take the lock. If it wakes with signalReceived still
            // false, the round counts as having no reply.
            WiFiSDManager.receivedCond.await(2L, TimeUnit.SECONDS);
            if (!manager.signalReceived) {
                noMorePacket = true;
                // pollCount is only read here; at 5 or more, listeners get
                // onNoReceivePacket(false) and no retry message is sent.
                if (manager.pollCount >= 5) {
                    for (DeviceListener listener : manager.deviceListeners) {
                        listener.onNoReceivePacket(false);
                    }
                } else {
                    Message message = manager.pollingHandler.obtainMessage(0);
                    manager.pollingHandler.sendMessage(message);
                }
            } else {
                Message message = manager.pollingHandler.obtainMessage(1);
                manager.pollingHandler.sendMessage(message);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        WiFiSDManager.mainLock.unlock();

        // After a reply, the thread waits up to 2 more seconds under mainLock, and pollingBusy
        // stays true through that wait.
        if (noMorePacket == false) {
            WiFiSDManager.mainLock.lock();
            try {
                WiFiSDManager.receivedCond.await(2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            WiFiSDManager.mainLock.unlock();
        }

        manager.pollingBusy.set(false);
    }
}
