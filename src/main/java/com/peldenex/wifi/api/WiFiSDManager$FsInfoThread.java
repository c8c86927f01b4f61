package com.peldenex.wifi.api;

import unnamed.FsInfoBlock;

/**
 * Hands the first queued block to logoPacket and wakes any waiter on logoLock, then waits on the
 * queue until a producer notifies.
 */
class WiFiSDManager$FsInfoThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$FsInfoThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    boolean exit = false;
    while (!exit)
    {
      synchronized (this.manager.wifiInfoQueue)
      {
        // Only the first queued block is taken while none is pending; the rest are discarded.
        while (this.manager.wifiInfoQueue.size() > 0)
        {
          if (WiFiSDManager.logoPacket == null)
          {
            WiFiSDManager.logoPacket = (FsInfoBlock)this.manager.wifiInfoQueue.get(0);
            synchronized (WiFiSDManager.logoLock)
            {
              WiFiSDManager.logoLock.notify();
            }
          }
          this.manager.wifiInfoQueue.remove(0);
        }
        try
        {
          // The wait releases the queue lock so producers can add blocks and notify.
          this.manager.wifiInfoQueue.wait();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
