/*
 * Sends, on its own thread, a fresh TimestampBlock whose only setting is the partition offset
 * passed at construction; nothing is reported to listeners.
 */
package com.peldenex.wifi.api;

import unnamed.TimestampBlock;

class WiFiSDManager$FreeClusterThread
  extends Thread
{
  final int offset;
  final WiFiSDManager manager;
  
  WiFiSDManager$FreeClusterThread(WiFiSDManager manager, int offset)
  {
    super();
    this.manager = manager;
    this.offset = offset;
  }
  
  @Override
  public void run()
  {
    TimestampBlock tsBlock = new TimestampBlock();
    tsBlock.setPartitionOffset(this.offset);
    this.manager.sendTimestampBlock(tsBlock);
  }
}
