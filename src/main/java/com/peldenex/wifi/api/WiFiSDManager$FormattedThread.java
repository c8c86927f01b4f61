/*
 * Does its work once, on its own thread, through manager.device and the static supportGetFsi and
 * sectorCache it shares with the manager; the listeners are walked twice.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import unnamed.DeviceListener;

/**
 * Rebuilds the file system, gives listeners the root and clears the sector cache before
 * onFileSystemConstructed; failures are logged and reported as 101.
 */
class WiFiSDManager$FormattedThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$FormattedThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    try
    {
      this.manager.device.constructFileSystem(WiFiSDManager.supportGetFsi);
      for (DeviceListener listener : this.manager.deviceListeners) {
        try
        {
          // A listener that throws on the root is only printed, so the others are still told.
          listener.onRootDirectoryReady(this.manager.device.fileSystem.getRoot());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      WiFiSDManager.sectorCache.clear();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFileSystemConstructed();
      }
    }
    catch (Exception e)
    {
      // Failures in construction or in onFileSystemConstructed land here; the exception is not
      // printed, only this fixed log line.
      Log.v("shun", "manager filesystem error 9");
      for (DeviceListener l : this.manager.deviceListeners) {
        l.onDeviceError(101, e.getLocalizedMessage());
      }
    }
  }
}
