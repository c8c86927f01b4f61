/*
 * Parses a program association table section, with data starting at its table id byte. It keeps
 * the network PID from program 0 and the program map PID from the other entries.
 */
package com.peldenex.wifi.api;

class WiFiSDManager$TsPAT
{
  int tableId;
  boolean sectionSyntaxIndicator = false;
  boolean zero = false;
  int sectionLength;
  int transportStreamId;
  int versionNum;
  boolean currentNextIndicator = false;
  int sectionNum;
  int lastSectionNum;
  int programNum;
  int netWorkPid = 8192;
  int programMapPid = 8192;
  
  public WiFiSDManager$TsPAT(byte[] data)
  {
    this.tableId = (data[0] & 0xFF);
    int temp = data[1] & 0xFF;
    if ((temp & 0x80) == 128) {
      this.sectionSyntaxIndicator = true;
    }
    if ((data[1] & 0x40) == 64) {
      this.zero = true;
    }
    // section_length is 12 bits: the low 4 bits of byte 1 and all of byte 2.
    this.sectionLength = (temp & 0xF);
    this.sectionLength <<= 8;
    this.sectionLength ^= data[2] & 0xFF;
    
    this.transportStreamId = (data[3] & 0xFF);
    this.transportStreamId <<= 8;
    this.transportStreamId ^= data[4] & 0xFF;
    
    temp = data[5] & 0xFF;
    this.versionNum = (temp >> 1 & 0x1F);
    if ((temp & 0x1) == 1) {
      this.currentNextIndicator = true;
    }
    this.sectionNum = (data[6] & 0xFF);
    this.lastSectionNum = (data[7] & 0xFF);
    // The 3 header bytes up to the length count as well, and the trailing 4-byte CRC is skipped.
    // For example, sectionLength 13 gives endLen 12, which is one 4-byte entry at offset 8.
    int endLen = this.sectionLength + 3 - 4;
    for (int i = 8; i < endLen; i += 4)
    {
      // Each entry overwrites the last, so with several programs the map PID of the last non-zero
      // program remains.
      this.programNum = (data[i] & 0xFF);
      this.programNum <<= 8;
      this.programNum ^= data[(i + 1)] & 0xFF;
      if (this.programNum == 0)
      {
        this.netWorkPid = (data[(i + 2)] & 0xFF & 0x1F);
        this.netWorkPid <<= 8;
        this.netWorkPid ^= data[(i + 3)] & 0xFF;
      }
      else
      {
        this.programMapPid = (data[(i + 2)] & 0xFF & 0x1F);
        this.programMapPid <<= 8;
        this.programMapPid ^= data[(i + 3)] & 0xFF;
      }
    }
  }
}
