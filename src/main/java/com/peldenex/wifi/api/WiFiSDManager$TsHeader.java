package com.peldenex.wifi.api;

/**
 * Parses a 4-byte transport stream packet header; data must hold at least four bytes.
 */
class WiFiSDManager$TsHeader
{
	int syncByte;
	boolean transprotErrorIndicator;
	boolean payloadUnitStartIndicator;
	boolean transpoerPriority;
	int pid;
	int transportScreamblingControl;
	int adaptionFielsControl;
	int continuityCounter;
	
	public WiFiSDManager$TsHeader(byte[] data)
	{
		this.transprotErrorIndicator = false;
		this.payloadUnitStartIndicator = false;
		this.transpoerPriority = false;
		
		this.syncByte = (data[0] & 0xFF);
		if ((data[1] & 0x80) == 128) {
			this.transprotErrorIndicator = true;
		}
		if ((data[1] & 0x20) == 32) {
			this.transpoerPriority = true;
		}
		if ((data[1] & 0x40) == 64) {
			this.payloadUnitStartIndicator = true;
		}
		this.pid = (data[1] & 0xFF & 0x1F);
		this.pid <<= 8;
		this.pid ^= data[2] & 0xFF;
		
		// In byte 3, bits 7-6 hold scrambling control, bits 5-4 adaptation field control and bits
		// 3-0 the continuity counter.
		int temp = data[3] & 0xFF;
		this.transportScreamblingControl = (temp >> 6);
		this.adaptionFielsControl = (temp >> 4 & 0x3);
		this.continuityCounter = (data[3] & 0xF);
	}
}
