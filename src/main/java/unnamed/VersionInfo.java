/*
 * Decodes fields from the wrapped array on every call, so the results follow any later change to
 * that array.
 */
package unnamed;

/**
 * Wraps a received frame. The card id bytes and the timestamp sit at fixed offsets.
 */
public class VersionInfo implements Frame
{
	private byte[] data;
	private int size;

	public VersionInfo(byte[] data, int size)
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

	public String getDeviceId()
	{
		String id = String.valueOf(this.data[8] & 0xff);
		id = id + "." + String.valueOf(this.data[9] & 0xff);
		id = id + "." + String.valueOf(this.data[10] & 0xff);
		id = id + "." + String.valueOf(this.data[11] & 0xff);
		return id;
	}

	public long getTimestamp()
	{
		// Bytes 12 to 19, most significant first. The first byte needs no mask because the shift
		// by 56 pushes its sign-extension bits out.
		long timestamp = ((long)this.data[12] << 56 |
				(long)(this.data[13] & 0xff) << 48 |
				(long)(this.data[14] & 0xff) << 40 |
				(long)(this.data[15] & 0xff) << 32 |
				(long)(this.data[16] & 0xff) << 24 |
				(long)(this.data[17] & 0xff) << 16 |
				(long)(this.data[18] & 0xff) << 8 |
				this.data[19] & 0xff);

		return timestamp;
	}
}
