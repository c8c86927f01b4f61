/*
 * Validates FAT cluster numbers. Any value below 2, and either of two fixed special values, is
 * refused with an IOException.
 */
package unnamed;

import java.io.IOException;

final class FatClusters
{
	/**
	 * Matches only these two exact values.
	 */
	public static boolean isSpecialCluster(long cluster)
	{
		return (cluster == 4294967295L || cluster == 4294967287L);
	}

	public static void checkClusterNumber(long cluster) throws IOException
	{
		// Example: 2 passes, while 0, 1 and either special value throw.
		if(cluster >= 2L && !isSpecialCluster(cluster)) return;
		throw new IOException("bad cluster number " + cluster);
	}
}
