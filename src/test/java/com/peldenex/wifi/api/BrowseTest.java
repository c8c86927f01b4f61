/*
 * Checks DxtWiFi's browsing and card-fact methods under Robolectric, each through the Phone rule:
 * files are put on its card, connect brings up phone.wifi, and results are read either directly or
 * as Messages awaited on the rule's directory and login lists. Some tests first start
 * DxtWiFi.startSDCard without a card to check the idle state, then close it before the connected
 * part. A null from Phone.await means nothing with that what arrived in time, which is how the
 * tests show that a message never comes.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void getDirectoryListsFoldersAndACancelledWaitingOneNeverComes() throws Exception {
        // The three files differ in length, so a directory read can be matched to its folder by
        // its file's size.
        phone.put("A/A1.TXT", new byte[10]);
        phone.put("B/B1.TXT", new byte[20]);
        phone.put("C/C1.TXT", new byte[30]);
        phone.connect();
        FsDirectory root = phone.wifi.getRootDirectory();
        FsDirectoryEntry a = root.getEntry("A");
        FsDirectoryEntry b = root.getEntry("B");
        phone.wifi.clearBuffer();
        // While the card is silent the three directory reads stay pending, so the cancellations
        // below land while A's read is under way and C's has not started; the request count taken
        // before them lets the wait see A's read reach the card.
        phone.card.setSilent(true);
        int requests = phone.card.readRequests();
        phone.wifi.getDirectory(a);
        phone.wifi.getDirectory(b);
        phone.wifi.getDirectory(root.getEntry("C"));
        // Waits up to 5 s for the card to see at least one new read request, which is A's.
        assertTrue(Phone.until(() -> phone.card.readRequests() > requests, 5000));
        // A is being read, so it comes all the same, and B after it; C is still waiting
        phone.wifi.cancelDirectoryReading(a);
        phone.wifi.cancelDirectoryReading(root.getEntry("C"));
        phone.card.setSilent(false);
        // Once the card answers again, the ready messages come in request order: A first, with its
        // 10-byte file read correctly, then B. The null after a further 1.5 s shows C's cancelled
        // read never reports.
        assertSame(a, Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_READY, 10000).obj);
        assertEquals(10, a.getDirectory().getEntry("A1.TXT").getFile().getLength());
        assertSame(b, Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_READY, 5000).obj);
        assertNull(Phone.await(phone.directory, DxtWiFi.DIRECTORY_MSG_READY, 1500));

        // The same folder read twice compares equal, and two different folders do not.
        assertTrue(phone.wifi.compareDirectory(a.getDirectory(), root.getEntry("A").getDirectory()));
        assertFalse(phone.wifi.compareDirectory(a.getDirectory(), b.getDirectory()));
    }

    @Test
    public void fileToFsEntryFindsFilesInTheRootAndInFolders() throws Exception {
        phone.put("ROOT.TXT", new byte[3]);
        phone.put("DCIM/IMG_0001.JPG", new byte[5]);
        phone.put("DCIM/100CANON/IMG_0001.JPG", new byte[7]);
        phone.connect();
        // The first argument is the file's name and the second its slash-ended folder, so the 3-,
        // 5- and 7-byte files tell apart the root, one folder deep and the same name two folders
        // deep; a name that is not there gives null.
        FsDirectoryEntry inRoot = phone.wifi.fileToFsEntry(new UdriverFileInfo("ROOT.TXT", "/", 3, 0));
        assertEquals(3, inRoot.getFile().getLength());
        FsDirectoryEntry inDcim = phone.wifi.fileToFsEntry(new UdriverFileInfo("IMG_0001.JPG", "/DCIM/", 5, 0));
        assertEquals(5, inDcim.getFile().getLength());
        FsDirectoryEntry twoDeep = phone.wifi.fileToFsEntry(new UdriverFileInfo("IMG_0001.JPG", "/DCIM/100CANON/", 7, 0));
        assertEquals(7, twoDeep.getFile().getLength());
        assertNull(phone.wifi.fileToFsEntry(new UdriverFileInfo("NONE.JPG", "/DCIM/", 5, 0)));
    }

    @Test
    public void theCardsFactsAreEmptyBeforeItIsFoundThenWhatItReported() throws Exception {
        // Before any card is found, every fact is an empty string, zero or false.
        DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), false, false, 480, 800);
        DxtWiFi idle = DxtWiFi.sdCard;
        assertEquals("", idle.getVolumeLabel());
        assertEquals("", idle.getFatType());
        assertEquals(0, idle.getCapacity());
        assertEquals(0, idle.getFreeSpace());
        assertEquals("", idle.getMacAddress() + idle.getIP() + idle.getFirmwareVersion() + idle.getSubVersion());
        assertFalse(idle.isCardConnected() || idle.getRootDirectoryReady() || idle.isAPMode());
        idle.closeDevice(false);

        // A 100000-byte file, so the free space has to fall at least that far below the 16 MiB
        // capacity.
        phone.put("FILE.BIN", new byte[100000]);
        phone.connect();
        DxtWiFi wifi = phone.wifi;
        assertEquals("STANDIN", wifi.getVolumeLabel().trim());
        assertEquals("FAT16", wifi.getFatType());
        assertEquals(16 << 20, wifi.getCapacity());
        // The cluster size in bytes is the entries per cluster times the 32-byte directory entry,
        // for example 128 entries giving 4096 bytes; free space has to be a whole number of
        // clusters.
        long clusterSize = wifi.calculateFileUseSize("/X.BIN", 1).getEntryCntPerCluster() * 32L;
        long free = wifi.getFreeSpace();
        assertTrue(free > (15 << 20) && free <= (16 << 20) - 100000);
        assertEquals(0, free % clusterSize);
        assertEquals("02:00:00:5D:00:01", wifi.getMacAddress());
        assertEquals("127.0.0.1", wifi.getIP());
        assertEquals("Ver 4.0.0", wifi.getFirmwareVersion());
        assertEquals("SD", wifi.getSubVersion());
        assertEquals("lib_v1.16", wifi.getLibVersion());
        assertTrue(wifi.isCardConnected() && wifi.getRootDirectoryReady() && wifi.isAPMode());

        // with no file system open and none being built, the wait for one ends
        WiFiSDManager.instance.device.reset();
        // Running getFreeSpace behind a FutureTask makes a wait that never ends fail at the 20 s
        // get timeout instead of blocking the run; as a daemon, a stuck thread also cannot keep
        // the JVM alive. The answer has to match the free space read before the reset.
        FutureTask<Long> again = new FutureTask<>(wifi::getFreeSpace);
        Thread asking = new Thread(again);
        asking.setDaemon(true);
        asking.start();
        assertEquals(free, (long) again.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void checkDeviceReadyRepeatsOnlyOnceReady() throws Exception {
        DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), false, false, 480, 800);
        DxtWiFi.sdCard.addLoginHandler(Phone.recorder(phone.login));
        // Started but never connected, DxtWiFi posts no DEVICE_READY within 200 ms; once
        // connected, it posts one within 1 s.
        DxtWiFi.sdCard.checkDEVICE_READY();
        assertNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 200));
        DxtWiFi.sdCard.closeDevice(false);

        phone.connect();
        phone.wifi.checkDEVICE_READY();
        assertNotNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 1000));
    }

    @Test
    public void setUserAccountIsWhatTheNextLoginSends() throws Exception {
        // The rule starts with a wrong password, so a LOGIN_RESULT with arg1 1 shows the next
        // login used the account set afterwards.
        phone.start(16, "admin", "wrong");
        phone.wifi.setUserAccount("admin", "admin");
        assertEquals(1, Phone.await(phone.login, DxtWiFi.LOGIN_RESULT, 10000).arg1);

        phone.wifi.updateFolder("photos");
        assertEquals("photos", phone.wifi.getFolder());
        // getMyIp returns the address the shadowed WifiManager's connection info carries.
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf(wifiManager).setConnectionInfo(info);
        assertEquals("10.1.2.3", phone.wifi.getMyIp());
    }

    @Test
    public void closeDeviceFreesThePortAndTheCardConnectsAgain() throws Exception {
        phone.connect();
        phone.wifi.closeDevice(false);
        // Binding a new socket to UDP port 28001 throws if closeDevice(false) has not let go of
        // it.
        new DatagramSocket(28001).close();

        phone.login.clear();
        // A fresh instance replaces phone.wifi, so the loopback address and the login recorder are
        // set on it again before start, which must reach DEVICE_READY within 20 s.
        DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), false, false, 480, 800);
        phone.wifi = DxtWiFi.sdCard;
        phone.wifi.setMyIp("127.0.0.1");
        phone.wifi.addLoginHandler(Phone.recorder(phone.login));
        phone.wifi.start("again", "admin", "admin");
        assertNotNull(Phone.await(phone.login, DxtWiFi.DEVICE_READY, 20000));
        assertNotNull(phone.wifi.getRootDirectory());
    }

    @Test
    public void storagePathIsTheVolumeWhoseRemovabilityMatches() {
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        DxtWiFi.startSDCard(context, false, false, 480, 800);
        // With no volumes it gives null; once both exist, it gives the path of the volume whose
        // removable flag equals the boolean argument.
        assertNull(DxtWiFi.sdCard.getStoragePath_AndroidM(context, true));
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sd"), "SD",
                UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("in", new File("/storage/in"), "Inside",
                UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(false).build());
        assertEquals("/storage/sd", DxtWiFi.sdCard.getStoragePath_AndroidM(context, true));
        assertEquals("/storage/in", DxtWiFi.sdCard.getStoragePath_AndroidM(context, false));
        DxtWiFi.sdCard.closeDevice(false);
    }
}
