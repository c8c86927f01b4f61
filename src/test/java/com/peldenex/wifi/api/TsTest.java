/*
 * Checks how DxtWiFi finds a transport stream's play time and thumbnail, for files on the card and
 * for a local file. ts() builds streams in memory from 188-byte packets: a PAT, a PMT naming H.264
 * on PID 0x100, and PES headers carrying PTS values. Card files are queued with
 * loadTsPlayTime_Thumbnail and report on the file handler, and on the directory handler for
 * thumbnails once a scale is enabled. Before each test an avc decoder is listed, and the
 * PictureCodec shadow gives every decoded frame a fixed 64 by 48 picture.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Message;

import de.waldheinz.fs.FsDirectory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TsTest.PictureCodec.class)
public class TsTest {
    @Rule
    public Phone phone = new Phone();

    /** Robolectric's codec, which gives no picture of its own, giving a 64 by 48 grey one. */
    @Implements(MediaCodec.class)
    public static class PictureCodec extends ShadowMediaCodec {
        /**
         * Format 35 is ImageFormat.YUV_420_888: a full-width luma plane of 200 and two half-width
         * chroma planes of 128, which carry no colour, so the picture is flat grey.
         */
        @Implementation
        protected Image getOutputImage(int index) {
            return new Image() {
                public int getFormat() { return 35; }
                public int getWidth() { return 64; }
                public int getHeight() { return 48; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public void close() { }
                public Plane[] getPlanes() {
                    return new Plane[] {plane(64, (byte) 200), plane(32, (byte) 128), plane(32, (byte) 128)};
                }
            };
        }

        /**
         * Each plane is 48 rows of stride bytes, every one set to value.
         */
        private static Image.Plane plane(int stride, byte value) {
            ByteBuffer b = ByteBuffer.allocate(stride * 48);
            while (b.hasRemaining()) {
                b.put(value);
            }
            return new Image.Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return b; }
            };
        }
    }

    /** A transport stream: PAT, a PMT listing H.264 on PID 0x100, video PES with PTS from start to start + seconds. */
    static byte[] ts(long firstPts, int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PAT: pointer 0, table 0, section length 13, and program 1 mapped to PMT PID 0x1000,
        // followed by four bytes in the CRC position.
        out.write(packet(0, true, new byte[] {0, 0, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0, 1, 2, 3, 4}), 0, 188);
        // PMT on PID 0x1000: program 1, PCR on PID 0x100, and one stream of type 0x1B, H.264, on
        // PID 0x100.
        out.write(packet(0x1000, true, new byte[] {0, 2, (byte) 0xB0, 18, 0, 1, (byte) 0xC1, 0, 0, (byte) 0xE1, 0,
                (byte) 0xF0, 0, 0x1B, (byte) 0xE1, 0, (byte) 0xF0, 0, 1, 2, 3, 4}), 0, 188);
        out.write(packet(0x100, true, pes(firstPts)), 0, 188);
        // Of the 150 following packets, those at i = 10, 60 and 110 start a PES with PTS firstPts
        // + i * 3000, 3000 ticks being one frame at 30 per second on the 90 kHz clock; the rest
        // carry three payload bytes.
        for (int i = 0; i < 150; i++) {
            out.write(packet(0x100, i % 50 == 10, i % 50 == 10 ? pes(firstPts + i * 3000) : new byte[] {9, 9, 9}), 0, 188);
        }
        // The last PES sits seconds * 90000 ticks after the first, so ts(900000, 10) spans 1800000
        // - 900000 = 900000 ticks, 10 s. Below 4 seconds the middle PTS values, up to 330000, pass
        // this last one, so ts(0, 1) gives 1 only if the time comes from the last header.
        out.write(packet(0x100, true, pes(firstPts + seconds * 90000L)), 0, 188);
        return out.toByteArray();
    }

    /**
     * Video PES for stream 0xE0 with PTS only (flags 0x80, header length 5), in the 33-bit layout
     * with marker bits, followed by an H.264 start code and 0x65, an IDR slice.
     */
    private static byte[] pes(long pts) {
        return new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22), (byte) (pts >> 14 | 1),
                (byte) (pts >> 7), (byte) (pts << 1 | 1), 0, 0, 0, 1, 0x65, 1, 2, 3};
    }

    /**
     * Sync byte 0x47, payload-unit-start when start is set, a 13-bit PID, and payload only with
     * continuity counter 0; unused bytes stay 0xFF. The payload must fit in 184 bytes.
     */
    private static byte[] packet(int pid, boolean start, byte[] payload) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
        p[2] = (byte) pid;
        p[3] = 0x10;
        System.arraycopy(payload, 0, p, 4, payload.length);
        return p;
    }

    /** A video/avc decoder in Robolectric's codec list, so that the codec can tell its capabilities. */
    @Before
    public void listDecoder() {
        // 2135033992 is COLOR_FormatYUV420Flexible, matching the YUV_420_888 pictures the shadow
        // returns.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(new int[] {2135033992}).build()).build());
    }

    private UdriverFileInfo queue(FsDirectory root, String name) throws Exception {
        // The info is returned so tests can check that the reported message names this very
        // object.
        UdriverFileInfo info = new UdriverFileInfo(name, "/", root.getEntry(name).getFile().getLength(), 0);
        phone.wifi.loadTsPlayTime_Thumbnail(root.getEntry(name), info);
        return info;
    }

    @Test
    public void playTimeIsThePtsSpanAndAThumbnailComesWhenEnabled() throws Exception {
        phone.put("CLIP.TS", ts(900000, 10));
        phone.connect();
        // Scale 2 halves the 64 by 48 decoded picture, hence the 32 by 24 thumbnail below.
        phone.wifi.enableTsThumbnailScale(2);
        UdriverFileInfo info = queue(phone.wifi.getRootDirectory(), "CLIP.TS");
        assertSame(info, Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000).obj);
        assertEquals(10, info.getFilePlayTime());
        Map map = (Map) Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_THUMBNAIL, 10000).obj;
        assertSame(info, map.get("file"));
        Bitmap thumbnail = (Bitmap) map.get("thumbnail");
        assertEquals(32, thumbnail.getWidth());
        assertEquals(24, thumbnail.getHeight());
    }

    @Test
    public void aThumbnailThatFailsTakesNoOtherFilesPlayTime() throws Exception {
        // Removes the decoder listed in listDecoder, so no thumbnail can be made; each file must
        // still report its own time, 1, 2 and 3 s, in queue order.
        ShadowMediaCodecList.reset();
        for (int i = 1; i <= 3; i++) {
            phone.put("CLIP" + i + ".TS", ts(0, i));
        }
        phone.connect();
        phone.wifi.enableTsThumbnailScale(2);
        FsDirectory root = phone.wifi.getRootDirectory();
        UdriverFileInfo[] infos = {queue(root, "CLIP1.TS"), queue(root, "CLIP2.TS"), queue(root, "CLIP3.TS")};
        for (int i = 0; i < 3; i++) {
            assertSame(infos[i], Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000).obj);
            assertEquals(i + 1, infos[i].getFilePlayTime());
        }
    }

    @Test
    public void aFileThatIsNotTsOrIsEmptyHasNoPlayTime() throws Exception {
        // 5000 zero bytes, with no sync byte anywhere.
        phone.put("NOT.TS", new byte[5000]);
        phone.put("EMPTY.TS", new byte[0]);
        // TS packets, but no PAT and no video
        ByteArrayOutputStream nulls = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            nulls.write(packet(0x1FFF, false, new byte[0]), 0, 188);
        }
        phone.put("NOVIDEO.TS", nulls.toByteArray());
        // video whose PES headers carry no PTS
        byte[] noPts = ts(0, 3);
        // Offset 11 is byte 7 of a PES header after the 4-byte TS header, its PTS flags, so the
        // headers keep no PTS; in packets without a header it falls on stuffing.
        for (int p = 2 * 188; p < noPts.length; p += 188) {
            noPts[p + 11] = 0;
        }
        phone.put("NOPTS.TS", noPts);
        phone.put("GOOD.TS", ts(0, 3));
        phone.connect();
        FsDirectory root = phone.wifi.getRootDirectory();
        UdriverFileInfo not = queue(root, "NOT.TS");
        queue(root, "EMPTY.TS");
        UdriverFileInfo noVideo = queue(root, "NOVIDEO.TS");
        UdriverFileInfo noPtsInfo = queue(root, "NOPTS.TS");
        UdriverFileInfo good = queue(root, "GOOD.TS");
        // The awaits take messages in arrival order; EMPTY.TS must send no play-time message, or
        // the second await would return its info instead of noVideo.
        Message first = Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000);
        assertSame(not, first.obj);
        assertEquals(0, not.getFilePlayTime());
        assertSame(noVideo, Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000).obj);
        assertSame(noPtsInfo, Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000).obj);
        assertEquals(0, noPtsInfo.getFilePlayTime());
        assertSame(good, Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000).obj);
        assertEquals(3, good.getFilePlayTime());
        // No thumbnail scale was enabled in this test, so not even GOOD.TS may send a thumbnail.
        assertNull(Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_THUMBNAIL, 500));
    }

    @Test
    public void aStoppedQueueWaitsUntilContinued() throws Exception {
        phone.put("CLIP.TS", ts(0, 5));
        phone.connect();
        // Stopped before the file is queued, so nothing may arrive within 1.5 s; after
        // continueGetTsThumbnail the time comes.
        phone.wifi.stopGetTsThumbnail();
        UdriverFileInfo info = queue(phone.wifi.getRootDirectory(), "CLIP.TS");
        assertNull(Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 1500));
        phone.wifi.continueGetTsThumbnail();
        assertSame(info, Phone.await(phone.file, DxtWiFi.FILE_MSG_TS_FILE_PLAY_TIME, 10000).obj);
        assertEquals(5, info.getFilePlayTime());
    }

    @Test
    public void aLocalTsFileGivesItsPlayTime() throws Exception {
        File local = phone.put("local.ts", ts(450000, 42));
        // The first PTS is 450000, 5 s, and the last is 4230000, 47 s; 42 is their difference, not
        // the last value.
        assertEquals(42, DxtWiFi.getLocalTsTimeThumbnail(local).getPlayTime());
        // a last frame of 131 KB: its PES header starts more than 94,000 bytes before the end
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        big.write(ts(0, 40));
        for (int i = 0; i < 700; i++) {
            big.write(packet(0x100, false, new byte[] {9}));
        }
        assertEquals(40, DxtWiFi.getLocalTsTimeThumbnail(phone.put("big.ts", big.toByteArray())).getPlayTime());
        // Plain text, with no packets at all, gives a play time of 0.
        assertEquals(0, DxtWiFi.getLocalTsTimeThumbnail(phone.put("text.ts", "no video".getBytes())).getPlayTime());
    }
}
