/*
 * Opens the device's file system and publishes it, off the caller's thread. A null result drops
 * the device and sends error 101. Any exception from opening, markReady or onFileSystemConstructed
 * sends error 101 with its message. A single listener failing on the root is only printed.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import unnamed.DeviceListener;
import unnamed.FileSystemOpener;

/**
 * Opens the file system and marks the device ready before state 5 is set. Listeners get the
 * root, then the sector cache is cleared, then onFileSystemConstructed.
 */
class WiFiSDManager$OpenThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$OpenThread(WiFiSDManager manager)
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
        // Clearing device makes the connect and reconnect waits see no device until one is set
        // again.
        this.manager.device = null;
        Log.v("shun", "manager filesystem error 6");
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onDeviceError(101, "unformated SD card");
        }
      }
      else
      {
        this.manager.device.markReady();
        
        // State 5 is set before any listener is called, so listeners already observe it.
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
        WiFiSDManager.sectorCache.clear();
        for (DeviceListener l1 : this.manager.deviceListeners) {
          l1.onFileSystemConstructed();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.v("shun", "manager filesystem error 7");
      
      for (DeviceListener l2 : this.manager.deviceListeners) {
        l2.onDeviceError(101, e.getLocalizedMessage());
      }
    }
  }
}
