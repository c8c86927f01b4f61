package unnamed;

/**
 * A 52-byte frame carrying command 32.
 */
public class TimestampBlock implements Frame
{
	private byte[] data;
	private long timestamp;
	private int counter;

	public TimestampBlock()
	{
		this.data = null;
		this.timestamp = 0L;
		this.counter = 0;

		this.data = new byte[52];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 32);
		writeTimestamp();
		writeCounter();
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

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
		writeTimestamp();
	}

	public void writeTimestamp()
	{
		// Only the low 32 bits of the timestamp are written, into bytes 8 to 11.
		ByteUtils.writeIntBE(this.timestamp, this.data, 8);
	}

	public void writeCounter()
	{
		// No member changes the counter, so bytes 12 and 13 are always written as zero.
		ByteUtils.writeShortBE(this.counter, this.data, 12);
	}
}
