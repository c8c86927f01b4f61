/*
 * Builds a reusable 52-byte request frame with command 4. The LBA sits big-endian in bytes 8 to
 * 11, the block count in bytes 12 to 13 and a rolling counter in bytes 48 to 51. Call setMaxLba
 * before setLba or setCount, since maxLba starts at 0 and bounds both.
 */
package unnamed;

public class LbaCommandBlock implements Frame
{
	private int counter;
	private byte[] data;
	private long lba;
	private long maxLba;
	private int count;
	private boolean verbose;

	public LbaCommandBlock(boolean verbose)
	{
		// Defaults of counter 1, LBA 0 and count 1 are written into the frame just after the
		// header.
		this.counter = 1;
		this.lba = 0L;
		this.maxLba = 0L;
		this.count = 1;

		this.verbose = verbose;
		this.data = new byte[52];
		FrameUtil.initHeader(this);
		FrameUtil.setCommand(this, 4);
		writeLba();
		writeCount();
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

	public void setLba(long lba)
	{
		// An LBA beyond maxLba is printed and ignored, so the frame keeps the previous LBA.
		if(lba > this.maxLba)
		{
			System.out.println("Sam: lba="+lba);
			return;
		}
		this.lba = lba;
		writeLba();
	}

	public void setMaxLba(long maxLba)
	{
		this.maxLba = maxLba;
	}

	public void writeLba()
	{
		ByteUtils.writeIntBE(this.lba, this.data, 8);
	}

	public void setCount(int count)
	{
		// clamp so the request does not run past the last block
		if(this.lba + count > this.maxLba)
		{
			// Example: lba 100, maxLba 103 and count 8 give 4, covering blocks 100 to 103
			// inclusive.
			count = (int) (this.maxLba - this.lba + 1L);
		}

		this.count = count;
		writeCount();
	}

	public void writeCount()
	{
		ByteUtils.writeShortBE(this.count, this.data, 12);
	}

	public int getCount()
	{
		return this.count;
	}

	/**
	 * Wraps from 65535 back to 0, and the new value goes into the frame at once.
	 */
	public void incrementCounter()
	{
		this.counter += 1;
		this.counter %= 65536;
		writeCounter();
	}

	public int getCounter()
	{
		return this.counter;
	}

	private void writeCounter()
	{
		// Written as 4 bytes, but the counter never exceeds 65535, so bytes 48 to 49 stay zero.
		ByteUtils.writeIntBE((long)this.counter, this.data, 48);
	}

	@Override
	public synchronized void setDirty(boolean dirty)
	{
	}
}
