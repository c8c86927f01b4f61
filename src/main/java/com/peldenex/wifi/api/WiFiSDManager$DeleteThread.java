/*
 * Removes one file entry from its parent directory once the device acknowledges a write, and
 * reports through onDeleteFileResult: 0 without acknowledgement, 1 after removal and flush, 2 on
 * IOException.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;

import unnamed.DeviceListener;

class WiFiSDManager$DeleteThread
  extends Thread
{
  final FsDirectoryEntry entry;
  final WiFiSDManager manager;
  
  WiFiSDManager$DeleteThread(WiFiSDManager manager, FsDirectoryEntry entry)
  {
    super();
    this.manager = manager;
    this.entry = entry;
  }
  
  @Override
  public void run()
  {
    if (!WiFiSDManager.waitWriteAck())
    {
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onDeleteFileResult(0, 0, 0);
      }
      return;
    }
    // A non-file entry, such as a directory, gets no callback and no write-done message.
    if (this.entry.isFile())
    {
      FsDirectory parent = this.entry.getParent();
      try
      {
        parent.remove(this.entry.getName());
        this.manager.device.fileSystem.flush();
        // The device is told the write is done only after the file system has been flushed.
        WiFiSDManager.sendWriteDone();
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onDeleteFileResult(1, 0, 0);
        }
      }
      catch (IOException e)
      {
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onDeleteFileResult(2, 0, 0);
        }
        e.printStackTrace();
      }
    }
  }
}
