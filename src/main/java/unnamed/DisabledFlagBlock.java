/*
 * Wraps a received frame and its valid length. It records the frame as writable when the
 * big-endian short at byte 12 is zero.
 */
package unnamed;

public class DisabledFlagBlock implements Frame
{
	private byte[] data;
	private int size;
	private boolean writable;

	public DisabledFlagBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;

		try
		{
			// Data under 14 bytes long, or null, makes the read throw. The trace is printed and
			// writable stays false.
			this.writable = (ByteUtils.readShort(this.data, 12) == 0);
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
}
