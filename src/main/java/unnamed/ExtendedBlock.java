package unnamed;

public class ExtendedBlock implements Frame
{
	private byte[] data;

	public ExtendedBlock()
	{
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
		// Copies the 464-byte record from where it starts in the received frame.
		System.arraycopy(info.getData(), info.getOffset(), this.data, 48, 464);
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
