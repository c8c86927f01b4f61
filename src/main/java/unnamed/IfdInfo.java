/*
 * Holds up to two strip offsets and two byte counts that RawFileParser collects for one image
 * while walking IFDs; zero means nothing was recorded.
 */
package unnamed;

public class IfdInfo {
    final RawFileParser owner; // parser this info belongs to

    public int[] byteCounts;
    public int[] stripOffsets;
    public int count;
    public int valuePosition;

    public IfdInfo(RawFileParser rawFileParser)
    {
        owner = rawFileParser;
        byteCounts = new int[2];
        byteCounts[0] = 0;
        byteCounts[1] = 0;
        stripOffsets = new int[2];
        stripOffsets[0] = 0;
        stripOffsets[1] = 0;
        valuePosition = 0;
        count = 0;
    }
}
