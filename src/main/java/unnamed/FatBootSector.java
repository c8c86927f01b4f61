/*
 * Decodes a FAT boot sector from raw bytes into public fields, each with a fixed offset and length
 * constant. The constructor sets defaults and allocates the arrays, then parse copies the byte
 * arrays and reads each multi-byte number as little-endian unsigned. The FAT12/16 extended fields
 * (bytes 36 to 61) and the FAT32 fields (bytes 36 to 89) are both decoded from the same bytes. The
 * caller reads whichever set matches the volume.
 */
package unnamed;

public class FatBootSector
{
	/**
	 * Filled from the first three bytes of the sector.
	 */
	public byte[] jumpCode;
	final int jumpCodeOffset = 0;
	final int jumpCodeLength = 3;
	public byte[] oemName;
	final int oemNameOffset = 3;
	final int oemNameLength = 8;
	/**
	 * Read as 2 unsigned little-endian bytes, so 0 to 65535; bytes 00 02 give 512.
	 */
	public int bytesPerSector;
	final int bytesPerSectorOffset = 11;
	final int bytesPerSectorLength = 2;
	/**
	 * Single-byte fields such as this keep Java's signed byte, so a stored 200 reads as -56.
	 */
	public byte sectorsPerCluster;
	final int sectorsPerClusterOffset = 13;
	final int sectorsPerClusterLength = 1;
	public int reservedSectors;
	final int reservedSectorsOffset = 14;
	final int reservedSectorsLength = 2;
	/**
	 * Defaults to 2, but parse overwrites it for any non-empty input.
	 */
	public byte fatCount;
	final int fatCountOffset = 16;
	final int fatCountLength = 1;
	public int rootEntries;
	final int rootEntriesOffset = 17;
	final int rootEntriesLength = 2;
	public int totalSectors16;
	final int totalSectors16Offset = 19;
	final int totalSectors16Length = 2;
	public byte mediaType;
	final int mediaTypeOffset = 21;
	final int mediaTypeLength = 1;
	public int sectorsPerFat;
	final int sectorsPerFatOffset = 22;
	final int sectorsPerFatLength = 2;
	public int sectorsPerTrack;
	final int sectorsPerTrackOffset = 24;
	final int sectorsPerTrackLength = 2;
	public int heads;
	final int headsOffset = 26;
	final int headsLength = 2;
	/**
	 * Four-byte fields are stored in an int, so a stored value of 2^31 or more reads as negative.
	 */
	public int hiddenSectors;
	final int hiddenSectorsOffset = 28;
	final int hiddenSectorsLength = 4;
	public int totalSectors32;
	final int totalSectors32Offset = 32;
	final int totalSectors32Length = 4;
	public byte driveNumber;
	final int driveNumberOffset = 36;
	final int driveNumberLength = 1;
	public byte reserved1;
	final int reserved1Offset = 37;
	final int reserved1Length = 1;
	public byte bootSignature;
	final int bootSignatureOffset = 38;
	final int bootSignatureLength = 1;
	public int volumeId;
	final int volumeIdOffset = 39;
	final int volumeIdLength = 4;
	public byte[] volumeLabel;
	final int volumeLabelOffset = 43;
	final int volumeLabelLength = 11;
	public byte[] fsType;
	final int fsTypeOffset = 54;
	final int fsTypeLength = 8;
	/**
	 * Shares bytes 36 to 39 with driveNumber, reserved1, bootSignature and the first byte of
	 * volumeId, so both readings always exist side by side.
	 */
	public int sectorsPerFat32;
	final int sectorsPerFat32Offset = 36;
	final int sectorsPerFat32Length = 4;
	public int extFlags;
	final int extFlagsOffset = 40;
	final int extFlagsLength = 2;
	public int fsVersion;
	final int fsVersionOffset = 42;
	final int fsVersionLength = 2;
	public int rootCluster;
	final int rootClusterOffset = 44;
	final int rootClusterLength = 4;
	public int fsInfoSector;
	final int fsInfoSectorOffset = 48;
	final int fsInfoSectorLength = 2;
	public int backupBootSector;
	final int backupBootSectorOffset = 50;
	final int backupBootSectorLength = 2;
	/**
	 * Spans bytes 52 to 63, which includes the bytes of fsType (54 to 61).
	 */
	public byte[] reserved2;
	final int reserved2Offset = 52;
	final int reserved2Length = 12;
	/**
	 * The FAT32-layout copy of driveNumber, at byte 64.
	 */
	public byte driveNumber2;
	final int driveNumber2Offset = 64;
	final int driveNumber2Length = 1;
	public byte reserved3;
	final int reserved3Offset = 65;
	final int reserved3Length = 1;
	public byte bootSignature2;
	final int bootSignature2Offset = 66;
	final int bootSignature2Length = 1;
	public int volumeId2;
	final int volumeId2Offset = 67;
	final int volumeId2Length = 4;
	public byte[] volumeLabel2;
	final int volumeLabel2Offset = 71;
	final int volumeLabel2Length = 11;
	public byte[] fsType2;
	final int fsType2Offset = 82;
	final int fsType2Length = 8;

	/**
	 * With an empty array, every field keeps the default set here.
	 */
	public FatBootSector(byte[] data)
	{
		this.jumpCode = new byte[3];
		this.oemName = new byte[8];
		this.bytesPerSector = 0;
		this.sectorsPerCluster = 0;
		this.reservedSectors = 0;
		this.fatCount = 2;
		this.rootEntries = 0;
		this.totalSectors16 = 0;
		this.mediaType = 0;
		this.sectorsPerFat = 0;
		this.sectorsPerTrack = 0;
		this.heads = 0;
		this.hiddenSectors = 0;
		this.totalSectors32 = 0;
		this.driveNumber = 0;
		this.reserved1 = 0;
		this.bootSignature = 0;
		this.volumeId = 0;
		this.volumeLabel = new byte[11];
		this.fsType = new byte[8];
		this.sectorsPerFat32 = 0;
		this.extFlags = 0;
		this.fsVersion = 0;
		this.rootCluster = 0;
		this.fsInfoSector = 0;
		this.backupBootSector = 0;
		this.reserved2 = new byte[12];
		this.driveNumber2 = 0;
		this.reserved3 = 0;
		this.bootSignature2 = 0;
		this.volumeId2 = 0;
		this.volumeLabel2 = new byte[11];
		this.fsType2 = new byte[8];

		// Must run after the arrays above are allocated, because parse copies into them.
		this.parse(data);
	}

	private void parse(byte[] data)
	{
		// A non-empty array shorter than 90 bytes makes a copy or index below throw an index
		// exception out of the constructor.
		if(data.length == 0) return;

		System.arraycopy(data, jumpCodeOffset, this.jumpCode, 0, jumpCodeLength);
		System.arraycopy(data, oemNameOffset, this.oemName, 0, oemNameLength);
		this.bytesPerSector = readUnsigned(data, bytesPerSectorOffset, bytesPerSectorLength);
		this.sectorsPerCluster = data[sectorsPerClusterOffset];
		this.reservedSectors = readUnsigned(data, reservedSectorsOffset, reservedSectorsLength);
		this.fatCount = data[fatCountOffset];
		this.rootEntries = readUnsigned(data, rootEntriesOffset, rootEntriesLength);
		this.totalSectors16 = readUnsigned(data, totalSectors16Offset, totalSectors16Length);
		this.mediaType = data[mediaTypeOffset];
		this.sectorsPerFat = readUnsigned(data, sectorsPerFatOffset, sectorsPerFatLength);
		this.sectorsPerTrack = readUnsigned(data, sectorsPerTrackOffset, sectorsPerTrackLength);
		this.heads = readUnsigned(data, headsOffset, headsLength);
		this.hiddenSectors = readUnsigned(data, hiddenSectorsOffset, hiddenSectorsLength);
		this.totalSectors32 = readUnsigned(data, totalSectors32Offset, totalSectors32Length);
		this.driveNumber = data[driveNumberOffset];
		this.reserved1 = data[reserved1Offset];
		this.bootSignature = data[bootSignatureOffset];
		this.volumeId = readUnsigned(data, volumeIdOffset, volumeIdLength);
		System.arraycopy(data, volumeLabelOffset, this.volumeLabel, 0, volumeLabelLength);
		System.arraycopy(data, fsTypeOffset, this.fsType, 0, fsTypeLength);

		// These FAT32 fields decode bytes already read above as FAT12/16 fields.
		this.sectorsPerFat32 = readUnsigned(data, sectorsPerFat32Offset, sectorsPerFat32Length);
		this.extFlags = readUnsigned(data, extFlagsOffset, extFlagsLength);
		this.fsVersion = readUnsigned(data, fsVersionOffset, fsVersionLength);
		this.rootCluster = readUnsigned(data, rootClusterOffset, rootClusterLength);
		this.fsInfoSector = readUnsigned(data, fsInfoSectorOffset, fsInfoSectorLength);
		this.backupBootSector = readUnsigned(data, backupBootSectorOffset, backupBootSectorLength);

		this.driveNumber2 = data[driveNumber2Offset];
		this.reserved3 = data[reserved3Offset];
		this.bootSignature2 = data[bootSignature2Offset];
		this.volumeId2 = readUnsigned(data, volumeId2Offset, volumeId2Length);
		System.arraycopy(data, volumeLabel2Offset, this.volumeLabel2, 0, volumeLabel2Length);
		System.arraycopy(data, fsType2Offset, this.fsType2, 0, fsType2Length);
	}

	/**
	 * Loops from the last byte down and shifts the running value left each time, so the byte at
	 * offset ends up least significant. Example: 00 02 gives 0x0200 = 512. A 4-byte value with its
	 * top bit set overflows to a negative int.
	 */
	private int readUnsigned(byte[] array, int offset, int length)
	{
		int val = 0;
		for(int i = length -1; i >= 0; i--)
		{
			val = val << 8 | (array[offset + i] & 0xff);
		}
		return val;
	}
}
