/*
 * Decodes a received frame once, at construction, into four unsigned big-endian shorts for the
 * getters: sequence at byte 8, width at 10, sectors written at 12 and status at 14.
 */
package unnamed;

public class GeometryBlock implements Frame
{
	private byte[] data;
	private int size;
	private int width;
	private int sectorsWritten;
	private int sequence;
	private int status;

	public GeometryBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;

		// The reads stop at the first failure, and every field after it stays 0. A 14-byte frame
		// keeps width, sector count and sequence but leaves status 0. A 12-byte frame keeps only
		// width.
		try
		{
			this.width = ByteUtils.readShort(this.data, 10);
			this.sectorsWritten = ByteUtils.readShort(this.data, 12);
			// The sequence comes from byte 8, ahead of width and the sector count.
			this.sequence = ByteUtils.readShort(this.data, 8);
			this.status = ByteUtils.readShort(this.data, 14);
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

	public int getSectorsWritten()
	{
		return this.sectorsWritten;
	}

	public int getStatus()
	{
		return this.status;
	}

	public int getSequence()
	{
		return this.sequence;
	}
}
