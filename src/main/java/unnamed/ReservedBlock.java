/*
 * Builds a fixed 48-byte outgoing frame with a FrameUtil header and command code 24, and no other
 * content.
 */
package unnamed;

public class ReservedBlock implements Frame
{
	private byte[] data;

	public ReservedBlock()
	{
		this.data = new byte[48];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 24);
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
	public void setDirty(boolean dirty)
	{
	}
}
