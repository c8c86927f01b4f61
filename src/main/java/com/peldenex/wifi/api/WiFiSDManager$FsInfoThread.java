package com.peldenex.wifi.api;

import unnamed.FsInfoBlock;

/**
 * Hands the first queued block to fsInfoAnswer and wakes any waiter on fsInfoLock, then waits on
 * the queue until a producer notifies.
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
      synchronized (this.manager.fsInfoQueue)
      {
        // Only the first queued block is taken while none is pending; the rest are discarded.
        while (this.manager.fsInfoQueue.size() > 0)
        {
          if (WiFiSDManager.fsInfoAnswer == null)
          {
            WiFiSDManager.fsInfoAnswer = (FsInfoBlock)this.manager.fsInfoQueue.get(0);
            synchronized (WiFiSDManager.fsInfoLock)
            {
              WiFiSDManager.fsInfoLock.notify();
            }
          }
          this.manager.fsInfoQueue.remove(0);
        }
        try
        {
          // The wait releases the queue lock so producers can add blocks and notify.
          this.manager.fsInfoQueue.wait();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
