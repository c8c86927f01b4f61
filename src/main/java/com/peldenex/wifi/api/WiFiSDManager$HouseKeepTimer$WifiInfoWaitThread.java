/*
 * Polls wifiInfoReady through the enclosing timer's manager and changes no state itself.
 */
package com.peldenex.wifi.api;

import unnamed.DeviceListener;

/**
 * Waits about 5 s, in 100 ms steps, for wifiInfoReady, and reports error 100 if it never turns
 * true.
 */
class WiFiSDManager$HouseKeepTimer$WifiInfoWaitThread
  extends Thread
{
  final WiFiSDManager$HouseKeepTimer timer;
  
  WiFiSDManager$HouseKeepTimer$WifiInfoWaitThread(WiFiSDManager$HouseKeepTimer timer)
  {
    super();
    this.timer = timer;
  }
  
  @Override
  public void run()
  {
    // The pre-decrement gives 49 sleeps, about 4.9 s: the count goes 49 down to 1, then 0 ends the
    // loop.
    int retryCount = 50;
    while (!this.timer.manager.wifiInfoReady && --retryCount > 0)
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
    // The flag is read again, so readiness reached during the last sleep still counts.
    if (!this.timer.manager.wifiInfoReady) {
      for (DeviceListener listener : this.timer.manager.deviceListeners) {
        listener.onDeviceError(100, "error on reading SD data");
      }
    }
  }
}
