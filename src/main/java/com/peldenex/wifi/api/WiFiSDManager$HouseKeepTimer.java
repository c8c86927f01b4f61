/*
 * Runs on each timer tick to keep the link to the card alive. The UDP receiver on port 28001 is
 * opened lazily, and its socket, with broadcast enabled, becomes the send socket. Without a device
 * only discovery is sent. With one, the directory, load, thumbnail and file-info queues are
 * processed in that order, then SD data is refreshed, polling checked and the heartbeat started
 * when enabled.
 */
package com.peldenex.wifi.api;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.TimerTask;

import unnamed.EmptyBlock;

class WiFiSDManager$HouseKeepTimer
  extends TimerTask
{
  final WiFiSDManager manager;
  
  WiFiSDManager$HouseKeepTimer(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    // When opening fails, receiver stays null and the next tick tries again.
    if (this.manager.receiver == null) {
      try
      {
        InetAddress address = this.manager.getLocalInetAddress();
        this.manager.receiver = new UDPReceiver(28001, address);
        this.manager.receiver.addEntryListener(WiFiSDManager.instance);
        this.manager.sendSocket = this.manager.receiver.getSocket();
        this.manager.sendSocket.setBroadcast(true);
      }
      catch (SocketException e)
      {
        e.printStackTrace();
      }
    }
    if (this.manager.receiver != null) {
      // Returning here means the wifi-info request below runs only with a device or with no
      // receiver.
      if (this.manager.device == null)
      {
        // tickCount counts ticks (the manager counts those with a device); without one, discovery
        // is sent on every tenth, e.g. at counts 9, 19 and 29.
        if (++WiFiSDManager.tickCount % 10L == 9L) {
          this.manager.sendDiscovery();
        }
        return;
      }
      this.manager.processDirectoryQueue();
      this.manager.processLoadQueue();
      this.manager.processThumbnailQueue();
      this.manager.processFileInfoQueue();
      
      this.manager.refreshSdData();
      
      this.manager.checkWsdPolling();
      if (this.manager.heartbeatEnabled) {
        this.manager.startHeartbeat();
      }
      // While fileBusy holds, each tick adds one to ticksSincePacket; on reaching sectorBatchSize
      // the transfer flags are cleared and the counter restarts.
      if ((WiFiSDManager.fileBusy.get()) && 
        (WiFiSDManager.ticksSincePacket.incrementAndGet() >= WiFiSDManager.sectorBatchSize))
      {
        WiFiSDManager.dataReady.set(false);
        WiFiSDManager.fileBusy.set(false);
        WiFiSDManager.ticksSincePacket.set(0);
      }
    }
    // On every fiftieth tickCount value wifi info is requested again, and a helper thread reports
    // if none arrives.
    if ((WiFiSDManager.tickCount % 50L == 49L) && 
      (!this.manager.wifiInfoRequested))
    {
      this.manager.wifiInfoReady = false;
      EmptyBlock eBlock = new EmptyBlock();
      this.manager.sendEmptyBlock(eBlock);
      new WiFiSDManager$HouseKeepTimer$WifiInfoWaitThread(this).start();
    }
  }
}
