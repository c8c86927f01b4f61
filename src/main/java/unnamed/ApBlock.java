package unnamed;

public class ApBlock implements Frame
{
	private byte[] data;

	public ApBlock(boolean connectToMyAp, int apNumber)
	{
		this.data = new byte[48];

		// When connectToMyAp is false, bytes 8 to 10 stay zero.
		if(connectToMyAp)
		{
			// ASCII "AP" followed by the number
			this.data[8] = 65;
			this.data[9] = 80;
			// Only the low 8 bits of apNumber are kept.
			this.data[10] = (byte)apNumber;
		}

		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 15);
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
