/*
 * Checks DxtWiFi's card-control calls under Robolectric: reading and storing the Wi-Fi record,
 * op-mode and USB switching, polling, heartbeat file discovery, the card's logo and a network
 * change. Each test drives the Phone rule's card and awaits Messages on the rule's info, login,
 * dev, file or directory lists, where a null means nothing arrived within the timeout. The two
 * helpers pick Wi-Fi records out of the info messages and cut them from their buffers for
 * byte-wise comparison.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Message;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import unnamed.WifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    @Rule
    public Phone phone = new Phone();

    private static byte[] record(WifiInfo info) {
        // Cuts the 464-byte record out at the info's offset, so two records can be compared byte
        // for byte whatever buffer they sit in.
        return Arrays.copyOfRange(info.getData(), info.getOffset(), info.getOffset() + 464);
    }

    /** The next Wi-Fi record the info handler gets whose SSID starts with the given text. */
    private WifiInfo awaitRecord(String ssid) {
        // Records whose SSID, 64 bytes into the record, does not start with the text are skipped;
        // each await has its own 5 s window, so the whole search can take longer.
        for (Message m; (m = Phone.await(phone.info, DxtWiFi.INFO_MSG_READY, 5000)) != null; ) {
            WifiInfo info = (WifiInfo) m.obj;
            if (new String(info.getData(), info.getOffset() + 64, ssid.length()).equals(ssid)) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void getWifiInfoGivesTheCardsRecordAndUpdateStoresANewOne() throws Exception {
        phone.connect();
        phone.wifi.getWifiInfo();
        WifiInfo info = awaitRecord("STANDIN");
        assertEquals(7, info.getData()[info.getOffset() + 2]);

        // The SSID is changed in place and the record saved before the update, so the later
        // read-back has to match what was sent byte for byte, showing the card stored the whole
        // record.
        byte[] ssid = "HOMENET".getBytes();
        System.arraycopy(ssid, 0, info.getData(), info.getOffset() + 64, ssid.length);
        byte[] sent = record(info);
        phone.wifi.updateWiFiInfo(info);
        assertNotNull(awaitRecord("HOMENET"));
        phone.wifi.getWifiInfo();
        assertArrayEquals(sent, record(awaitRecord("HOMENET")));
    }

    @Test
    public void getWifiInfoWithoutAnAnswerIsError100() throws Exception {
        phone.connect();
        // A silent card ends the read with a DEVICE_ERROR on the login handler carrying that text.
        phone.card.setSilent(true);
        phone.wifi.getWifiInfo();
        Message error = Phone.await(phone.login, DxtWiFi.DEVICE_ERROR, 10000);
        assertEquals("error on reading SD data", error.obj);
    }

    @Test
    public void theWifiCheckRunsOnlyEveryFiftyTicksOnceConnected() throws Exception {
        WiFiSDManager.tickCount = 48;
        phone.connect();
        phone.info.clear();
        // An await for what -1 serves as a plain 2 s pause while messages collect; at most one
        // Wi-Fi record may arrive in it.
        Phone.await(phone.info, -1, 2000);
        assertTrue(phone.info.stream().filter(m -> m.what == DxtWiFi.INFO_MSG_READY).count() <= 1);
    }

    @Test
    public void swapWiFiOpModeSwitchesTheCard() throws Exception {
        phone.connect();
        // Each switch is confirmed by OP_MODE_CHANGED, and the card follows: true with 2 puts it
        // in mode 1, false with 0 back in mode 0.
        phone.wifi.SwapWiFiOPMode(true, 2);
        assertNotNull(Phone.await(phone.info, DxtWiFi.OP_MODE_CHANGED, 5000));
        assertEquals(1, phone.card.mode());
        phone.wifi.SwapWiFiOPMode(false, 0);
        assertNotNull(Phone.await(phone.info, DxtWiFi.OP_MODE_CHANGED, 5000));
        assertEquals(0, phone.card.mode());
    }

    @Test
    public void pollingTellsDevHandlersWhenTheCardStopsAnswering() throws Exception {
        phone.connect();
        phone.wifi.enablePollingWSD(true);
        // No dev message for 3 s while the card answers, then one within 20 s once it is silent.
        // After polling is turned off, the 2.5 s pause lets messages already under way arrive
        // before the list is cleared, so the last 3 s wait sees only new ones.
        assertNull(Phone.await(phone.dev, 0, 3000));
        phone.card.setSilent(true);
        assertNotNull(Phone.await(phone.dev, 0, 20000));
        phone.wifi.enablePollingWSD(false);
        Phone.await(phone.dev, -1, 2500);
        phone.dev.clear();
        assertNull(Phone.await(phone.dev, 0, 3000));
    }

    @Test
    public void heartbeatFindsTheCamerasNewFileAndStopsWhenStopped() throws Exception {
        phone.put("DCIM/OLD.JPG", new byte[100]);
        phone.connect();
        // With beats every 200 ms, the card's new file brings FILE_MSG_DATA_UPDATED and a rebuilt
        // root listing NEW.JPG at 1234 bytes. After stopping, the 500 ms sleep lets a beat already
        // sent finish before the later file is added.
        phone.wifi.setHeartBeatPacketInterval(200);
        phone.wifi.startHeartBeatPacket();
        phone.card.addFile("DCIM/NEW.JPG", new byte[1234]);
        assertNotNull(Phone.await(phone.file, DxtWiFi.FILE_MSG_DATA_UPDATED, 10000));
        FsDirectory root = (FsDirectory) Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_ROOT_READY, 10000).obj;
        assertEquals(1234, root.getEntry("DCIM").getDirectory().getEntry("NEW.JPG").getFile().getLength());

        phone.wifi.stopHeartBeatPacket();
        Thread.sleep(500);
        phone.card.addFile("DCIM/LATER.JPG", new byte[10]);
        assertNull(Phone.await(phone.file, DxtWiFi.FILE_MSG_DATA_UPDATED, 2000));
    }

    @Test
    public void newFilesAreFoundAfterTheLastWriteTime() throws Exception {
        // The old file's modification time is set so getLastWriteDateTime, with false and with
        // true, can be checked against that exact value.
        phone.put("DCIM/100/OLD.JPG", new byte[100]).setLastModified(1577836800000L);
        phone.connect();
        phone.wifi.startHeartBeatPacket();
        assertTrue(Phone.until(() -> phone.wifi.getLastWriteDateTime(false) == 1577836800000L, 5000));
        assertEquals(1577836800000L, phone.wifi.getLastWriteDateTime(true));
        phone.card.addFile("DCIM/101/NEW.JPG", new byte[500]);
        assertNotNull(Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_ROOT_READY, 10000));

        // getNewFile and loadNewReceiveFile each post a scanned directory holding the new file,
        // and loadNewShotImage(0, 0) posts loading progress for it with arg1 0.
        phone.wifi.getNewFile();
        FsDirectory scanned = (FsDirectory) Phone.await(phone.file, DxtWiFi.FILE_MSG_FILE_SCAN, 5000).obj;
        assertNotNull(scanned.getEntry("NEW.JPG"));
        phone.wifi.loadNewReceiveFile();
        assertNotNull(((FsDirectory) Phone.await(phone.file, DxtWiFi.FILE_MSG_FILE_SCAN, 5000).obj).getEntry("NEW.JPG"));

        phone.wifi.loadNewShotImage(0, 0);
        Message shot = Phone.await(phone.file, DxtWiFi.FILE_MSG_LOADING_PROGRESS, 5000);
        assertEquals("NEW.JPG", ((FsDirectoryEntry) shot.obj).getName());
        assertEquals(0, shot.arg1);
    }

    @Test
    public void usbFramesReachTheCardAndItsAnswerTheManager() throws Exception {
        phone.connect();
        // The card's USB state and the manager's usbState both follow each switch.
        phone.wifi.turnOnUsb();
        assertTrue(Phone.until(() -> WiFiSDManager.instance.usbState == 1, 5000));
        assertEquals(1, phone.card.usb());
        phone.wifi.turnOffUsb();
        assertTrue(Phone.until(() -> WiFiSDManager.instance.usbState == 0, 5000));
        assertEquals(0, phone.card.usb());
    }

    @Test
    public void theCardsLogoReachesTheLogoHandler() throws Exception {
        Bitmap logo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<Message> shown = new ArrayList<>();
        // The card gets its logo and the display handler is set before start, so the logo coming
        // in during connection reaches the handler as a 32-pixel-wide Bitmap under what 1.
        phone.prepare(16);
        phone.card.setLogo(png.toByteArray());
        phone.wifi.setLogoDisplayHandler(Phone.recorder(shown));
        phone.wifi.start("wifisd", "admin", "admin");
        Bitmap bmp = (Bitmap) Phone.await(shown, 1, 10000).obj;
        assertEquals(32, bmp.getWidth());
        assertTrue(phone.wifi.isSupportLogo());
    }

    @Test
    public void aCardWithoutALogoSaysSo() throws Exception {
        phone.connect();
        // A card given no logo reports none.
        assertFalse(phone.wifi.isSupportLogo());
    }

    @Test
    public void aNewNetworkRebuildsTheReceiverAndTheCardStillAnswers() throws Exception {
        phone.connect();
        UDPReceiver before = WiFiSDManager.instance.receiver;
        // The call registers a network callback; firing onAvailable replaces the manager's
        // UDPReceiver and removes the callback, and a Wi-Fi record still arrives through the new
        // receiver.
        phone.wifi.enableWifiWithCallularIsActivity();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(7));
        assertNotSame(before, WiFiSDManager.instance.receiver);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        phone.wifi.getWifiInfo();
        assertNotNull(awaitRecord("STANDIN"));
    }
}
