/*
 * Builds a 48-byte frame with command 23 and the ack header, carrying timeNumber as a big-endian
 * 64-bit value in bytes 8 to 15.
 */
package unnamed;

public class TimeBlock implements Frame
{
	private byte[] data;

	public TimeBlock(long timeNumber)
	{
		this.data = new byte[48];

		ByteUtils.writeLongBE(timeNumber, this.data, 8);

		FrameUtil.initHeaderAck(this);
		FrameUtil.setCommand(this, 23);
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
