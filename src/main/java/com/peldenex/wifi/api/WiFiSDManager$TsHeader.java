/*
 * Decodes the 4-byte MPEG transport stream packet header at the start of data into its fields;
 * data needs at least 4 bytes.
 */
package com.peldenex.wifi.api;

class WiFiSDManager$TsHeader
{
	int syncByte;
	boolean transportErrorIndicator;
	boolean payloadUnitStartIndicator;
	boolean transportPriority;
	int pid;
	int transportScramblingControl;
	int adaptationFieldControl;
	int continuityCounter;
	
	public WiFiSDManager$TsHeader(byte[] data)
	{
		this.transportErrorIndicator = false;
		this.payloadUnitStartIndicator = false;
		this.transportPriority = false;
		
		this.syncByte = (data[0] & 0xFF);
		if ((data[1] & 0x80) == 128) {
			this.transportErrorIndicator = true;
		}
		if ((data[1] & 0x20) == 32) {
			this.transportPriority = true;
		}
		if ((data[1] & 0x40) == 64) {
			this.payloadUnitStartIndicator = true;
		}
		// The PID is 13 bits: the low 5 bits of byte 1, then byte 2. For example, bytes 0x41 and
		// 0x00 give 256. Here ^ acts as OR because the bits do not overlap.
		this.pid = (data[1] & 0xFF & 0x1F);
		this.pid <<= 8;
		this.pid ^= data[2] & 0xFF;
		
		int temp = data[3] & 0xFF;
		this.transportScramblingControl = (temp >> 6);
		this.adaptationFieldControl = (temp >> 4 & 0x3);
		this.continuityCounter = (data[3] & 0xF);
	}
}
