// Stand-in for the Wi-Fi SD card (a device that is not rebuilt): it answers the library's UDP
// frames on loopback from a FAT image that it builds with fat32-lib, and takes writes into it.
package card;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The card: a FAT image in a sparse temporary file, served sector by sector on UDP 28000 as the
 * README's protocol table says. Every answer is computed from the image and the frames received.
 */
public class StandInCard {
    public static final int PORT = 28000;
    private static final int SECTOR = 512;

    private final File image;
    private final FileDisk disk;
    private final long sectors;
    private final String user;
    private final String password;
    private final DatagramSocket socket;
    private final byte[] wifiRecord = new byte[464];
    private int id = 1;
    private long lastWriteTime;
    private int mode;
    private int usb;
    private byte[] logo;
    private boolean refuseWrites;
    private boolean silent;
    private boolean dropNext;
    private int readRequests;

    public StandInCard(File folder, long sizeBytes, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        image = File.createTempFile("standin", ".img");
        image.deleteOnExit();
        disk = FileDisk.create(image, sizeBytes);
        sectors = sizeBytes / SECTOR;
        FatFileSystem fs = SuperFloppyFormatter.get(disk).setVolumeLabel("STANDIN").format();
        copy(folder, fs.getRoot());
        fs.close();
        byte[] ssid = "STANDIN".getBytes();
        byte[] pass = "12345678".getBytes();
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        wifiRecord[0] = 1;
        wifiRecord[2] = (byte) ssid.length;
        System.arraycopy(ssid, 0, wifiRecord, 64, ssid.length);
        wifiRecord[6] = (byte) pass.length;
        System.arraycopy(pass, 0, wifiRecord, 96, pass.length);
        System.arraycopy(address, 0, wifiRecord, 10, 4);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread serving = new Thread(this::serve, "stand-in card");
        serving.setDaemon(true);
        serving.start();
    }

    private void copy(File from, FsDirectory to) throws IOException {
        File[] files = from.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                copy(f, to.addDirectory(f.getName()).getDirectory());
                continue;
            }
            FsDirectoryEntry entry = to.addFile(f.getName());
            entry.getFile().write(0, ByteBuffer.wrap(Files.readAllBytes(f.toPath())));
            entry.setLastModified(f.lastModified());
            lastWriteTime = Math.max(lastWriteTime, f.lastModified());
        }
    }

    public synchronized void close() {
        socket.close();
        try {
            disk.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        image.delete();
    }

    /** The image as it is now, read-only, to see what the phone wrote. */
    public synchronized FatFileSystem openImage() throws IOException {
        return FatFileSystem.read(disk, true);
    }

    public synchronized void setRefuseWrites(boolean refuse) {
        refuseWrites = refuse;
    }

    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    public synchronized void dropNextDataPacket() {
        dropNext = true;
    }

    public synchronized int readRequests() {
        return readRequests;
    }

    public synchronized void setLogo(byte[] image) {
        logo = image;
    }

    /** As a camera would: a new file at path, folders made as needed; the card id goes up. */
    public synchronized void addFile(String path, byte[] data) throws IOException {
        FatFileSystem fs = FatFileSystem.read(disk, false);
        FsDirectory dir = fs.getRoot();
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1; i++) {
            FsDirectoryEntry e = dir.getEntry(names[i]);
            dir = (e != null ? e : dir.addDirectory(names[i])).getDirectory();
        }
        dir.addFile(names[names.length - 1]).getFile().write(0, ByteBuffer.wrap(data));
        fs.close();
        id++;
        lastWriteTime = System.currentTimeMillis();
    }

    private void serve() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                answer(ByteBuffer.wrap(buffer, 0, packet.getLength()).slice(), packet);
            } catch (IOException | RuntimeException e) {
                // a frame taken in just before close() finds the image closed
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void answer(ByteBuffer in, DatagramPacket from) throws IOException {
        int length = in.remaining();
        if (length == 3 && "WSD".equals(new String(in.array(), in.arrayOffset(), 3))) {
            send(from, deviceInfo());
            return;
        }
        if (length < 8 || !"FC1307".equals(new String(in.array(), in.arrayOffset(), 6))) {
            return;
        }
        int command = in.get(7);
        ByteBuffer out = frame(command, 48);
        switch (command) {
            case 17:
                String u = text(in, 16, in.get(14));
                String p = text(in, 32, in.get(15));
                out.put(14, (byte) (u.equals(user) && p.equals(password) ? 1 : 0));
                break;
            case 24:
                int spt = 64;
                while (sectors / spt > 0xFFFF) {
                    spt *= 2;
                }
                out.putShort(8, (short) SECTOR).putShort(10, (short) 1);
                out.putShort(12, (short) (sectors / spt)).putShort(14, (short) spt);
                break;
            case 4:
                read(in, from);
                return;
            case 5:
                out.putShort(8, in.getShort(20));
                out.putShort(12, in.getShort(12));
                out.putShort(14, (short) (write(in) ? 0 : 1));
                break;
            case 22:
                out.putShort(12, (short) (refuseWrites ? 1 : 0));
                break;
            case 23:
                if (in.getLong(8) > 0) {
                    lastWriteTime = in.getLong(8);
                }
                break;
            case 32:
                freeClusters(out);
                break;
            case 10:
                if (length >= 48 + 464) {
                    in.position(48);
                    in.get(wifiRecord);
                }
                // fall through: the answer is the record as stored
            case 11:
                out = frame(11, 14 + 464);
                out.position(14);
                out.put(wifiRecord);
                break;
            case 15:
                mode = in.get(8) == 'A' && in.get(9) == 'P' ? 1 : 0;
                break;
            case 48:
                usb = in.get(8) == 2 ? usb : in.get(8);
                if (in.get(8) == 2) {
                    byte[] l = logo == null ? new byte[0] : logo;
                    out = frame(48, 9 + l.length);
                    out.position(9);
                    out.put(l);
                }
                out.put(8, in.get(8));
                break;
            case 9:
                out.putInt(8, id).putLong(12, lastWriteTime);
                break;
            default:
                return;
        }
        send(from, out);
    }

    /** The USB state the phone last set: 1 on, 0 off. */
    public synchronized int usb() {
        return usb;
    }

    /** 0 on its own AP, 1 joined the phone's AP. */
    public synchronized int mode() {
        return mode;
    }

    private ByteBuffer deviceInfo() {
        ByteBuffer out = frame(1, 128);
        out.putInt(14, id);
        out.put(18, new byte[] {2, 0, 0, 0x5D, 0, 1});
        out.position(24);
        out.put("SDVer 4.0.0".getBytes());
        out.order(ByteOrder.LITTLE_ENDIAN).putInt(37, 0x5D0001).order(ByteOrder.BIG_ENDIAN);
        out.put(41, (byte) mode);
        byte[] name = "STANDIN".getBytes();
        out.put(42, (byte) name.length);
        out.position(43);
        out.put(name);
        out.put((byte) (logo == null ? 3 : 4));
        out.put((byte) 2).put((byte) 4).putInt(0);
        out.put((byte) 3).put((byte) 0);
        out.put((byte) 4).put((byte) 4).putInt(16);
        if (logo != null) {
            out.put((byte) 5).put((byte) 0);
        }
        return out;
    }

    private void read(ByteBuffer in, DatagramPacket from) throws IOException {
        readRequests++;
        long first = in.getInt(8) & 0xFFFFFFFFL;
        int count = (int) Math.max(0, Math.min(in.getShort(12) & 0xFFFF, sectors - first));
        for (int index = 0; index < count; index += 15) {
            int n = Math.min(15, count - index);
            ByteBuffer out = frame(4, 24 + n * SECTOR);
            out.putShort(12, in.getShort(50)).putShort(14, (short) n).putShort(16, (short) index);
            out.putInt(18, (int) (first + index));
            out.position(24);
            disk.read((first + index) * SECTOR, out);
            if (dropNext) {
                dropNext = false;
            } else {
                send(from, out);
            }
        }
    }

    private boolean write(ByteBuffer in) throws IOException {
        long first = in.getInt(8) & 0xFFFFFFFFL;
        int count = in.getShort(12) & 0xFFFF;
        if (first + count > sectors || in.remaining() < 24 + count * SECTOR) {
            return false;
        }
        in.position(24).limit(24 + count * SECTOR);
        disk.write(first * SECTOR, in);
        return true;
    }

    /** Free clusters counted in the image's first FAT, and the first free one. */
    private void freeClusters(ByteBuffer out) throws IOException {
        ByteBuffer boot = ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        disk.read(0, boot);
        int perCluster = boot.get(13) & 0xFF;
        int reserved = boot.getShort(14) & 0xFFFF;
        int rootSectors = ((boot.getShort(17) & 0xFFFF) * 32 + SECTOR - 1) / SECTOR;
        long total = (boot.getShort(19) & 0xFFFF) != 0 ? boot.getShort(19) & 0xFFFF : boot.getInt(32) & 0xFFFFFFFFL;
        long fatSize = (boot.getShort(22) & 0xFFFF) != 0 ? boot.getShort(22) & 0xFFFF : boot.getInt(36) & 0xFFFFFFFFL;
        long clusters = (total - reserved - boot.get(16) * fatSize - rootSectors) / perCluster;
        ByteBuffer fat = ByteBuffer.allocate((int) (fatSize * SECTOR)).order(ByteOrder.LITTLE_ENDIAN);
        disk.read((long) reserved * SECTOR, fat);
        long free = 0;
        long firstFree = 0;
        for (int c = 2; c < clusters + 2; c++) {
            long value = clusters <= 4084 ? (fat.getShort(c * 3 / 2) >> (c % 2 == 0 ? 0 : 4)) & 0xFFF
                    : clusters <= 65524 ? fat.getShort(c * 2) & 0xFFFF : fat.getInt(c * 4) & 0x0FFFFFFF;
            if (value == 0) {
                free++;
                firstFree = firstFree == 0 ? c : firstFree;
            }
        }
        out.putInt(8, (int) free).putShort(12, (short) firstFree);
    }

    private static ByteBuffer frame(int command, int length) {
        ByteBuffer out = ByteBuffer.allocate(length);
        out.put("FC1307".getBytes()).put((byte) 1).put((byte) command);
        return out;
    }

    private static String text(ByteBuffer in, int at, int length) {
        return new String(in.array(), in.arrayOffset() + at, Math.max(0, Math.min(length, in.remaining() - at)));
    }

    private void send(DatagramPacket to, ByteBuffer out) throws IOException {
        if (silent) {
            return;
        }
        socket.send(new DatagramPacket(out.array(), out.capacity(), to.getSocketAddress()));
    }

    public static void main(String[] args) throws Exception {
        long size = args.length > 1 ? Long.parseLong(args[1]) << 20 : 64L << 20;
        StandInCard card = new StandInCard(new File(args[0]), size,
                args.length > 3 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        System.out.println("stand-in card serving " + args[0] + " (" + (size >> 20) + " MiB) on UDP " + PORT);
        Thread.currentThread().join();
    }
}
