/*
 * Wraps a received frame and its length without decoding anything.
 */
package unnamed;

public class UnknownBlock implements Frame
{
	private byte[] data;
	private int size;

	public UnknownBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;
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
