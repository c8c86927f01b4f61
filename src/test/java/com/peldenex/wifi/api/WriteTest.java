/*
 * Checks the write side of DxtWiFi against the card. It covers leave to write and its end, folders
 * and files added then flushed, writes into an open file up to a full disk, deletes, and formats
 * with progress. It also covers short names beside existing entries, entry and cluster counts, and
 * free space. Outcomes are read back through phone.card.openImage(), a FAT view of the card
 * separate from DxtWiFi's own. Delete and format results land in result, where what 1 means done
 * and 0 means failed.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriteTest {
    @Rule
    public Phone phone = new Phone();
    private final List<Message> result = new ArrayList<>();

    /**
     * Seeded with the length, so a given size always yields the same bytes.
     */
    private static byte[] random(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    @Test
    public void writeDataStartIsTheCardsAnswerAndStopReachesIt() throws Exception {
        phone.connect();
        assertTrue(phone.wifi.writeDataStart());
        // With writes refused, the card's answer turns writeDataStart false; they are allowed
        // again before writeDataStop.
        phone.card.setRefuseWrites(true);
        assertFalse(phone.wifi.writeDataStart());
        phone.card.setRefuseWrites(false);

        phone.wifi.setWriteFileStartTime(1234567L);
        phone.wifi.writeDataStop();
        phone.wifi.startHeartBeatPacket();
        // 1234567 ms comes back as 1234000, with the part under a second dropped; the value
        // appears only later, so the check polls for up to 5 s.
        assertTrue(Phone.until(() -> phone.wifi.getLastWriteDateTime(false) == 1234000L, 5000));
    }

    @Test
    public void addDirectoryAndAddFileReachTheCardOnFlush() throws Exception {
        phone.connect();
        byte[] data = random(300000);
        File local = phone.put("local/upload.bin", data);
        FsDirectory root = phone.wifi.getRootDirectory();
        FsDirectoryEntry folder = phone.wifi.addDirectory(root, "Uploads");
        phone.wifi.addFile(folder.getDirectory(), "upload.bin", local);
        // The new entries are looked for in the card's image only after flush.
        phone.wifi.flush();

        FsDirectoryEntry copy = phone.card.openImage().getRoot().getEntry("Uploads").getDirectory().getEntry("upload.bin");
        assertArrayEquals(data, ConnectTest.contents(copy));
    }

    @Test
    public void writeDataToFileWritesAndReportsDoneOrDiskFull() throws Exception {
        // An 8 MiB card, so the 9 MiB write below (9 << 20 = 9437184 bytes) cannot fit.
        phone.start(8, "admin", "admin");
        assertNotNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 20000));
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().addFile("LOG.TXT");
        FsFile file = entry.getFile();
        byte[] data = random(5000);
        phone.wifi.WriteDataToFile(file, 0, ByteBuffer.wrap(data));
        Message done = Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_WRITE_FILE_DONE, 10000);
        // The DONE message carries the file that was written to.
        assertEquals(file, done.obj);
        phone.wifi.flush();
        assertArrayEquals(data, ConnectTest.contents(phone.card.openImage().getRoot().getEntry("LOG.TXT")));

        phone.wifi.WriteDataToFile(file, 5000, ByteBuffer.allocate(9 << 20));
        Message full = Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_WRITE_FILE_ERROR, 20000);
        // arg1 1 with the text Disk Full reports the lack of room.
        assertEquals(1, full.arg1);
        assertEquals("Disk Full", full.obj);
    }

    @Test
    public void deleteFileRemovesItOrGetsZeroWhenTheCardRefuses() throws Exception {
        phone.put("GONE.JPG", random(3000));
        phone.put("KEPT.JPG", random(3000));
        phone.connect();
        phone.wifi.setdeleteHandler(Phone.recorder(result));
        // The root is listed while writes are allowed, and the same listing serves the refused
        // delete.
        FsDirectory root = phone.wifi.getRootDirectory();
        phone.wifi.deleteFile(root.getEntry("GONE.JPG"));
        // what 1 marks the delete as done; with writes refused it is 0 and the file stays in the
        // image.
        assertNotNull(Phone.await(result, 1, 10000));
        assertNull(phone.card.openImage().getRoot().getEntry("GONE.JPG"));

        phone.card.setRefuseWrites(true);
        phone.wifi.deleteFile(root.getEntry("KEPT.JPG"));
        assertNotNull(Phone.await(result, 0, 10000));
        assertNotNull(phone.card.openImage().getRoot().getEntry("KEPT.JPG"));
    }

    @Test
    public void formatLeavesAnEmptyFat32Volume() throws Exception {
        phone.put("OLD.JPG", random(1000));
        // 2304 MiB, 2304 << 20 bytes, a card large enough for the format to produce FAT32.
        phone.start(2304, "admin", "admin");
        assertNotNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 30000));
        phone.wifi.setFormatHandler(Phone.recorder(result));
        phone.wifi.formatSDCard();
        // The first DEVICE_READY was already removed by the await above, so this one can only be
        // the ready sent after the format.
        assertNotNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 30000));

        // Every progress message has what 1 and the same total in arg2, while arg1 climbs without
        // falling to that total.
        int total = result.get(0).arg2;
        int last = -1;
        for (Message m : result) {
            assertEquals(1, m.what);
            assertEquals(total, m.arg2);
            assertTrue(m.arg1 >= last);
            last = m.arg1;
        }
        assertEquals(total, last);
        FatFileSystem image = phone.card.openImage();
        assertEquals(FatType.FAT32, image.getFatType());
        // Both the image and DxtWiFi's own listing must show an empty root.
        assertFalse(image.getRoot().iterator().hasNext());
        assertEquals("FAT32", phone.wifi.getFatType());
        assertFalse(phone.wifi.getRootDirectory().iterator().hasNext());
    }

    @Test
    public void aFormatTheCardRefusesLeavesItsFiles() throws Exception {
        phone.put("KEPT.JPG", random(1000));
        phone.connect();
        phone.card.setRefuseWrites(true);
        phone.wifi.setFormatHandler(Phone.recorder(result));
        phone.wifi.formatSDCard();
        // A refused format sends 0 and no 1 within 2 s, and the file keeps its 1000 bytes both on
        // the card and in DxtWiFi's listing.
        assertNotNull(Phone.await(result, 0, 10000));
        assertNull(Phone.await(result, 1, 2000));
        assertNotNull(phone.card.openImage().getRoot().getEntry("KEPT.JPG"));
        assertEquals(1000, phone.wifi.getRootDirectory().getEntry("KEPT.JPG").getFile().getLength());

        // a transfer that does not stop within the 3 s the format gives it
        phone.card.setRefuseWrites(false);
        WiFiSDManager.fileBusy.set(true);
        phone.wifi.formatSDCard();
        assertNotNull(Phone.await(result, 0, 10000));
        assertNull(Phone.await(result, 1, 1000));
        // fileBusy is a static flag, and leaving it set would carry into later tests, so it is
        // cleared once the failure has been seen.
        WiFiSDManager.fileBusy.set(false);
        assertNotNull(phone.card.openImage().getRoot().getEntry("KEPT.JPG"));

        // the card stops answering once the format has begun: 0 comes with the progress made
        phone.wifi.setFormatHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                phone.card.setSilent(true);
                return super.sendMessageAtTime(msg, uptimeMillis);
            }

            @Override
            public void handleMessage(Message msg) {
                result.add(Message.obtain(msg));
            }
        });
        phone.wifi.formatSDCard();
        // The earlier 0 messages were removed by the awaits above, so this match belongs to the
        // third format.
        Message failed = Phone.await(result, 0, 20000);
        assertEquals(0, failed.arg1);
        assertTrue(failed.arg2 > 0);
    }

    @Test
    public void uploadsKeepTheShortNamesOfEntriesAlreadyOnTheCard() throws Exception {
        byte[] old = random(2000);
        phone.put("holiday 01.jpg", old);
        phone.put("Vacation 2023/note.txt", old);
        phone.connect();
        byte[] data = random(3000);
        FsDirectory root = phone.wifi.getRootDirectory();
        // holiday 02.jpg and Vacation 2024 begin like the names already on the card, so their 8.3
        // short names would clash with those of the existing entries unless new ones are chosen.
        // The old entries must still read back unchanged.
        phone.wifi.addFile(root, "holiday 02.jpg", phone.put("local/new.jpg", data));
        phone.wifi.addDirectory(root, "Vacation 2024");
        phone.wifi.flush();
        FsDirectory card = phone.card.openImage().getRoot();
        assertArrayEquals(old, ConnectTest.contents(card.getEntry("holiday 01.jpg")));
        assertArrayEquals(old, ConnectTest.contents(card.getEntry("Vacation 2023").getDirectory().getEntry("note.txt")));
        assertArrayEquals(data, ConnectTest.contents(card.getEntry("holiday 02.jpg")));
        assertTrue(card.getEntry("Vacation 2024").isDirectory());
    }

    @Test
    public void addFileOfAMissingLocalFileLeavesNoEntry() throws Exception {
        phone.connect();
        try {
            // The missing local file throws FileNotFoundException and, even after flush, leaves no
            // entry.
            phone.wifi.addFile(phone.wifi.getRootDirectory(), "ghost.bin", new File("no-such-file"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        phone.wifi.flush();
        assertNull(phone.card.openImage().getRoot().getEntry("ghost.bin"));
    }

    @Test
    public void calculateFileUseSizeCountsEntriesAndClusters() throws Exception {
        phone.connect();
        // The expected counts imply 2048-byte clusters: 5000 bytes need 3 and 2048 bytes need 1,
        // and 2048 over 32-byte entries gives 64 per cluster. IMG_0001.JPG fits 8.3, so it takes
        // one entry.
        FileSizeInfo plain = phone.wifi.calculateFileUseSize("/DCIM/IMG_0001.JPG", 5000);
        assertEquals(1, plain.getEntryCnt());
        assertEquals(3, plain.getFileClusterCnt());
        assertEquals(64, plain.getEntryCntPerCluster());
        // a rather long name.jpeg has 23 characters, so it needs two long-name entries of 13
        // characters each plus the short entry, 3 in all.
        FileSizeInfo longName = phone.wifi.calculateFileUseSize("/DCIM/a rather long name.jpeg", 2048);
        assertEquals(3, longName.getEntryCnt());
        assertEquals(1, longName.getFileClusterCnt());
    }

    @Test
    public void getFreeSizeIsTheCardsFreeClusterCount() throws Exception {
        phone.connect();
        long before = phone.wifi.getFreeSize();
        phone.wifi.chkPreWriteStatus();
        File local = phone.put("local/ten.bin", random(10000));
        phone.wifi.addFile(phone.wifi.getRootDirectory(), "TEN.BIN", local);
        phone.wifi.flush();
        // 10000 bytes take 5 clusters of 2048 (4.88 rounded up), so the free count drops by 5.
        assertEquals(before - 5, phone.wifi.getFreeSize());
    }
}
