/*
 * Formats the card on a worker thread and reports through onFormatResult: status 1 with a byte
 * count while it runs, 0 on failure. Any running transfer is settled first, then a reconnect is
 * requested and a write acknowledgement awaited. A FormatLayout built from the capacity and
 * partition offset supplies the boot sector, fs-info sector and FAT buffer. These are written in
 * order: boot, fs-info, their copies, two FAT copies, then 32768 zero bytes.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.debug.DXTdebug;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.DeviceListener;
import unnamed.FormatLayout;

class WiFiSDManager$FormatThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$FormatThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    // Asks a running transfer to abort and waits at most 3 s for a notify on fileBusy; the pending
    // file-info queue is then dropped. A transfer still running then fails the format, which
    // leaves the card as it is.
    if (WiFiSDManager.fileBusy.get())
    {
      WiFiSDManager.abortRequested.set(true);
      synchronized (WiFiSDManager.fileBusy)
      {
        try
        {
          WiFiSDManager.fileBusy.wait(3000L);
          DXTdebug.debug_Format("waitingTsThumbnails size:" + this.manager.fileInfoQueue.size());
          this.manager.fileInfoQueue.clear();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (WiFiSDManager.fileBusy.get()) {
        WiFiSDManager.abortRequested.set(false);
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onFormatResult(0, 0, 0);
        }
        return;
      }
    }
    // Cleared on both paths, so a later transfer does not see this abort request.
    WiFiSDManager.abortRequested.set(false);
    this.manager.requestReconnect();
    // Without acknowledgement nothing has been written yet, and listeners get status 0 with zero
    // progress.
    if (!WiFiSDManager.waitWriteAck()) {
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFormatResult(0, 0, 0);
      }
      return;
    }
    DXTdebug.debug_Format("capacity :" + this.manager.device.getCapacity());
    final FormatLayout layout = new FormatLayout(this.manager.device.getCapacity(), 64, this.manager.device.getPartitionOffset());
    ByteBuffer bootSector = layout.getBootSector();
    ByteBuffer fsInfoSector = layout.getFsInfoSector();
    ByteBuffer fat = layout.getFatBuffer();
    
    int progress = 0;
    // The boot and fs-info sectors and the FAT are each written twice, plus the 32768-byte block.
    // For example, 512-byte sectors and a 1 MiB FAT give 2048 + 2097152 + 32768 = 2131968.
    int total = (bootSector.capacity() + fsInfoSector.capacity()) * 2 + fat.capacity() * 2 + 32768;
    for (DeviceListener listener : this.manager.deviceListeners) {
      listener.onFormatResult(1, progress, total);
    }
    try
    {
      // sector keeps the boot sector number, and the fs-info sector follows it directly.
      int sector = layout.getBootSectorNumber();
      // Each buffer is rewound before writing, so its second write again starts at byte 0.
      bootSector.rewind();
      WiFiSDManager.writeSectors(sector, bootSector, this.manager.device.getPartitionOffset());
      progress += bootSector.capacity();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFormatResult(1, progress, total);
      }
      fsInfoSector.rewind();
      WiFiSDManager.writeSectors(sector + 1, fsInfoSector, this.manager.device.getPartitionOffset());
      progress += fsInfoSector.capacity();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFormatResult(1, progress, total);
      }
      // backup copies, six sectors further on
      bootSector.rewind();
      WiFiSDManager.writeSectors(sector + 6, bootSector, this.manager.device.getPartitionOffset());
      progress += bootSector.capacity();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFormatResult(1, progress, total);
      }
      fsInfoSector.rewind();
      WiFiSDManager.writeSectors(sector + 1 + 6, fsInfoSector, this.manager.device.getPartitionOffset());
      progress += fsInfoSector.capacity();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFormatResult(1, progress, total);
      }
      fat.rewind();
      // The first FAT begins after the reserved sectors, counted from the boot sector.
      sector = layout.getBootSectorNumber() + layout.getReservedSectorCount();
      // The FAT goes out in chunks of 256 sectors of 512 bytes, 131072 bytes each. A 600-sector
      // FAT is sent as 256, 256 and 88 sectors, the last chunk bounded by the buffer's capacity.
      for (int i = 0; i < layout.getFatSectorCount(); i += 256) {
        // Each chunk's position equals the previous chunk's limit, so moving the position before
        // widening the limit stays within bounds.
        fat.position(i * 512);
        if (fat.capacity() > (i + 256) * 512) {
          fat.limit(fat.position() + 131072);
        } else {
          fat.limit(fat.capacity());
        }
        // Added before the write, so progress reported after an IOException includes this chunk.
        progress += fat.remaining();
        WiFiSDManager.writeSectors(sector + i, fat, this.manager.device.getPartitionOffset());
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onFormatResult(1, progress, total);
        }
      }
      fat.rewind();
      // The second FAT copy starts right after the first.
      sector += layout.getFatSectorCount();
      for (int i = 0; i < layout.getFatSectorCount(); i += 256) {
        fat.position(i * 512);
        if (fat.capacity() > (i + 256) * 512) {
          fat.limit(fat.position() + 131072);
        } else {
          fat.limit(fat.capacity());
        }
        progress += fat.remaining();
        WiFiSDManager.writeSectors(sector + i, fat, this.manager.device.getPartitionOffset());
        for (DeviceListener listener : this.manager.deviceListeners) {
          listener.onFormatResult(1, progress, total);
        }
      }
      // ByteBuffer.allocate zero-fills, so this writes 32768 zero bytes right after the second
      // FAT.
      ByteBuffer emptyDirectoryEntry = ByteBuffer.allocate(32768);
      WiFiSDManager.writeSectors(sector + layout.getFatSectorCount(), emptyDirectoryEntry, this.manager.device.getPartitionOffset());
      for (DeviceListener listener : this.manager.deviceListeners) {
        // The zero block is not added to progress; this final report sets progress to total
        // directly.
        listener.onFormatResult(1, total, total);
      }
      // Reached only when every write succeeded; an IOException skips marking the device formatted
      // and the write-done message, and tells the listeners 0 with the progress made.
      this.manager.device.onFormatted();
      this.manager.requestLogo();
      
      DXTdebug.debug_Format("format Done!!");
      WiFiSDManager.sendWriteDone();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      for (DeviceListener listener : this.manager.deviceListeners) {
        listener.onFormatResult(0, progress, total);
      }
    }
  }
}
