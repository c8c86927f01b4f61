/*
 * Follows the same wait as the connect path. Device polling is started, then this thread checks
 * every 100 ms for a device with an open file system, and sends error 102 to all listeners if none
 * appears.
 */
package com.peldenex.wifi.api;

import unnamed.DeviceListener;
import unnamed.WiFiSDDevice;

class WiFiSDManager$ReconnectThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$ReconnectThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    this.manager.startDevicePolling();
    // With the pre-decrement, at most 1199 sleeps happen, roughly 120 seconds.
    int timeoutCount = 1200;
    // device is read once per test, as another thread may clear it in between
    WiFiSDDevice device;
    while ((((device = this.manager.device) == null) || (device.fileSystem == null)) && (--timeoutCount > 0))
    {
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if (((device = this.manager.device) == null) || (device.fileSystem == null)) {
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onDeviceError(102, "unformated SD card");
      }
    }
  }
}
