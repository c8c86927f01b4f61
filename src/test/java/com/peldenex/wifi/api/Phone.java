package com.peldenex.wifi.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import card.StandInCard;

/**
 * Test helper: a stand-in card built from a temporary folder, DxtWiFi started against it on
 * loopback, and handlers that record what reaches them.
 */
public class Phone extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public final List<Message> login = new ArrayList<>();
    public final List<Message> directory = new ArrayList<>();
    public final List<Message> file = new ArrayList<>();
    public final List<Message> info = new ArrayList<>();
    public final List<Message> dev = new ArrayList<>();
    public StandInCard card;
    public DxtWiFi wifi;

    @Override
    protected void before() throws IOException {
        folder.create();
    }

    @Override
    protected void after() {
        if (wifi != null) {
            wifi.closeDevice(false);
        }
        if (card != null) {
            card.close();
        }
        folder.delete();
    }

    /** A file on the card-to-be, in a folder made as needed. */
    public File put(String path, byte[] data) throws IOException {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    public static Handler recorder(List<Message> into) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                into.add(Message.obtain(msg));
            }
        };
    }

    /** Starts the card, then DxtWiFi with the given credentials. */
    public void start(long sizeMiB, String user, String password) throws IOException {
        prepare(sizeMiB);
        wifi.start("wifisd", password, user);
    }

    /** The card and DxtWiFi with every handler, not yet started. */
    public void prepare(long sizeMiB) throws IOException {
        card = new StandInCard(folder.getRoot(), sizeMiB << 20, "admin", "admin");
        DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), false, false, 480, 800);
        wifi = DxtWiFi.sdCard;
        wifi.setMyIp("127.0.0.1");
        wifi.addLoginHandler(recorder(login));
        wifi.addDirectoryHandler(recorder(directory));
        wifi.addFileHandler(recorder(file));
        wifi.setInfoHandler(recorder(info));
        wifi.addDevHandler(recorder(dev));
    }

    public void connect() throws IOException {
        start(16, "admin", "admin");
        assertNotNull(await(login, DxtWiFi.DEVICE_READY, 20000));
        directory.clear();
    }

    /** Waits until the condition holds or the time is up; true when it holds. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Idles the main looper until a message with that what reaches the list, or null. */
    public static Message await(List<Message> list, int what, long millis) {
        long end = System.currentTimeMillis() + millis;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; seen < list.size(); seen++) {
                if (list.get(seen).what == what) {
                    return list.remove(seen);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }
}
