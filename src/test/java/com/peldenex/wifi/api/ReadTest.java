/*
 * Checks reads through DxtWiFi. It covers copying a card file to external storage with progress
 * messages, resuming from an offset, and cancelling. It also covers the error reports when the
 * copy can't be made, when the card goes silent, or when leave to write is asked for. The
 * remaining tests cover streaming a byte range to an OutputStream, thumbnails from small JPEGs and
 * from the Exif block of a big one, video streamability, and what clearBuffer does. Loads report
 * to recording handlers that fill load, and finished copies are looked for under wifisd in
 * external storage.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Message;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    @Rule
    public Phone phone = new Phone();
    /**
     * Filled by the handler passed to each load; one list serves every load in a test, so await
     * removes each matched message before the next load is checked.
     */
    private final List<Message> load = new ArrayList<>();

    /**
     * Seeding with the length gives the same bytes for the same size on every run.
     */
    private byte[] putRandom(String path, int length) throws Exception {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        phone.put(path, data);
        return data;
    }

    /**
     * Where a finished copy is expected: external storage, folder wifisd, with the file name
     * prefixed by an underscore.
     */
    private File copyOf(String name) {
        return new File(Environment.getExternalStorageDirectory(), "wifisd/_" + name);
    }

    @Test
    public void loadImageCopiesTheFileWithRisingProgress() throws Exception {
        byte[] data = putRandom("DCIM/BIG.MOV", 1600000);
        phone.connect();
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("DCIM").getDirectory().getEntry("BIG.MOV");
        phone.wifi.loadImage(entry, Phone.recorder(load), 100, 1);
        // await removes the COMPLETE message, so what remains must be progress only, with arg1
        // never falling and ending at the full size, 1600000 here.
        assertNotNull(Phone.await(load, DxtWiFi.FILE_MSG_LOADING_COMPLETE, 20000));
        int last = 0;
        for (Message m : load) {
            assertEquals(DxtWiFi.FILE_MSG_LOADING_PROGRESS, m.what);
            assertTrue(m.arg1 >= last);
            last = m.arg1;
        }
        assertEquals(data.length, last);
        assertArrayEquals(data, Files.readAllBytes(copyOf("BIG.MOV").toPath()));
    }

    @Test
    public void loadFileResumesFromTheGivenLength() throws Exception {
        byte[] data = putRandom("PART.BIN", 30000);
        phone.connect();
        // 1000 is the length already held, so the copy holds bytes 1000 to 29999, 29000 in all.
        phone.wifi.loadFile(phone.wifi.getRootDirectory().getEntry("PART.BIN"), Phone.recorder(load), 1000);
        assertNotNull(Phone.await(load, DxtWiFi.FILE_MSG_LOADING_COMPLETE, 10000));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), Files.readAllBytes(copyOf("PART.BIN").toPath()));
    }

    /** A big file whose load has begun and waits for the silent card's first answer. */
    private FsDirectoryEntry startHeldLoad() throws Exception {
        putRandom("BIG.BIN", 2500000);
        phone.connect();
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("BIG.BIN");
        // Silenced only after connect, so the listing and getEntry have already been answered.
        phone.card.setSilent(true);
        int requests = phone.card.readRequests();
        phone.wifi.loadImage(entry, Phone.recorder(load), 100, 1);
        // A request count above the one taken before loadImage shows the load has asked the card
        // and now waits; until polls every 20 ms for up to 5 s.
        assertTrue(Phone.until(() -> phone.card.readRequests() > requests, 5000));
        return entry;
    }

    @Test
    public void aCancelledLoadReportsAbortAndLeavesNoFile() throws Exception {
        FsDirectoryEntry entry = startHeldLoad();
        // The cancel comes while the first request is still unanswered, and only then does the
        // card speak again. The load must then end with error 1001, with the entry as obj and no
        // copy left.
        phone.wifi.cancelFileLoading(entry);
        phone.card.setSilent(false);
        Message error = Phone.await(load, DxtWiFi.FILE_MSG_LOADING_ERROR, 20000);
        assertEquals(1001, error.arg1);
        assertSame(entry, error.obj);
        assertFalse(copyOf("BIG.BIN").exists());
    }

    @Test
    public void aLoadEndsWithTheErrorWhenTheCopyCannotBeMadeOrTheCardStopsAnswering() throws Exception {
        putRandom("LOST.BIN", 100000);
        putRandom("NOROOM.BIN", 3000);
        phone.connect();
        // a folder, not empty, where the copy would go
        assertTrue(new File(copyOf("NOROOM.BIN"), "x").mkdirs());
        // Error 1002 is expected because the copy can't be created; await removes it, so the later
        // await can only match the second load's error.
        phone.wifi.loadImage(phone.wifi.getRootDirectory().getEntry("NOROOM.BIN"), Phone.recorder(load), 100, 1);
        assertEquals(1002, Phone.await(load, DxtWiFi.FILE_MSG_LOADING_ERROR, 10000).arg1);

        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("LOST.BIN");
        // Silent before this load starts, so its first request goes unanswered; the error text
        // must say the card did not answer, and no partial copy may remain.
        phone.card.setSilent(true);
        phone.wifi.loadImage(entry, Phone.recorder(load), 100, 1);
        Message error = Phone.await(load, DxtWiFi.FILE_MSG_LOADING_ERROR, 20000);
        assertEquals(1002, error.arg1);
        assertTrue(((String) error.obj).contains("did not answer"));
        assertFalse(copyOf("LOST.BIN").exists());
    }

    @Test
    public void askingLeaveToWriteEndsALoadWithWriteDate() throws Exception {
        startHeldLoad();
        phone.card.setSilent(false);
        // The card is answering again, so leave to write is granted; the held load must then end
        // with error 1002 and the string WriteDate as obj.
        assertTrue(phone.wifi.writeDataStart());
        Message error = Phone.await(load, DxtWiFi.FILE_MSG_LOADING_ERROR, 20000);
        assertEquals(1002, error.arg1);
        assertEquals("WriteDate", error.obj);
    }

    @Test
    public void writeFileToStreamsTheRangeAsked() throws Exception {
        byte[] data = putRandom("DCIM/CLIP.TS", 50000);
        phone.connect();
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("DCIM").getDirectory().getEntry("CLIP.TS");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument is the offset and the fourth the length, so the stream holds bytes
        // 100 to 20099.
        phone.wifi.writeFileTo(out, entry, 100, 20000);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 20100), out.toByteArray());
        out.reset();
        // Given a path and only an offset, the stream runs from 40000 to the end, 10000 bytes.
        phone.wifi.writeFileTo(out, "/DCIM/CLIP.TS", 40000);
        assertArrayEquals(Arrays.copyOfRange(data, 40000, data.length), out.toByteArray());
    }

    @Test
    public void loadThumbGivesASmallBitmapForAJpegAndSkipsRawFiles() throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        phone.put("IMG_0001.JPG", jpeg.toByteArray());
        putRandom("IMG_0002.CR2", 5000);
        phone.connect();
        FsDirectory root = phone.wifi.getRootDirectory();
        // The raw file is asked for first, so a thumbnail from it would be found by the first
        // await and fail the entry check. The last await then allows 500 ms for any second
        // message.
        phone.wifi.loadThumb(root.getEntry("IMG_0002.CR2"));
        phone.wifi.loadThumb(root.getEntry("IMG_0001.JPG"));
        Map map = (Map) Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_THUMBNAIL, 10000).obj;
        assertSame(root.getEntry("IMG_0001.JPG"), map.get("file"));
        Bitmap thumb = (Bitmap) map.get("image");
        // The 640 by 480 picture must come back no larger than 80 on either side.
        assertTrue(thumb.getWidth() <= 80 && thumb.getHeight() <= 80 && thumb.getWidth() > 0);
        assertNull(Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_THUMBNAIL, 500));
    }

    /** A JPEG of the picture, with an Exif block after its start holding thumb as its thumbnail. */
    private static byte[] jpegWithThumbnail(Bitmap picture, byte[] thumb) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] main = jpeg.toByteArray();
        // Ten bytes come before the TIFF data: the APP1 marker, its length, and Exif followed by
        // two zero bytes. The MM after them marks the TIFF data as big-endian, which is the order
        // ByteBuffer writes by default.
        ByteBuffer exif = ByteBuffer.allocate(10 + 56 + thumb.length);
        // The length field counts itself but not the marker, hence capacity minus 2. Further on,
        // the orientation's SHORT value 1 is written as the int 1 << 16, so that it fills the
        // first two bytes of the four-byte value field.
        exif.putShort((short) 0xFFE1).putShort((short) (exif.capacity() - 2)).put("Exif\0\0MM".getBytes());
        // TIFF offsets: IFD0 at 8 with the orientation, IFD1 at 26 with the thumbnail's place, thumbnail at 56
        exif.putShort((short) 42).putInt(8).putShort((short) 1).putShort((short) 0x112).putShort((short) 3).putInt(1)
                .putInt(1 << 16).putInt(26).putShort((short) 2).putShort((short) 0x201).putShort((short) 4).putInt(1)
                .putInt(56).putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0).put(thumb);
        // The Exif block goes right after the two-byte start-of-image marker, ahead of the
        // compressor's own segments.
        jpeg.reset();
        jpeg.write(main, 0, 2);
        jpeg.write(exif.array(), 0, exif.capacity());
        jpeg.write(main, 2, main.length - 2);
        return jpeg.toByteArray();
    }

    /**
     * Native graphics mode makes Robolectric really encode and decode the pictures, which the
     * pixel check below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadThumbOfABigJpegIsItsExifThumbnail() throws Exception {
        Bitmap red = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, thumb);
        // Random grey noise compresses poorly, so the 1600 by 1200 main picture makes the file
        // larger than 524288 bytes, as asserted below.
        int[] grey = new int[1600 * 1200];
        Random random = new Random(1);
        for (int i = 0; i < grey.length; i++) {
            grey[i] = 0xFF000000 | random.nextInt(256) * 0x010101;
        }
        byte[] jpeg = jpegWithThumbnail(Bitmap.createBitmap(grey, 1600, 1200, Bitmap.Config.ARGB_8888), thumb.toByteArray());
        assertTrue(jpeg.length > 524288);
        phone.put("IMG_0003.JPG", jpeg);
        phone.connect();
        phone.wifi.loadThumb(phone.wifi.getRootDirectory().getEntry("IMG_0003.JPG"));
        Bitmap image = (Bitmap) ((Map) Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_THUMBNAIL, 10000).obj).get("image");
        // 80 by 60 is the 160 by 120 Exif thumbnail halved; a red pixel shows the result came from
        // the thumbnail and not from the grey main picture.
        assertEquals(80, image.getWidth());
        assertEquals(60, image.getHeight());
        int pixel = image.getPixel(40, 45);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void streamabilityIsWhatTheCardReported() throws Exception {
        phone.put("CLIP.MP4", new byte[100]);
        phone.connect();
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("CLIP.MP4");
        phone.wifi.checkVideoStreamability(entry);
        // The answer arrives on the file handler, with arg1 1 and the entry as obj.
        Message m = Phone.await(phone.file, DxtWiFi.FILE_MSG_VIDEO_STREAMING_CAPABILITY, 1000);
        assertEquals(1, m.arg1);
        assertSame(entry, m.obj);
    }

    @Test
    public void clearBufferMakesTheNextReadAskTheCardAgain() throws Exception {
        byte[] data = putRandom("A.BIN", 20000);
        phone.connect();
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("A.BIN");
        // The first read fills the buffer, so the second makes no requests; after clearBuffer the
        // count must rise again.
        ConnectTest.contents(entry);
        int requests = phone.card.readRequests();
        assertArrayEquals(data, ConnectTest.contents(entry));
        assertEquals(requests, phone.card.readRequests());
        phone.wifi.clearBuffer();
        assertArrayEquals(data, ConnectTest.contents(entry));
        assertTrue(phone.card.readRequests() > requests);
    }
}
