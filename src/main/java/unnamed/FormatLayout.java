package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The sectors of an empty FAT32 volume: boot sector, FS info sector and FAT, for a card of the
 * given capacity in bytes whose partition starts at partitionOffset. The root directory is
 * cluster 2, the first cluster after the two FATs.
 */
public class FormatLayout
{
	private final int sectorsPerCluster;
	private final long partitionOffset;
	private final long totalSectors;
	private final int fatSectors;

	public FormatLayout(long capacity, int sectorsPerCluster, long partitionOffset)
	{
		this.sectorsPerCluster = sectorsPerCluster;
		this.partitionOffset = partitionOffset;
		this.totalSectors = capacity / 512 - partitionOffset;
		// each FAT sector maps 128 clusters, and both FATs come out of the same space
		long perFatSector = (256L * sectorsPerCluster + 2) / 2;
		this.fatSectors = (int) ((totalSectors - getReservedSectorCount() + perFatSector - 1) / perFatSector);
	}

	public int getBootSectorNumber()
	{
		return 0;
	}

	public int getReservedSectorCount()
	{
		return 32;
	}

	public int getFatSectorCount()
	{
		return fatSectors;
	}

	public ByteBuffer getBootSector()
	{
		ByteBuffer b = sector();
		b.put(0, (byte) 0xEB).put(1, (byte) 0x58).put(2, (byte) 0x90);
		putText(b, 3, "MSWIN4.1");
		b.putShort(11, (short) 512);
		b.put(13, (byte) sectorsPerCluster);
		b.putShort(14, (short) getReservedSectorCount());
		b.put(16, (byte) 2);
		b.put(21, (byte) 0xF8);
		b.putShort(24, (short) 63);
		b.putShort(26, (short) 255);
		b.putInt(28, (int) partitionOffset);
		b.putInt(32, (int) totalSectors);
		b.putInt(36, fatSectors);
		b.putInt(44, 2);
		b.putShort(48, (short) 1);
		b.putShort(50, (short) 6);
		b.put(64, (byte) 0x80);
		b.put(66, (byte) 0x29);
		b.putInt(67, (int) System.currentTimeMillis());
		putText(b, 71, "NO NAME    FAT32   ");
		b.put(510, (byte) 0x55).put(511, (byte) 0xAA);
		return b;
	}

	/**
	 * Every data cluster but the root directory's is free, and cluster 3 is the next free one.
	 */
	public ByteBuffer getFsInfoSector()
	{
		ByteBuffer b = sector();
		b.putInt(0, 0x41615252);
		b.putInt(484, 0x61417272);
		b.putInt(488, (int) ((totalSectors - getReservedSectorCount() - 2L * fatSectors) / sectorsPerCluster - 1));
		b.putInt(492, 3);
		b.put(510, (byte) 0x55).put(511, (byte) 0xAA);
		return b;
	}

	/**
	 * One whole FAT: the media entry, the end-of-chain entry and the root directory's single
	 * cluster; every other cluster free.
	 */
	public ByteBuffer getFatBuffer()
	{
		ByteBuffer b = ByteBuffer.allocate(fatSectors * 512).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, 0x0FFFFFF8);
		b.putInt(4, 0x0FFFFFFF);
		b.putInt(8, 0x0FFFFFFF);
		return b;
	}

	private static ByteBuffer sector()
	{
		return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void putText(ByteBuffer b, int offset, String text)
	{
		for (int i = 0; i < text.length(); i++) b.put(offset + i, (byte) text.charAt(i));
	}
}
