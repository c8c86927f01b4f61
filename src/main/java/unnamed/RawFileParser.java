/*
 * Locates the embedded preview image in a raw camera file, given a ByteBuffer that holds the start
 * of the file and an FsFile for further reads. The constructor tries three detectors in turn: a
 * CIFF heap header, a fixed 8-byte marker whose header stores the preview position directly, and a
 * TIFF byte order mark. For TIFF it walks the IFD chain with parseIfd. That walk fills ifd0 and
 * thumbnailIfd, follows SubIFD, Exif and MakerNote entries, and may set the preview directly; the
 * constructor then chooses imageOffset and imageLength. For CIFF the constructor only flags the
 * format, and the caller must then call parseThumbnail with file bytes so that scanCiffHeap can
 * search the heaps. The littleEndian flag and buffer's byte order are shared state: parseSubIfd
 * changes both, and parseIfd restores them.
 */
package unnamed;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

public class RawFileParser {
    /* JFIF header */
    public static final byte[] JPEG_HEADER = { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0,
                                        (byte)0x00, (byte)0x10, (byte)0x4a, (byte)0x46, (byte)0x49, (byte)0x46, (byte)0x00,
                                        (byte)0x01, (byte)0x02, (byte)0x01, (byte)0x01, (byte)0x2c, (byte)0x01, (byte)0x2c,
                                        (byte)0x00, (byte)0x00 };
    /**
     * isRawExtension compares these case-insensitively with the text after the file name's last
     * dot.
     */
    public static final String[] RAW_EXTENSIONS = new String[]
            { "RAW", "NRW", "CR2", "CRW", "NEF", "SR2", "ARW", "RAF", "RW2", "RWL" };
    /**
     * Indexed directly by file offsets, so it must begin at file offset 0. The SubIFDs case swaps
     * in a file chunk for one nested parse and then puts this buffer back.
     */
    ByteBuffer buffer;
    /**
     * Set by parseThumbnail. It holds file bytes starting at file offset baseOffset, so
     * scanCiffHeap subtracts baseOffset from every file offset before indexing.
     */
    ByteBuffer fileBuffer;

    /* Exif byte order mark */
    private String littleEndianMark = "II";
    private String bigEndianMark = "MM";

    public String format;
    private String fujiMarker = "FUJIFILM";
    private int ifdOffset;
    public IfdInfo ifd0, thumbnailIfd;
    public int imageOffset, imageLength;
    /**
     * Sets the order used when readEntryData's results are wrapped. It is kept in step with
     * buffer's order, except while a maker note is parsed.
     */
    private boolean littleEndian;
    /**
     * These count how many StripOffsets and StripByteCounts values were stored into ifd0 across
     * every IFD walked. Each stops at 2, the length of the arrays.
     */
    int stripOffsetIndex, stripByteCountIndex;
    /**
     * The same counters for JPEGInterchangeFormat and its length, stored into thumbnailIfd.
     */
    int thumbStripOffsetIndex, thumbStripByteCountIndex;
    private boolean ciffSpec;
    private boolean previewFound;
    /**
     * Set when tag 0x002e gives the preview directly, which makes the constructor skip its strip
     * selection.
     */
    private boolean foundPreviewTag;
    private long fileLength;
    /**
     * Only set for CIFF files. It is the start of the file's last READ_SIZE bytes.
     */
    public long thumbnailOffset;
    private int baseOffset;
    private FsFile file;
    private String make;

    /**
     * 256 KiB, or 262,144 bytes. Smaller IFD offsets are parsed from buffer in place; the SubIFDs
     * case reads larger ones from the file in chunks of at most this size.
     */
    private final static int READ_SIZE = 256 * 1024;

    /* IFD offsets already parsed, to avoid following a chain twice */
    private final Set<Integer> visitedIfds = new HashSet<Integer>();

    /* constructor */
    public RawFileParser(ByteBuffer byteBuffer, FsFile file) throws IOException {
        String markerString;

        buffer = byteBuffer;
        fileLength = file.getLength();
        this.file = file;
        ciffSpec = false;
        previewFound = false;

        // Each detector repositions buffer and may set its byte order. The TIFF branch below
        // therefore re-reads the mark at offset 0 and sets the order itself.
        if(isCiffFile()) {
            format = "CIFF_SPEC";
            ciffSpec = true;
            return;
        }

        // This format takes its preview offset and length straight from the header, so no IFD walk
        // is done.
        if(isFujiFile()) {
            previewFound = true;
            return;
        }

        byte[] markerData = new byte[2];
        buffer.position(0); //reset pointer to file beginning
        buffer.get(markerData);
        markerString = new String(markerData);
        littleEndian = false;

        if(markerString.equals(littleEndianMark)) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            littleEndian = true; // for parsing subIFD
        } else if(markerString.equals(bigEndianMark)) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            // The format stays null and previewFound stays false.
            return; // this is not a TIFF file
        }

        format = "TIFF_SPEC";
        // Bytes 4 to 7 of a TIFF header hold the offset of the first IFD, read in the order just
        // set.
        ifdOffset = buffer.getInt(4);

        if(format.equals("TIFF_SPEC")) {
            foundPreviewTag = false;
            ifd0 = new IfdInfo(this);
            thumbnailIfd = new IfdInfo(this);
            stripOffsetIndex = 0; stripByteCountIndex = 0;
            thumbStripOffsetIndex = 0; thumbStripByteCountIndex = 0;
            // parseIfd fills ifd0, thumbnailIfd and the index counters, and it may set imageOffset
            // and imageLength directly.
            parseIfd(ifdOffset);

            if(foundPreviewTag) {
                return; // preview was given directly by a tag
            }

            // A JPEGInterchangeFormat entry takes precedence over IFD strips. When two are
            // recorded, the larger byte count wins and a tie goes to index 1; for example, counts
            // {160, 48000} select stripOffsets[1].
            if(thumbnailIfd.count > 0) {
                if(thumbStripOffsetIndex > 1){
                    //if two strips are found, choose the bigger one
                    if(thumbnailIfd.byteCounts[0] > thumbnailIfd.byteCounts[1]) {
                        imageOffset = thumbnailIfd.stripOffsets[0];
                        imageLength = thumbnailIfd.byteCounts[0];
                    } else {
                        imageOffset = thumbnailIfd.stripOffsets[1];
                        imageLength = thumbnailIfd.byteCounts[1];
                    }
                } else { //only one strip is found
                    imageOffset = thumbnailIfd.stripOffsets[0];
                    imageLength = thumbnailIfd.byteCounts[0];
                }

                previewFound = true;
            }
            else if("Canon".equals(make) && ifd0.count > 0) {
                if(stripOffsetIndex > 1){
                    //if two strips are found, choose the bigger one
                    if(ifd0.byteCounts[0] > ifd0.byteCounts[1]) {
                        imageOffset = ifd0.stripOffsets[0];
                        imageLength = ifd0.byteCounts[0];
                    } else {
                        imageOffset = ifd0.stripOffsets[1];
                        imageLength = ifd0.byteCounts[1];
                    }
                } else { //only one strip is found
                    imageOffset = ifd0.stripOffsets[0];
                    imageLength = ifd0.byteCounts[0];
                }

                previewFound = true;
            }

            // Offset 0 would point at the file header, so it counts as no preview. This also
            // covers an entry whose data could not be copied and was left as zeros.
            if(imageOffset == 0) {
                previewFound = false;
            }

        } else if(format.equals("CIFF_SPEC")) {
            buffer.getInt(2);
            byte[] markerData1 = new byte[8];
            buffer.position(6);
            buffer.get(markerData1);
            markerString = new String(markerData1);

            if(markerString.equals("HEAPCCDR")) {
            }
        }
    }

    // IFD: Image File Directory
    int parseIfd(int offset) throws IOException
    {
        // Returning on a second visit to the same offset stops IFD chains that loop back. The fits
        // check needs room for the 2-byte entry count.
        if(!fits(buffer, offset, 2) || !visitedIfds.add(offset)) {
            return 0;
        }
        // The count is read as a signed short, so a value of 0x8000 or more comes out negative and
        // no entry is walked.
        short ifd_entries = buffer.getShort(offset);
        int segment_offset = offset + 2; // skip entry count

        // Each entry is 12 bytes: tag, format, count, and a 4-byte value field that holds either
        // the data itself or an offset to it.
        while(ifd_entries-- > 0) {
            if(!fits(buffer, segment_offset, 12)) {
                break;
            }
            // The mask maps the tag to 0..65535, so tags of 0x8000 and above, such as Exif and
            // MakerNote, match their case labels.
            int tag_id = buffer.getShort(segment_offset) & 0xffff;
            segment_offset += 2;

            int data_format = buffer.getShort(segment_offset);
            segment_offset += 2;

            int data_count = buffer.getInt(segment_offset);
            segment_offset += 4;

            // readEntryData decides from the format and the count whether the data lies here or at
            // the offset stored here.
            int value_position = segment_offset;

            int data_value = buffer.getInt(segment_offset);

            switch(tag_id) {
                // With format 7, the value field is the preview's file offset and the count is its
                // length in bytes.
                case 0x002e: // embedded preview image
                    if(data_format == 7) {
                        imageOffset = data_value;
                        imageLength = data_count;
                        previewFound = true;
                        foundPreviewTag = true;
                    }
                    break;

                case 0x010f: { // Make
                    // The count includes the terminating NUL, so count-1 bytes are copied. The
                    // fits check keeps that copy inside buffer.
                    if(data_count < 1 || !fits(buffer, data_value, data_count - 1)) {
                        break;
                    }
                    buffer.position(data_value);

                    byte[] bytes1 = new byte[data_count - 1];
                    buffer.get(bytes1);
                    String maker = new String(bytes1);
                    // Only five characters are kept, the length of the maker string the
                    // constructor compares against.
                    if((maker.length()) > 5) {
                        maker = maker.substring(0, 5);
                    }
                    make = maker;
                    break;
                }

                case 0x0111: { // StripOffsets
                    // Only two values are kept across all IFDs, and later entries are ignored.
                    // isValidCount bounds the array allocation below.
                    if(!isValidCount(data_count)
                            || stripOffsetIndex >= ifd0.stripOffsets.length) {
                        break;
                    }
                    ifd0.count = data_count;
                    byte[] marker_bytes = new byte[data_count * 4];
                    // Only the first 4-byte value is used. For a LONG with count 1, readEntryData
                    // copies the inline value field; with a larger count it follows the stored
                    // offset.
                    readEntryData(data_format, data_count, value_position, 4,
                            data_count, marker_bytes);
                    // The bytes are wrapped in the file's byte order so that getInt decodes the
                    // first value. If the copy failed, the array is all zeros and 0 is stored.
                    ByteBuffer imageOffsetBuffer = ByteBuffer.wrap(marker_bytes);
                    if(littleEndian) {
                        imageOffsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        imageOffsetBuffer.order(ByteOrder.BIG_ENDIAN);
                    }
                    ifd0.stripOffsets[stripOffsetIndex] = imageOffsetBuffer.getInt();
                    stripOffsetIndex++;
                    break;
                }

                case 0x0117: { // StripByteCounts
                    if(!isValidCount(data_count)
                            || stripByteCountIndex >= ifd0.byteCounts.length) {
                        break;
                    }
                    ifd0.valuePosition = value_position;
                    byte[] marker_bytes = new byte[data_count * 4];
                    readEntryData(data_format, data_count, value_position, 4,
                            data_count, marker_bytes);
                    ByteBuffer imageOffsetBuffer = ByteBuffer.wrap(marker_bytes);
                    if(littleEndian) {
                        imageOffsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        imageOffsetBuffer.order(ByteOrder.BIG_ENDIAN);
                    }
                    ifd0.byteCounts[stripByteCountIndex] = imageOffsetBuffer.getInt();
                    stripByteCountIndex++;
                    break;
                }

                case 0x014a: { // SubIFDs
                    if(!isValidCount(data_count)) {
                        break;
                    }
                    byte[] marker_bytes = new byte[data_count * 4];
                    // Offsets that cannot be copied would read as 0, the file header.
                    if(readEntryData(data_format, data_count, value_position, 4,
                            data_count, marker_bytes) != 0) {
                        break;
                    }

                    ByteBuffer ifdBuffer = ByteBuffer.wrap(marker_bytes);
                    if(littleEndian) {
                        ifdBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    }
                    else {
                        ifdBuffer.order(ByteOrder.BIG_ENDIAN);
                    }

                    // Each sub-IFD offset is decoded in the file's byte order before any of them
                    // is parsed.
                    int[] chainingIFD = new int[data_count]; // sub-IFD offset
                    int mdp = 0; // offset

                    for(int x=0; x<data_count; x++) {
                        chainingIFD[x] = ifdBuffer.getInt();
                        mdp += 4;
                        ifdBuffer.position(mdp);
                    }

                    int index = 0;
                    while(data_count-- > 0) {
                        // Offsets below READ_SIZE are parsed from the in-memory buffer; others are
                        // read from the file into a new buffer of up to READ_SIZE bytes and parsed
                        // there, at 0, once per file offset. Inline values are read as they are;
                        // offsets held in its entries still count from the file start.
                        if(chainingIFD[index] < READ_SIZE) {
                            parseIfd(chainingIFD[index]);
                        } else if(visitedIfds.add(chainingIFD[index])) {
                            // The chunk is capped at the bytes left in the file. For example,
                            // offset 300,000 in a 310,000-byte file gives a 10,000-byte chunk.
                            ByteBuffer chainByteBuffer = ByteBuffer.allocate(
                                    (int) Math.min(READ_SIZE, fileLength - chainingIFD[index]));
                            file.read(chainingIFD[index], chainByteBuffer);
                            ByteBuffer fileStart = buffer;
                            // ByteBuffer.allocate starts in big-endian order, so the file's order
                            // is copied over. Until buffer is restored, every read through buffer,
                            // including fits, isValidCount and readEntryData, sees the chunk.
                            buffer = chainByteBuffer.order(fileStart.order());
                            // Offset 0 may already be in visitedIfds from the file header or an
                            // earlier chunk, and then parseIfd(0) would return at once.
                            visitedIfds.remove(0);
                            parseIfd(0);
                            // Restoring the file-start buffer makes the remaining entries read
                            // from the file again.
                            buffer = fileStart;
                        }
                        index++;
                    }
                    break;
                }

                case 0x0201: { // JPEGInterchangeFormat
                    if(!isValidCount(data_count)
                            || thumbStripOffsetIndex >= thumbnailIfd.stripOffsets.length) {
                        break;
                    }
                    thumbnailIfd.count = data_count;
                    byte[] marker_bytes = new byte[data_count * 4];
                    readEntryData(data_format, data_count, value_position, 4,
                            data_count, marker_bytes);
                    ByteBuffer imageOffsetBuffer = ByteBuffer.wrap(marker_bytes);
                    if(littleEndian) {
                        imageOffsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        imageOffsetBuffer.order(ByteOrder.BIG_ENDIAN);
                    }
                    thumbnailIfd.stripOffsets[thumbStripOffsetIndex] = imageOffsetBuffer.getInt();
                    thumbStripOffsetIndex++;
                    break;
                }

                case 0x0202: { // JPEGInterchangeFormatLength
                    if(!isValidCount(data_count)
                            || thumbStripByteCountIndex >= thumbnailIfd.byteCounts.length) {
                        break;
                    }
                    thumbnailIfd.valuePosition = value_position;
                    byte[] marker_bytes = new byte[data_count * 4];
                    readEntryData(data_format, data_count, value_position, 4,
                            data_count, marker_bytes);
                    ByteBuffer imageOffsetBuffer = ByteBuffer.wrap(marker_bytes);
                    if(littleEndian) {
                        imageOffsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        imageOffsetBuffer.order(ByteOrder.BIG_ENDIAN);
                    }
                    thumbnailIfd.byteCounts[thumbStripByteCountIndex] = imageOffsetBuffer.getInt();
                    thumbStripByteCountIndex++;
                    break;
                }

                case 0x8769: { // Exif sub-IFD
                    // The offset is read straight from the value field in the current order.
                    // Offsets at or past READ_SIZE are not followed.
                    int exifOffset = buffer.getInt(value_position);
                    if(exifOffset < READ_SIZE) {
                        parseIfd(exifOffset);
                    }
                    break;
                }

                case 0x927c: // MakerNote
                    // parseSubIfd sets littleEndian and buffer's order from the maker note's own
                    // header. Both are saved and put back, otherwise the rest of this IFD would be
                    // read in the maker note's order.
                    boolean fileLittleEndian = littleEndian;
                    parseSubIfd(data_value, 0);
                    littleEndian = fileLittleEndian;
                    buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    break;

                default:
                    break;
            }
            // This steps past the value field. A break inside the switch only leaves the switch,
            // so this line runs for every entry.
            segment_offset += 4;
        }

        return 0;
    }

    // data_format: 1=byte, 2=ASCII, 3=short, 4=long, 5=rational, 6=s-byte, 7=undefined,
    // 8=s-short, 9=s-long, 11=float
    int readEntryData(int data_format, int data_count, int tag_offset, int unitLength,
                      int maxLength, byte[] marker_bytes)
    {
        int data_offset, denominator;
        double numerator;

        // The method copies an entry's data into marker_bytes and returns 0. It returns 1 when the
        // data would fall outside buffer or marker_bytes, when a rational has a zero denominator,
        // or for any format not listed.
        switch(data_format) {
            case 1:
            case 2:
            case 6:
            case 7:
                // Up to four 1-byte values fit in the value field. A larger count means the field
                // holds an offset.
                if(data_count > 4) {
                    data_offset = buffer.getInt(tag_offset);
                }
                else {
                    data_offset = tag_offset;
                }
                // maxLength caps how many values are copied. The callers in this class pass the
                // entry's own count.
                if(data_count > maxLength) {
                    data_count = maxLength;
                }
                if(!fits(buffer, data_offset, data_count) || data_count > marker_bytes.length) {
                    return 1;
                }

                buffer.position(data_offset);
                buffer.get(marker_bytes, 0, data_count);
                break;

            case 4: // LONG
            case 9: // SignedLong
            case 11: // single float
            case 13: // IFD, an offset stored as a LONG
                // One 4-byte value fits inline. A larger count means the field holds an offset.
                if(data_count > 1) {
                    data_offset = buffer.getInt(tag_offset);
                } else {
                    data_offset = tag_offset;
                }
                if(data_count > maxLength) {
                    data_count = maxLength;
                }
                // The product is computed in long so count*4 cannot overflow. For example, a count
                // of 0x40000000 would wrap to 0 as an int.
                if(!fits(buffer, data_offset, (long)data_count * 4)
                        || (long)data_count * 4 > marker_bytes.length) {
                    return 1;
                }
                buffer.position(data_offset);
                buffer.get(marker_bytes, 0, data_count * 4);

                break;

            case 3: // SHORT
            case 8: // SignedShort
                // Up to two 2-byte values fit inline.
                if(data_count > 2) {
                    data_offset = buffer.getInt(tag_offset);
                }
                else {
                    data_offset =  tag_offset;
                }
                if(data_count > maxLength) {
                    data_count = maxLength;
                }
                if(unitLength == 2){
                    if(!fits(buffer, data_offset, (long)data_count * 2)
                            || (long)data_count * 2 > marker_bytes.length) {
                        return 1;
                    }
                    buffer.position(data_offset);
                    buffer.get(marker_bytes, 0, data_count * 2);
                }
                break;
            case 5: // rational, i.e pull out the numerator and divide by the denominator
                // Each rational takes 8 bytes, more than the field holds, so the field is always
                // an offset.
                data_offset = buffer.getInt(tag_offset);
                if(data_count > maxLength) {
                    data_count = maxLength;
                }

                int i = 0;

                while(data_count-- > 0) {
                    if(!fits(buffer, data_offset, 8) || i >= marker_bytes.length) {
                        return 1;
                    }
                    buffer.position(data_offset);
                    // The numerator is a double, so the division below is done in floating point
                    // and then truncated toward zero; for example, 7/2 gives 3.
                    numerator = buffer.getInt(data_offset);
                    data_offset += 4;

                    buffer.position(data_offset);
                    denominator = buffer.getInt(data_offset);
                    data_offset += 4;

                    if(denominator == 0) {
                        return 1;
                    }

                    int value = (int)(numerator / denominator);
                    // Only the low 8 bits of each quotient are stored, one byte per rational; for
                    // example, 300 is stored as 44.
                    marker_bytes[i++] = (byte)value;
                }
                break;
            default:
                return 1;
        }
        return 0;
    }

    // parses the TIFF structure embedded in a maker note
    private void parseSubIfd(int offset, int sub_level) throws IOException
    {
        int ifd_entries;
        // The IFD offset and data offsets of the embedded TIFF structure are relative to this
        // start, 10 bytes into the maker note.
        int imageStart = offset + 10; // TIFF header inside the maker note
        int buffer_offset = imageStart;

        // The check needs room for the embedded 8-byte header: the byte order mark, the magic
        // number and the first-IFD offset.
        if(!fits(buffer, imageStart, 8)) {
            return;
        }

        // The embedded header's byte order mark sets the order of its entries; the caller puts
        // back the file's order.
        littleEndian = buffer.get(buffer_offset) == 'I';
        buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        buffer_offset += 2;
        int tiffMarker = buffer.getShort(buffer_offset);
        buffer_offset += 2;

        // The magic number is read in the order just chosen, so an unrecognized mark also fails
        // this check.
        if(tiffMarker != 0x2a) {
            return; // peeking for valid tiff structure
        }

        // For example, a maker note at 5000 gives imageStart 5010, and a stored offset of 8 puts
        // the IFD at 5018.
        offset = buffer.getInt(buffer_offset) + imageStart;

        if(!fits(buffer, offset, 2)) {
            return;
        }

        ifd_entries = buffer.getShort(offset);

        int segment_offset = offset + 2; // point to next ifd entry

        while(ifd_entries-- > 0) {
            if(!fits(buffer, segment_offset, 12)) {
                break;
            }
            int tag_id = buffer.getShort(segment_offset) & 0xffff;
            segment_offset += 2;

            int data_format = buffer.getShort(segment_offset);
            segment_offset += 2;

            int data_count = buffer.getInt(segment_offset);
            segment_offset += 4;

            int data_value = buffer.getInt(segment_offset);

            // With sub_level 0, which is what the only caller passes, the switch key equals the
            // plain tag.
            switch(tag_id | (sub_level << 16)) {
                case 0x0011: { // nested IFD, offsets relative to the embedded header
                    // parseIfd records nested JPEGInterchangeFormat offsets relative to the
                    // embedded header. Entries recorded from this index onward are shifted by
                    // imageStart, so 512 becomes 5522 when imageStart is 5010. Zero entries stay
                    // zero and still read as not found.
                    int firstThumbIndex = thumbStripOffsetIndex;
                    parseIfd(imageStart + data_value);
                    for(byte x = (byte) firstThumbIndex; x < 2; x++) {
                        if(thumbnailIfd.stripOffsets[x] > 0) {
                            thumbnailIfd.stripOffsets[x] = thumbnailIfd.stripOffsets[x] + imageStart;
                        }
                    }
                    break;
                }

                // With format 7, the value is an offset from imageStart and the count is the
                // preview length.
                case 0x0081:
                case 0x0100:
                    if(data_format != 7) {
                        break;
                    }
                    imageOffset = imageStart + data_value;
                    imageLength = data_count;
                    previewFound = true;
                    break;

                case 0x0280:
                    // With format 1, the value is an offset from imageStart and the count is the
                    // preview length.
                    if(data_format != 1) {
                        break;
                    }
                    imageOffset = imageStart + data_value;
                    imageLength = data_count;
                    previewFound = true;
                    break;

                default:
                    break;
            }

            segment_offset += 4;
        }
    }

    // each heap entry: 16-bit tag, 32-bit length, 32-bit offset
    private void scanCiffHeap(int offset, long size, int level)
    {
        // The heap's last 4 bytes hold the offset of its entry table from the heap start. For
        // example, a heap at 26 with size 10,000 and baseOffset 0 reads that offset at index
        // 10,022.
        int sizeIndex = (int)(offset + size - 4) - baseOffset;
        if(!fits(fileBuffer, sizeIndex, 4)) {
            return;
        }
        int metaOffset = fileBuffer.getInt(sizeIndex) + offset;
        if(!fits(fileBuffer, metaOffset - baseOffset, 2)) {
            return;
        }
        short metaCount = fileBuffer.getShort(metaOffset - baseOffset);
        int segment_offset = metaOffset + 2;

        // The scan stops on tables with more than 127 entries or nesting deeper than 127 levels,
        // which bounds the recursion. A negative count skips the loop.
        if((metaCount | level) > 127) {
            return;
        }

        while(metaCount-- > 0) {
            if(!fits(fileBuffer, segment_offset - baseOffset, 10)) {
                return;
            }
            // Each entry is 10 bytes: a 2-byte tag, a 4-byte length, and a 4-byte offset from this
            // heap's start.
            short metaTag = fileBuffer.getShort(segment_offset - baseOffset);
            int metaLength = fileBuffer.getInt(segment_offset + 2 - baseOffset);
            segment_offset = segment_offset + 10;
            int metaPointer = offset + fileBuffer.getInt(segment_offset - 4 - baseOffset);

            // This is evaluated as (metaType + 8) | 8, because + binds tighter than |; for
            // example, a high byte of 0x30 gives (48 + 8) | 8 = 56. The shift keeps the sign of a
            // tag whose top bit is set.
            int metaType = metaTag >> 8;
            metaType = metaType + 8 | 8;

            if(metaType == 56) { // nested heap
                // Sub-heaps are scanned before this entry's tag is checked.
                scanCiffHeap(metaPointer, metaLength, level + 1);
            }

            if(metaTag == 0x2007) { // preview image
                imageOffset = metaPointer;
                imageLength = metaLength;
                previewFound = true;
                ciffSpec = false;
                // This returns from the current level only, and enclosing levels continue with
                // their remaining entries. Once a preview is found, isCiffSpec reports false.
                return;
            }
        }
    }

    // CIFF: byte order mark followed by "HEAPCCDR" at offset 6
    private boolean isCiffFile()
    {
        String markerString;
        byte[] markerData = new byte[2];
        // As a side effect, this sets littleEndian and buffer's order from the byte order mark,
        // even when the file turns out not to be CIFF.
        buffer.position(0); //reset pointer to file beginning
        buffer.get(markerData);
        markerString = new String(markerData);

        if(markerString.equals(littleEndianMark)) {
            littleEndian = true;
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else if(markerString.equals(bigEndianMark)) {
            littleEndian = false;
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            return false;
        }

        byte[] markerData1 = new byte[8];
        buffer.position(6);
        buffer.get(markerData1);
        markerString = new String(markerData1);

        if(markerString.equals("HEAPCCDR")) {
            // This is the start of the file's last READ_SIZE bytes, or 0 for a smaller file; for
            // example, a 1,000,000-byte file gives 737,856.
            thumbnailOffset = fileLength - (fileLength > READ_SIZE ? READ_SIZE : fileLength);
            return true;
        }

        return false;
    }

    private boolean isFujiFile()
    {
        // On a match, the preview offset and length are read big-endian from fixed header
        // positions, and the constructor accepts them without walking any IFD.
        byte[] markerData = new byte[8];
        buffer.position(0); //reset pointer to file beginning
        buffer.get(markerData);

        String markerString = new String(markerData);
        if(!markerString.equals(fujiMarker)) {
            return false;
        }
        buffer.order(ByteOrder.BIG_ENDIAN);

        imageOffset = buffer.getInt(0x54);
        imageLength = buffer.getInt(0x58);

        if(imageOffset > 120) {
        }

        return true;
    }

    public void parseThumbnail(long offset, ByteBuffer buffer)
    {
        int metaPointer;
        // The offset parameter is the file position of buffer's first byte. scanCiffHeap subtracts
        // it from file offsets to index into buffer.
        fileBuffer = buffer;
        baseOffset = (int)offset;
        if(littleEndian) {
            fileBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        else {
            fileBuffer.order(ByteOrder.BIG_ENDIAN);
        }

        // The parameter shadows the field, so this.buffer is the file start. Its bytes 2 to 5 hold
        // the root heap's offset, and the root heap runs from there to the end of the file.
        metaPointer = this.buffer.getInt(2);
        scanCiffHeap(metaPointer, fileLength - metaPointer, 0);
    }

    private static boolean fits(ByteBuffer buf, long offset, long length)
    {
        // The check is done in long, so offset + length cannot overflow. For example, with a limit
        // of 100, offset 96 and length 4 fit but length 5 does not.
        return offset >= 0 && length >= 0 && offset + length <= buf.limit();
    }

    private boolean isValidCount(int data_count)
    {
        // The count must be positive and at most limit/4, so count*4 stays within buffer's size
        // and the int range; a limit of 262,144 allows up to 65,536.
        return data_count > 0 && data_count <= buffer.limit() / 4;
    }

    public static boolean isRawExtension(final String fileName)
    {
        // Without a dot, lastIndexOf returns -1 and the whole name is compared. A name ending in a
        // dot gives an empty extension, which matches none of the entries.
        String fext = fileName.substring(fileName.lastIndexOf( '.' ) + 1 );

        for(int i=0; i<RawFileParser.RAW_EXTENSIONS.length; i++) {
            if(fext.equalsIgnoreCase(RawFileParser.RAW_EXTENSIONS[i])) {
                return true;
            }
        }

        return false;
    }

    public boolean isCiffSpec() {
        return ciffSpec;
    }

    /**
     * This becomes true once imageOffset and imageLength describe a preview. For CIFF it can only
     * become true in parseThumbnail.
     */
    public boolean hasPreview() {
        return previewFound;
    }
}
