/*
 * Wraps a received frame and takes its status from byte 14 as a signed byte.
 */
package unnamed;

public class StatusBlock implements Frame
{
	private byte[] data;
	private int size;
	private int status;

	public StatusBlock(byte[] data, int size)
	{
		// Stays -1 when byte 14 cannot be read, for example in a frame under 15 bytes. A stored
		// 0xFF also reads as -1.
		this.status = -1;
		this.data = data;
		this.size = size;

		try
		{
			this.status = this.data[14];
		}
		catch(Exception ex)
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

	public int getStatus()
	{
		return this.status;
	}
}
