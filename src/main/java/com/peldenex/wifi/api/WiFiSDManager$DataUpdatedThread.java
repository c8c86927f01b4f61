/*
 * The device's file system is rebuilt and published on this thread, off the caller's. A listener
 * failing in onRootDirectoryReady is only printed. An exception from constructFileSystem or
 * onFileSystemConstructed stops the run and sends error 101 with its message to every listener.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import unnamed.DeviceListener;

/**
 * Rebuilds the file system, passing supportGetFsi, then gives each listener the new root.
 */
class WiFiSDManager$DataUpdatedThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$DataUpdatedThread(WiFiSDManager manager)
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
          listener.onRootDirectoryReady(this.manager.device.fileSystem.getRoot());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // Dropped only after the listeners hold the new root, so sectors cached before the rebuild
      // are no longer served.
      WiFiSDManager.sectorCache.clear();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFileSystemConstructed();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.v("shun", "manager filesystem error 4");
      for (DeviceListener l : this.manager.deviceListeners) {
        l.onDeviceError(101, e.getLocalizedMessage());
      }
    }
  }
}
