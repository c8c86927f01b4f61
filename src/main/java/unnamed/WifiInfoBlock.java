/*
 * Wraps a received frame and parses the WifiInfo record that starts at byte 14.
 */
package unnamed;

import java.io.IOException;

public class WifiInfoBlock implements Frame
{
	private byte[] data;
	private int size;
	private WifiInfo info;

	public WifiInfoBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;

		try
		{
			// When the frame is too short or a string length is out of range, the trace is printed
			// and getInfo returns null.
			this.info = WifiInfo.parse(this.data, 14);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public byte[] getData()
	{
		return this.data;
	}

	@Override
	public int getLength()
	{
		return this.size;
	}

	@Override
	public void setDirty(boolean dirty)
	{
	}

	public WifiInfo getInfo()
	{
		return this.info;
	}
}
