/*
 * Starts device polling, then blocks this thread until the manager holds a device whose file
 * system is open; if that never happens before the countdown runs out, every listener gets error
 * 102.
 */
package com.peldenex.wifi.api;

import unnamed.DeviceListener;
import unnamed.WiFiSDDevice;

class WiFiSDManager$ConnectThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$ConnectThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    this.manager.startDevicePolling();
    // With the pre-decrement there are at most 1199 sleeps of 100 ms, about two minutes.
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
