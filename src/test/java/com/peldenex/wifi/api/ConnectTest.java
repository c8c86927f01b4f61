/*
 * Checks that DxtWiFi, started on loopback against a card built from the rule's temporary folder,
 * finds the card, logs in or refuses, reports ready, lists the root and reads files back byte for
 * byte. Each test puts files into the folder before starting. Results arrive as messages on
 * recording handlers. Phone.await idles the main looper and removes the first message of the asked
 * kind, so awaits for different kinds don't depend on arrival order.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Message;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WiFiSDDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void startFindsLogsInAndListsTheRoot() throws Exception {
        byte[] text = "hello card".getBytes();
        // 70000 random bytes from a fixed seed, so the expected contents are the same on every
        // run.
        byte[] photo = new byte[70000];
        new java.util.Random(1).nextBytes(photo);
        phone.put("HELLO.TXT", text);
        phone.put("DCIM/photo one.jpg", photo);
        // Builds a 16 MiB card (16 << 20 bytes) that accepts admin/admin, then logs in with the
        // given pair.
        phone.start(16, "admin", "admin");

        Message found = Phone.await(phone.login, DxtWiFi.DEVICE_FOUND, 10000);
        assertTrue(found.obj instanceof WiFiSDDevice);
        // arg1 of LOGIN_RESULT is 1 for accepted credentials and 0 for refused ones, as the
        // wrong-password tests show.
        assertEquals(1, Phone.await(phone.login, DxtWiFi.LOGIN_RESULT, 10000).arg1);
        assertNotNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 10000));
        FsDirectory root = (FsDirectory) Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_ROOT_READY, 1000).obj;

        // Keyed by name, so the checks below don't depend on the order in which the directory
        // yields its entries.
        Map<String, FsDirectoryEntry> entries = new HashMap<>();
        for (FsDirectoryEntry e : root) {
            entries.put(e.getName(), e);
        }
        assertArrayEquals(text, contents(entries.get("HELLO.TXT")));
        FsDirectoryEntry dcim = entries.get("DCIM");
        assertTrue(dcim.isDirectory());
        FsDirectoryEntry one = dcim.getDirectory().getEntry("photo one.jpg");
        assertEquals(photo.length, one.getFile().getLength());
        assertArrayEquals(photo, contents(one));
    }

    @Test
    public void wrongPasswordIsRefusedAndNeverReady() throws Exception {
        phone.start(16, "admin", "nimda");
        assertEquals(0, Phone.await(phone.login, DxtWiFi.LOGIN_RESULT, 10000).arg1);
        // await returns null once its 2000 ms pass, so null here means no DEVICE_READY came in
        // that time.
        assertNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 2000));
    }

    @Test
    public void authenticateLogsInAgain() throws Exception {
        phone.connect();
        // connect() leaves the LOGIN_RESULT of its own login in the list; without this clear the
        // next await would return that old 1 instead of the 0 for the wrong password.
        phone.login.clear();
        phone.wifi.authenticate("admin", "wrong");
        assertEquals(0, Phone.await(phone.login, DxtWiFi.LOGIN_RESULT, 5000).arg1);
        phone.wifi.authenticate("admin", "admin");
        assertEquals(1, Phone.await(phone.login, DxtWiFi.LOGIN_RESULT, 5000).arg1);
    }

    @Test
    public void aLostPacketIsAskedForAgainAndASilentCardFailsTheRead() throws Exception {
        byte[] data = new byte[40000];
        new java.util.Random(2).nextBytes(data);
        phone.put("DATA.BIN", data);
        phone.connect();
        FsDirectoryEntry entry = phone.wifi.getRootDirectory().getEntry("DATA.BIN");
        // Drops blocks read while listing, so the read below has to go to the card and meets the
        // dropped packet.
        phone.wifi.clearBuffer();
        phone.card.dropNextDataPacket();
        int before = phone.card.readRequests();
        assertArrayEquals(data, contents(entry));
        // The data matches only if the missing packet was fetched again, and the request count
        // must grow by at least two.
        assertTrue(phone.card.readRequests() > before + 1);

        // Without this second clear the read would be served from the buffer and would never reach
        // the silent card.
        phone.wifi.clearBuffer();
        phone.card.setSilent(true);
        try {
            contents(entry);
            fail("read from a silent card");
        } catch (java.io.IOException expected) {
        }
    }

    /**
     * Reads the whole file from offset 0 into a heap buffer sized by its length; the int cast
     * limits it to files under 2 GiB, and array() returns that buffer's full backing array.
     */
    static byte[] contents(FsDirectoryEntry entry) throws Exception {
        ByteBuffer b = ByteBuffer.allocate((int) entry.getFile().getLength());
        entry.getFile().read(0, b);
        return b.array();
    }
}
