/*
 * Builds a 52-byte frame with command 32, carrying a partition offset in bytes 8 to 11 and a
 * 16-bit counter in bytes 12 to 13, both big-endian. setPartitionOffset stores the value and
 * rewrites the frame bytes at once.
 */
package unnamed;

public class TimestampBlock implements Frame
{
	private byte[] data;
	private long partitionOffset;
	private int counter;

	public TimestampBlock()
	{
		this.partitionOffset = 0L;
		// The counter has no setter, so bytes 12 to 13 stay zero.
		this.counter = 0;

		this.data = new byte[52];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 32);
		writePartitionOffset();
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

	public void setPartitionOffset(long partitionOffset)
	{
		this.partitionOffset = partitionOffset;
		writePartitionOffset();
	}

	public void writePartitionOffset()
	{
		// Only the low 32 bits of the partition offset are written, into bytes 8 to 11.
		ByteUtils.writeIntBE(this.partitionOffset, this.data, 8);
	}

	/**
	 * Only the low 16 bits of the counter are written.
	 */
	public void writeCounter()
	{
		ByteUtils.writeShortBE(this.counter, this.data, 12);
	}
}
