/*
 * Opens the device's file system again off the caller's thread, marks the device ready, sets state
 * 5 and hands each listener the root. Unlike the open path, it does not clear the sector cache or
 * call onFileSystemConstructed. A null result drops the device with error 101. An exception is
 * logged with its text and sent as error 101.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import unnamed.DeviceListener;
import unnamed.FileSystemOpener;

class WiFiSDManager$ReopenThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$ReopenThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    try
    {
      this.manager.device.fileSystem = FileSystemOpener.open(this.manager.device, false, true);
      if (this.manager.device.fileSystem == null)
      {
        this.manager.device = null;
        Log.v("shun", "manager filesystem error 1");
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onDeviceError(101, "unformated SD card");
        }
      }
      else
      {
        // markReady runs before state 5 is set, so listeners see both.
        this.manager.device.markReady();
        
        this.manager.state = 5;
        for (DeviceListener listener : this.manager.deviceListeners) {
          try
          {
            listener.onRootDirectoryReady(this.manager.device.fileSystem.getRoot());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.v("shun", "manager filesystem error 2 : " + e);
      for (DeviceListener l : this.manager.deviceListeners) {
        l.onDeviceError(101, e.getLocalizedMessage());
      }
    }
  }
}
