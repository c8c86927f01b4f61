/*
 * Decodes a received frame once, in the constructor, into four unsigned big-endian shorts: bytes
 * per sector at 8, heads at 10, cylinders at 12 and sectors per track at 14.
 */
package unnamed;

public class TrackBlock implements Frame
{
	private byte[] data;
	private int size;
	private int heads;
	private int cylinders;
	private int sectorsPerTrack;
	private int bytesPerSector;

	public TrackBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;

		// Reads stop at the first failure, leaving later fields 0. Bytes per sector is read last,
		// so a 14 or 15-byte frame keeps heads and cylinders but leaves sectors per track and
		// bytes per sector at 0.
		try
		{
			this.heads = ByteUtils.readShort(this.data, 10);
			this.cylinders = ByteUtils.readShort(this.data, 12);
			this.sectorsPerTrack = ByteUtils.readShort(this.data, 14);
			this.bytesPerSector = ByteUtils.readShort(this.data, 8);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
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

	public int getCylinders()
	{
		return this.cylinders;
	}

	public int getSectorsPerTrack()
	{
		return this.sectorsPerTrack;
	}

	public int getBytesPerSector()
	{
		return this.bytesPerSector;
	}
}
