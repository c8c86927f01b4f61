/*
 * Runs DxtWiFi end to end against a StandInCard served over UDP on loopback, under Robolectric.
 * The card is built from a temporary folder holding README.TXT and a 200000-byte zero-filled
 * DCIM/IMG_0001.JPG. The test starts the library and waits for DEVICE_READY, prints the root
 * listing, then loads README.TXT and waits for FILE_MSG_LOADING_COMPLETE. The handler records
 * every message in messages, and waitFor polls that list while it runs the main looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import card.StandInCard;

/**
 * Starts the stand-in card on a few files, connects DxtWiFi to it on loopback, prints the root and
 * downloads one file. Run with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final List<Message> messages = new ArrayList<>();

    @Test
    public void run() throws Exception {
        File folder = Files.createTempDirectory("card").toFile();
        Files.write(new File(folder, "README.TXT").toPath(), "Files on the stand-in card.".getBytes());
        new File(folder, "DCIM").mkdir();
        Files.write(new File(folder, "DCIM/IMG_0001.JPG").toPath(), new byte[200000]);
        // 16 << 20 gives a 16 MiB image. The admin/admin credentials must match the ones passed to
        // wifi.start below. The constructor already binds the UDP port, so the card answers before
        // DxtWiFi starts.
        StandInCard card = new StandInCard(folder, 16 << 20, "admin", "admin");

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // This keeps a copy, because the looper recycles the original message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), false, false, 480, 800);
        DxtWiFi wifi = DxtWiFi.sdCard;
        wifi.setMyIp("127.0.0.1");
        wifi.addLoginHandler(handler);
        wifi.start("example", "admin", "admin");
        waitFor(DxtWiFi.DEVICE_READY);

        FsDirectory root = wifi.getRootDirectory();
        for (FsDirectoryEntry entry : root) {
            System.out.println((entry.isDirectory() ? "dir  " : "file ") + entry.getName()
                    + (entry.isFile() ? " " + entry.getFile().getLength() + " bytes" : ""));
        }
        // Clearing the list means the next waitFor can only match messages sent after loadImage.
        messages.clear();
        wifi.loadImage(root.getEntry("README.TXT"), handler, 100, 1);
        waitFor(DxtWiFi.FILE_MSG_LOADING_COMPLETE);
        File copy = new File(Environment.getExternalStorageDirectory(), "example/_README.TXT");
        // readAllBytes throws if the download did not write the file at this path.
        System.out.println("downloaded " + copy + ": " + new String(Files.readAllBytes(copy.toPath())));

        wifi.closeDevice(false);
        card.close();
    }

    /**
     * Tries at most 3000 times with a 10 ms sleep each, so it waits at least 30 seconds before it
     * throws an AssertionError. Each idle() runs the main-looper messages queued so far, which is
     * what makes handleMessage fill the list.
     */
    private void waitFor(int what) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what);
    }
}
