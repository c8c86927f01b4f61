/*
 * When Android reports an available network, rebuilds the manager's UDP receiver on port 28001 at
 * the local address and binds its socket to that network. It then sends a new poll signal carrying
 * the old receiver's flags and device id. The callback unregisters itself after its first
 * onAvailable.
 */
package com.peldenex.wifi.api;

import android.net.ConnectivityManager;
import android.net.Network;

import com.peldenex.wifi.debug.DXTdebug;

import java.io.IOException;
import java.net.InetAddress;

class WiFiSDManager$WifiNetworkCallback
        extends ConnectivityManager.NetworkCallback {
    final ConnectivityManager connectivityManager;
    final WiFiSDManager manager;

    WiFiSDManager$WifiNetworkCallback(WiFiSDManager manager, ConnectivityManager connectivityManager) {
        this.manager = manager;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        DXTdebug.debug_Format("onAvailable  network:" + network + ", connectivityManager:" + connectivityManager);
        try {
            // The flags and device id are read before close, because the old receiver is replaced
            // below.
            int i = manager.receiver.getFlags();
            String str = manager.receiver.getDeviceId();
            manager.receiver.close();
            InetAddress address = manager.getLocalInetAddress();
            manager.receiver = new UDPReceiver(28001, address);
            manager.sendSocket = manager.receiver.getSocket();
            network.bindSocket(manager.sendSocket);
            manager.sendNewPollSignal(i, str);
            // stopped is set to true here on success and again after unregistering, so it ends
            // true even when an IOException was caught.
            manager.stopped = true;
        } catch (IOException e) {
            DXTdebug.debug_Format("onAvailable exception:" + e);
            e.printStackTrace();
        }
        connectivityManager.unregisterNetworkCallback(this);
        manager.stopped = true;
    }
}
