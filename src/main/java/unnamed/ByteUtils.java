/*
 * Static helpers that read and write 16, 32 and 64-bit integers in a byte array at a given offset.
 * readIntBE, readShort and the BE writers put the most significant byte first, while readInt,
 * readUnsignedInt and the LE writers put it last. No method checks bounds, so an offset too near
 * the end of the array throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public class ByteUtils
{
	public static int readIntBE(byte[] bytes, int offset)
	{
		int pos = offset;
		// The top byte is left unmasked, so its sign fills the upper bits. XOR acts as OR because
		// the shifted parts never overlap. Example: FF 00 00 01 gives -16777215.
		int result = bytes[(pos ++)] << 24 ^
				(bytes[(pos ++)] & 0xFF) << 16 ^
				(bytes[(pos ++)] & 0xFF) << 8 ^
				bytes[pos] & 0xFF;

		// Masking an int with 0xFFFFFFFF leaves it unchanged, so a negative result stays negative.
		return result & 0xFFFFFFFF;
	}

	/**
	 * Little-endian: the byte at offset+3 is the most significant, so 01 00 00 00 reads as 1.
	 */
	public static int readInt(byte[] bytes, int offset)
	{
		int pos = offset + 3;
		int result = bytes[(pos --)] << 24 ^
				(bytes[(pos --)] & 0xFF) << 16 ^
				(bytes[(pos --)] & 0xFF) << 8 ^
				bytes[pos] & 0xFF;

		return result & 0xFFFFFFFF;
	}

	public static long readUnsignedInt(byte[] bytes, int offset)
	{
		long result = 0L;
		int pos = offset + 3;

		// Each byte is masked and widened to long before the shift, so the result runs from 0 to
		// 4294967295. FF FF FF FF gives 4294967295, not -1.
		result = (long)(bytes[(pos --)] & 0xFF) << 24 ^
				(long)(bytes[(pos --)] & 0xFF) << 16 ^
				(long)(bytes[(pos --)] & 0xFF) << 8 ^
				bytes[(pos --)] & 0xFF;

		return result & 0xFFFFFFFF;
	}

	public static int readShort(byte[] bytes, int offset)
	{
		int pos = offset;
		// The high byte is sign-extended here, but the 0xFFFF mask below limits the result to 0 to
		// 65535. Example: FF FE gives 65534.
		int result = bytes[(pos ++)] << 8 ^
				bytes[pos] & 0xFF;

		return result & 0xFFFF;
	}

	/**
	 * Writes the low 32 bits of the long; bits above 31 are dropped.
	 */
	public static void writeIntBE(long writeInt, byte[] frame, int offset)
	{
		int pos = offset;

		frame[(pos ++)] = (byte)(writeInt >> 24);
		frame[(pos ++)] = (byte)(writeInt >> 16);
		frame[(pos ++)] = (byte)(writeInt >> 8);
		frame[(pos ++)] = (byte)writeInt;
	}

	/**
	 * Writes the same low 32 bits, least significant byte first.
	 */
	public static void writeIntLE(long writeInt, byte[] frame, int offset)
	{
		int pos = offset;

		frame[(pos ++)] = (byte)writeInt;
		frame[(pos ++)] = (byte)(writeInt >> 8);
		frame[(pos ++)] = (byte)(writeInt >> 16);
		frame[(pos ++)] = (byte)(writeInt >> 24);
	}

	/**
	 * Only the low 16 bits of writeShort are stored.
	 */
	public static void writeShortBE(int writeShort, byte[] frame, int offset)
	{
		int pos = offset;

		frame[(pos ++)] = (byte)(writeShort >> 8);
		frame[(pos ++)] = (byte)writeShort;
	}

	public static void writeShortLE(int writeShort, byte[] frame, int offset)
	{
		int pos = offset;

		frame[(pos ++)] = (byte)writeShort;
		frame[(pos ++)] = (byte)(writeShort >> 8);
	}

	public static void writeLongBE(long writeLong, byte[] frame, int offset)
	{
		int pos = offset;

		frame[(pos ++)] = (byte)(writeLong >> 56);
		frame[(pos ++)] = (byte)(writeLong >> 48);
		frame[(pos ++)] = (byte)(writeLong >> 40);
		frame[(pos ++)] = (byte)(writeLong >> 32);
		frame[(pos ++)] = (byte)(writeLong >> 24);
		frame[(pos ++)] = (byte)(writeLong >> 16);
		frame[(pos ++)] = (byte)(writeLong >> 8);
		frame[(pos ++)] = (byte)writeLong;
	}

	public static void writeLongLE(long writeLong, byte[] frame, int offset)
	{
		int pos = offset;

		frame[(pos ++)] = (byte)writeLong;
		frame[(pos ++)] = (byte)(writeLong >> 8);
		frame[(pos ++)] = (byte)(writeLong >> 16);
		frame[(pos ++)] = (byte)(writeLong >> 24);
		frame[(pos ++)] = (byte)(writeLong >> 32);
		frame[(pos ++)] = (byte)(writeLong >> 40);
		frame[(pos ++)] = (byte)(writeLong >> 48);
		frame[(pos ++)] = (byte)(writeLong >> 56);
	}
}
