/*
 * Adjusts pollCount on the shared WiFiSDManager.instance from messages handled on this handler's
 * Looper thread: what 1 resets it to 0, what 0 adds one, and other values are ignored.
 */
package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Message;

class WiFiSDManager$wsdPollingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                WiFiSDManager.instance.pollCount = 0;
                break;
            case 0:
                WiFiSDManager.instance.pollCount++;
                break;
            default:
                break;
        }
    }
}
