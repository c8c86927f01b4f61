package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * FatVolume wraps information about a FAT file system: geometry, file
 * allocation table info, etc.
 */
public class FatVolume {
	/* The FAT volume boot sector structure */
	FatBootSector				bootSector;

	/* Cache of frequently used computed values */
	public int						fatType		= -1;		// 1, 2, 3 or 4 (exFAT), -1 if unknown
	public int						sectorsPerCluster;
	public int				reservedSectors;
	// size in sectors
	public int				fatSize;
	int						cacheSize	= 256;	// FAT cache size in sectors
	int						fatCount	= 2;	// common count of FATs

	int						clusterStep	= 1;
	int						totalSectors;
	// LBA of data region
	int						dataStart;
	int						dataSectors;
	int						clusterCount;
	// max number of clusters + 2
	int						maxClusterIndex;
	// Root entries for FAT12/FAT16
	public int				rootEntryCount;
	public int				bytesPerSector;
	// Root dir cluster for FAT32
	public int				rootDirCluster;

	// exFAT-specific
	public int				exfatRootCluster;
	int						exfatFatLength, exfatFatOffset;
	public int				exfatHeapOffset;

	int							rootDirSectors;

	int							entrySize	= 2;
	int							clusterMask	= 0xFFF8;
	ByteBuffer					buffer = ByteBuffer.allocate(1024);
	
	
	/**
	 * Parses a FAT volume from the given boot sector.
	 * 
	 * @param data
	 *            Boot sector bytes
	 * @return {@link FatVolume}
	 *         A volume instance, or null if the file system type is not recognized
	 * @throws IOException
	 */
	public static FatVolume open(byte[] data) throws IOException {
		FatVolume volume = new FatVolume();
		if (volume.parse(data)) {
			return volume;
		}

		return null;
	}
	
	/**
	 * Reads the exFAT name at offset 3 first, then the FAT12/FAT16 label at 54, then the FAT32
	 * label at 82. Data longer than the 1024-byte buffer makes put throw BufferOverflowException.
	 */
	private boolean parse(byte[] data) {
		buffer.put(data);
		bootSector = new FatBootSector(data);
		if (new String(data, 3, 5).compareTo("EXFAT") == 0) {
			fatType = 4;
			// exFAT volume, initialize everything
			exfatRootCluster = (int) ByteUtils.readUnsignedInt(data, 96);
			exfatHeapOffset = (int) ByteUtils.readUnsignedInt(data, 88);
			// exFAT stores sectors per cluster as a power-of-two shift, so a stored value of 3
			// gives 8 sectors.
			sectorsPerCluster = 1 << (data[109]);
			fatType = 4;
			exfatFatLength = (int) ByteUtils.readUnsignedInt(data, 84);
			exfatFatOffset = (int) ByteUtils.readUnsignedInt(data, 80);
			return true;
		} else {
			// FAT12/16/32
			// Determine FAT type
			if (new String(data, 54, 5).compareTo("FAT12") == 0) {
				fatType = 1;
			} else if (new String(data, 54, 5).compareTo("FAT16") == 0) {
				fatType = 2;
			} else if (new String(data, 82, 5).compareTo("FAT32") == 0) {
				fatType = 3;
			} else {
				fatType = -1;
				return false;
			}

			// Initialize settings which are computed from the boot sector
			this.sectorsPerCluster = bootSector.sectorsPerCluster & 0xFF;
			this.reservedSectors = bootSector.reservedSectors;
			// Rounds up to whole sectors. For example, 512 entries of 32 bytes with 512-byte
			// sectors gives (16384 + 511) / 512 = 32 sectors.
			this.rootDirSectors = ((bootSector.rootEntries * 32) + (bootSector.bytesPerSector - 1))
					/ bootSector.bytesPerSector;

			// A zero 16-bit FAT size means the 32-bit field holds the size.
			if (bootSector.sectorsPerFat == 0) {
				this.fatSize = bootSector.sectorsPerFat32;

				// next two are: [FAT1 [FAT2]] rootDir 
				this.dataStart = this.reservedSectors + (bootSector.fatCount * this.fatSize) + this.rootDirSectors;
			} else {
				this.fatSize = bootSector.sectorsPerFat;

				// next two are: [FAT1 [FAT2]] rootDir 
				this.dataStart = this.reservedSectors + (bootSector.fatCount * this.fatSize) + this.rootDirSectors;
			}
			
			// A zero 16-bit count means the volume size is in the 32-bit field.
			if (bootSector.totalSectors16 == 0) {
				this.totalSectors = bootSector.totalSectors32;
			} else {
				this.totalSectors = bootSector.totalSectors16;
			}

			// For example, 20480 total sectors minus (1 reserved + 2 FATs of 20 + 32 root sectors)
			// leaves 20407 data sectors. At 4 sectors per cluster that is 5101 clusters, because
			// the partial cluster is dropped.
			this.dataSectors = totalSectors
					- (bootSector.reservedSectors + (bootSector.fatCount * this.fatSize) + this.rootDirSectors);
			this.clusterCount = dataSectors / this.sectorsPerCluster;

			// FAT specific settings
			if (isFat32()) {
				this.clusterStep = 2;
				this.rootDirCluster = bootSector.rootCluster;
				this.entrySize = 4;
				// FAT32 entries use only their low 28 bits.
				this.clusterMask = 0xFFFFFFF;
			} else if (isFat16()) {
				this.clusterMask = 0xFFF8;
			} else if (isFat12()) {
				this.clusterMask = 0xFF8;
			}

			// Cluster numbers start at 2, so valid indices run from 2 to clusterCount + 1.
			this.maxClusterIndex = this.clusterCount + 2;

		}
		return true;
	}
	
	
	
	public void setReadOnly(boolean bMode) {

	}


	public boolean isFat32() {
		return fatType == 3;
	}

	public boolean isFat16() {
		return fatType == 2;
	}

	public boolean isFat12() {
		return fatType == 1;
	}
	
	public boolean isExFat() {
		return fatType == 4;
	}


	
}
