/*
 * Builds a fixed 48-byte outgoing frame with a FrameUtil header and command 22, and no other
 * content.
 */
package unnamed;

public class SpareBlock implements Frame
{
	private byte[] data;

	public SpareBlock()
	{
		data = new byte[48];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 22);
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public int getLength()
	{
		return data.length;
	}

	@Override
	public void setDirty(boolean dirty)
	{
	}
}
