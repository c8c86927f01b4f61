package unnamed;

public class ByteUtil {
    /* checks for a 0xFF marker byte at the given index */
    public static int checkFfMarker(final byte[] array, final int index)
    {
        final byte first_byte = array[index];
        // Returns 0 when the byte at index is 0xFF and -1 otherwise; index must lie inside the
        // array.
        if ((first_byte & 0xff) == 0xff)
            return 0;
        else {
            return -1;
        }
    }
}
