package unnamed;

import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.fat.FatFileSystem;

import java.io.IOException;

public class FileSystemOpener
{
	/**
	 * Always opens the device as FAT; readOnly is passed through, and fat32-lib takes no FAT type.
	 */
	public static FileSystem open(BlockDevice device, boolean readOnly, boolean forceFatType)
			throws IOException
	{
		return FatFileSystem.read(device, readOnly);
	}
}
