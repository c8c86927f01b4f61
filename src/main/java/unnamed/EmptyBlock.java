/*
 * Builds a fixed 48-byte outgoing frame with a FrameUtil header and command code 11, and no other
 * content.
 */
package unnamed;

public class EmptyBlock implements Frame
{
	private byte[] data;

	public EmptyBlock()
	{
		this.data = new byte[48];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 11);
	}

	@Override
	public byte[] getData()
	{
		return this.data;
	}

	@Override
	public int getLength()
	{
		return this.data.length;
	}

	@Override
	public synchronized void setDirty(boolean dirty)
	{
	}
}
