package unnamed;

public class ExtendedBlock implements Frame
{
	private byte[] data;

	public ExtendedBlock()
	{
		this.data = null;

		// The frame is 512 bytes, leaving 464 bytes after the 48-byte header.
		this.data = new byte[512];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 10);
	}

	@Override
	public byte[] getData()
	{
		return this.data;
	}

	public void copyInfo(WifiInfo info)
	{
		// This copies the whole backing array of info. If that array is longer than 464 bytes, the
		// copy throws IndexOutOfBoundsException.
		System.arraycopy(info.getData(), 0, this.data, 48, info.getData().length);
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
