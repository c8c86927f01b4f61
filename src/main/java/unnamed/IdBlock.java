package unnamed;

public class IdBlock implements Frame
{
	private byte[] data;

	public IdBlock(int value)
	{
		this.data = new byte[52];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 48);
		// Only the low 8 bits of value are stored, in byte 8.
		this.data[8] = (byte)value;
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
