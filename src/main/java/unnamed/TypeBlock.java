/*
 * Wraps a received frame and keeps byte 8 as its type, sign-extended so stored values 128 to 255
 * become negative.
 */
package unnamed;

public class TypeBlock implements Frame
{
	private byte[] data;
	private int size;
	private int type;

	public TypeBlock(byte[] data, int size)
	{
		this.data = data;
		this.size = size;
		// Has no try block, so null data or data under 9 bytes throws out of the constructor.
		this.type = this.data[8];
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

	public int getType()
	{
		return this.type;
	}
}
