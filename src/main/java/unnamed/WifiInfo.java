/*
 * Parses a 464-byte settings record that starts at a given offset in a frame. parse lets the
 * constructor check the length, then parseFields reads length bytes near the head of the record.
 * It uses them to cut strings at fixed offsets: up to three extra networks, a primary network, a
 * second SSID and password, and host and domain names. It also reads an address and two mode
 * bytes.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

public class WifiInfo
{
	private byte[] data;
	private int offset;
	private int version;
	private WifiNetwork primary;
	/**
	 * Raw list of the WifiNetwork entries parsed into the three extra slots.
	 */
	private ArrayList networks;
	private String ipAddress;
	private String ssid;
	private String password;
	private int authMode;
	private int cipherMode;
	private String hostName;
	private String domainName;

	/**
	 * The constructor's length check runs before parseFields reads any byte.
	 */
	public static WifiInfo parse(byte[] data, int offset) throws IOException
	{
		WifiInfo result = new WifiInfo(data, offset);
		result.parseFields();

		return result;
	}

	private WifiInfo(byte[] data, int offset)
			throws IOException
	{
		this.networks = new ArrayList();

		// Defaults that parseFields overwrites at its end.
		this.authMode = 6;
		this.cipherMode = 5;

		// Example: offset 14 needs an array of at least 478 bytes.
		if(offset + 464 > data.length)
		{
			throw new IOException("the data is too short to interpret WiFi Info");
		}

		this.data = data;
		this.offset = offset;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public int getOffset()
	{
		return this.offset;
	}

	private String readString(int start, int length) throws IOException
	{
		int begin = start + this.offset;
		// start is relative to the record, and begin is the absolute index. Lengths come from
		// signed bytes, so a stored length of 128 or more is negative and rejected. The bound is
		// the whole array, not the 464-byte record. Text is decoded with the platform default
		// charset.
		if(length < 0 || begin + length > this.data.length)
		{
			throw new IOException("invalid string length " + length + " at offset " + begin);
		}
		return new String(this.data, begin, length);
	}

	private void parseFields() throws IOException
	{
		this.version = this.data[(0 + this.offset)];

		byte netNameLen = this.data[(1 + this.offset)];
		// Capped at 3 because there are only three offset slots; a negative count yields no
		// networks.
		if(netNameLen > 3) netNameLen = 3;

		int[] ssidOffsets = {160, 256, 352};
		int[] passOffsets = {192, 288, 384};

		// Network i takes its SSID length from byte 3+i and its text from 160+96i, and its
		// password length from byte 7+i and its text from 192+96i.
		for(int i = 0; i < netNameLen; i++)
		{
			byte ssidLen = this.data[(3 + i + this.offset)];
			String ssid = readString(ssidOffsets[i], ssidLen);

			byte passLen = this.data[(7 + i + this.offset)];
			String pass = readString(passOffsets[i], passLen);

			WifiNetwork network = new WifiNetwork(this, ssid, pass);
			this.networks.add(network);
		}

		byte ssidLen = this.data[(2 + this.offset)];
		String ssid = readString(64, ssidLen);

		byte passLen = this.data[(6 + this.offset)];
		String pass = readString(96, passLen);

		this.primary = new WifiNetwork(this, ssid, pass);

		// Bytes 10 to 13 of the record become a dotted decimal string.
		this.ipAddress = String.valueOf(this.data[(10 + this.offset)] & 0xFF);
		this.ipAddress = (this.ipAddress + "." + String.valueOf(this.data[(10 + this.offset + 1)] & 0xFF));
		this.ipAddress = (this.ipAddress + "." + String.valueOf(this.data[(10 + this.offset + 2)] & 0xFF));
		this.ipAddress = (this.ipAddress + "." + String.valueOf(this.data[(10 + this.offset + 3)] & 0xFF));

		byte ssid2Len = this.data[(14 + this.offset)];
		this.ssid = readString(32, ssid2Len);

		byte pass2Len = this.data[(15 + this.offset)];
		this.password = readString(48, pass2Len);

		byte hostLen = this.data[(23 + this.offset)];
		this.hostName = readString(448, hostLen);

		byte domainLen = this.data[(24 + this.offset)];
		this.domainName = readString(456, domainLen);

		this.authMode = this.data[(16 + this.offset)];
		this.cipherMode = this.data[(17 + this.offset)];
	}
}
