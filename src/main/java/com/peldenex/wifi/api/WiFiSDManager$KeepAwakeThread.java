/*
 * Every 500 ms sends a 4-byte zeroed UDP datagram to port 27998 of the current deviceAddress
 * through keepAwakeSocket. The loop has no exit: interrupts and send errors are printed and
 * sending continues.
 */
package com.peldenex.wifi.api;

import java.io.IOException;
import java.net.DatagramPacket;

class WiFiSDManager$KeepAwakeThread
  extends Thread
{
  final WiFiSDManager manager;
  
  WiFiSDManager$KeepAwakeThread(WiFiSDManager manager)
  {
    super();
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    for (;;)
    {
      try
      {
        Thread.sleep(500L);
        byte[] data = new byte[4];
        DatagramPacket packet = 
          new DatagramPacket(data, data.length, this.manager.deviceAddress, 27998);
        
        this.manager.keepAwakeSocket.send(packet);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
}
