/*
 * Mutable record of scan state for one transport stream file: found-flags, PIDs, first and last
 * PTS values, bytes gathered in out, and a bitmap. Only a few fields have setters; the rest are
 * package-private fields.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

class WiFiSDManager$TsFileInfo
{
  int time;
  Bitmap bmp;
  boolean findPat;
  boolean findPmt;
  boolean findFirstVideoPacket;
  int firstVideoPacketOffset;
  boolean findLastVideoPacket;
  boolean findDone;
  int pmtId;
  int videoId;
  long firstPTS;
  long lastPTS;
  byte[] firstVideo;
  ByteArrayOutputStream out;
  int prevOffset;
  int prevCounter;
  boolean getVideoRawData;
  int firstVideoSize;
  boolean notTsFile;
  
  public WiFiSDManager$TsFileInfo(boolean findDone)
  {
    this.findPat = false;
    this.findPmt = false;
    this.findFirstVideoPacket = false;
    this.findLastVideoPacket = false;
    // 8192 is one past the largest 13-bit PID, 8191, so it marks a PID not yet found.
    this.pmtId = 8192;
    this.videoId = 8192;
    this.firstPTS = 0L;
    this.lastPTS = 0L;
    this.getVideoRawData = false;
    this.firstVideoSize = 0;
    this.notTsFile = false;
    this.findDone = findDone;
    this.prevOffset = 0;
    // out starts empty for each instance; time, prevCounter and the other unset fields stay 0,
    // false or null.
    this.out = new ByteArrayOutputStream();
  }
  
  public void setTime(int time)
  {
    this.time = time;
  }
  
  public void setBitMap(Bitmap bmp)
  {
    this.bmp = bmp;
  }
  
  public void setFindPat(boolean findPat)
  {
    this.findPat = findPat;
  }
  
  public void setFindPmt(boolean findPmt)
  {
    this.findPmt = findPmt;
  }
  
  public void setPmtId(int pmtId)
  {
    this.pmtId = pmtId;
  }
  
  public void setVideoId(int videoId)
  {
    this.videoId = videoId;
  }
  
  public void setFindDone(boolean findDone)
  {
    this.findDone = findDone;
  }
}
