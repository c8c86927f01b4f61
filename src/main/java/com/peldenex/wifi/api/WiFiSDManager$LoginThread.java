/*
 * Builds a LoginPacket from the username and password given at construction and hands it to the
 * manager to send on this separate thread; nothing is reported back.
 */
package com.peldenex.wifi.api;

import unnamed.LoginPacket;

class WiFiSDManager$LoginThread
  extends Thread
{
  final String username;
  final String password;
  final WiFiSDManager manager;
  
  WiFiSDManager$LoginThread(WiFiSDManager manager, String username, String password)
  {
    super();
    this.manager = manager;
    this.username = username;
    this.password = password;
  }
  
  @Override
  public void run()
  {
    LoginPacket loginPacket = new LoginPacket(this.username, this.password);
    this.manager.sendLoginPacket(loginPacket);
  }
}
