package unnamed;

public class GeometryBlock implements Frame
{
	private byte[] data;
	private int size;
	private int width;
	private int height;
	private int depth;
	private int flags;

	public GeometryBlock(byte[] data, int size)
	{
		this.data = null;
		this.data = data;
		this.size = size;

		try
		{
			// Each value is a big-endian unsigned 16-bit field. If the frame is too short, the
			// fields read after the failing one stay 0.
			this.width = ByteUtils.readShort(this.data, 10);
			this.height = ByteUtils.readShort(this.data, 12);
			// Depth comes from byte 8, ahead of width and height.
			this.depth = ByteUtils.readShort(this.data, 8);
			this.flags = ByteUtils.readShort(this.data, 14);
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

	public int getHeight()
	{
		return this.height;
	}

	public int getFlags()
	{
		return this.flags;
	}

	public int getDepth()
	{
		return this.depth;
	}
}
