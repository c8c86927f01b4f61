/*
 * Wraps a received frame and reads counts at fixed big-endian offsets. isValid checks the frame
 * through FrameUtil and needs a length of at least 42 before the getters are used.
 */
package unnamed;

public class FsInfoBlock implements Frame
{
	private byte[] data;
	private int size;

	public FsInfoBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;
	}

	@Override
	public byte[] getData()
	{
		return this.data;
	}

	@Override
	public int getLength()
	{
		return this.size;
	}

	@Override
	public void setDirty(boolean dirty)
	{
	}

	public boolean isValid()
	{
		if(!FrameUtil.isValidFrame(this)) return false;
		if(this.size < 42) return false;

		return true;
	}

	public int getFreeClusters()
	{
		// Bytes 8 to 11 as a signed int.
		return ByteUtils.readIntBE(this.data, 8);
	}

	public int getNextFreeCluster()
	{
		// Bytes 12 to 13 as an unsigned value from 0 to 65535.
		return ByteUtils.readShort(this.data, 12);
	}

	public int getReserved()
	{
		return ByteUtils.readShort(this.data, 14);
	}
}
