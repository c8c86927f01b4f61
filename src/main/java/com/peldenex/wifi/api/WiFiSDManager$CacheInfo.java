/*
 * Pairs a cached ByteBuffer with a last-used time that setLastUsedTime can refresh later;
 * getByteBuffer returns the stored buffer itself, with its position and limit untouched.
 */
package com.peldenex.wifi.api;

import java.nio.ByteBuffer;

class WiFiSDManager$CacheInfo
{
  private long lastUsedTime;
  ByteBuffer buf;
  
  public WiFiSDManager$CacheInfo(long lastUsedTime, ByteBuffer buf)
  {
    this.lastUsedTime = lastUsedTime;
    this.buf = buf;
  }
  
  public ByteBuffer getByteBuffer()
  {
    return this.buf;
  }
  
  public long getLastUsedTime()
  {
    return this.lastUsedTime;
  }
  
  public void setLastUsedTime(long lastUsedTime)
  {
    this.lastUsedTime = lastUsedTime;
  }
}
