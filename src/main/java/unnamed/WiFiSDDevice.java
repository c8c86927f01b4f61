/*
 * Presents a Wi-Fi SD card as a BlockDevice of size sectors, 512 bytes each. Reads, streaming
 * copies and writes are bounds-checked against that capacity and then handed to static
 * WiFiSDManager methods. constructFileSystem opens a FileSystem over this device through
 * FileSystemOpener, asks the manager for free clusters once per reset when supported, and sets
 * ready. reset drops the file system, the manager's sector cache and the FatVolume cache so they
 * can be built again. After close, getCapacity, getSectorSize, the read, copy and write paths, and
 * flush throw IllegalStateException through checkOpen.
 */
package unnamed;

import android.util.Log;

import com.peldenex.wifi.api.WiFiSDManager;
import com.peldenex.wifi.debug.DXTdebug;

import de.waldheinz.fs.FileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class WiFiSDDevice implements BlockDevice {

    private String host;
    private String macAddress;
    private String passphrase;
    private String firmwareVersion;
    private String model;
    private int retryCount = 4;
    private long size;
    private boolean apMode = true;
    private boolean extendedProtocol = false;
    public int mode;

    private boolean fsInitialized = false;
    private int sectorSize = 512;
    private boolean closed;

    public FileSystem fileSystem;
    public boolean exFat;
    private boolean ready = false;

    /**
     * The buffer is 1024 bytes, which is two 512-byte sectors.
     */
    public ByteBuffer sectorBuffer = ByteBuffer.allocate(1024);
    public FatVolume cache = new FatVolume();
    /**
     * Set when the card can stream; reads then go in chunks of chunkCount * 2 sectors.
     */
    public StreamInfo streamInfo;
    // sector where the card's file system starts
    private long partitionOffset;

    public static class StreamInfo {
        public final int chunkCount;

        public StreamInfo(int chunkCount) {
            this.chunkCount = chunkCount;
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    /**
     * This returns null when getByName throws, for example when the host cannot be resolved; the
     * stack trace is printed.
     */
    public InetAddress getInetAddress() {
        try {
            return InetAddress.getByName(host);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setApMode(boolean apMode) {
        this.apMode = apMode;
    }

    public boolean isApMode() {
        return apMode;
    }

    public void setExtendedProtocol(boolean extendedProtocol) {
        this.extendedProtocol = extendedProtocol;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int getBlockCount() {
        return (int) size;
    }

    public void setPartitionOffset(long partitionOffset) {
        this.partitionOffset = partitionOffset;
    }

    public long getPartitionOffset() {
        return partitionOffset;
    }

    /**
     * Capacity is the sector count times sectorSize; for example, 15,523,840 sectors give
     * 7,948,206,080 bytes.
     */
    public long getCapacity()
    {
        checkOpen();
        return size * sectorSize;
    }

    /**
     * Read block.
     *
     * @param offset : byte offset
     * @param array : output array
     */
    @Override
    public void readBlock(long offset, ByteBuffer array) throws IOException {
        checkOpen();

        // The bound applies only once fileSystem is set, so any offset passes through before then,
        // including while constructFileSystem is opening it. Only the start offset is checked, and
        // an offset equal to the capacity passes.
        if((fileSystem != null) && (offset > getCapacity())) {
            throw new IllegalArgumentException();
        }

        WiFiSDManager.readData(offset, array);
    }

    @Override
    public void copyTo(OutputStream outStream, long offset, long length) throws IOException {
        checkOpen();

        // Here the end of the whole range is checked. For example, with a capacity of 1024, offset
        // 512 and length 1024 end at 1536 and throw.
        if((offset+length) > getCapacity()) {
            throw new IllegalArgumentException();
        }

        WiFiSDManager.streamData(this, outStream, offset, length);
    }

    /**
     * Write block.
     *
     * @param offset : offset
     * @param hostBlock : data to write
     */
    @Override
    public void writeBlock(long offset, ByteBuffer hostBlock) throws IOException {
        checkOpen();
        DXTdebug.debug_Format("write offset:" + offset + ", size:" + hostBlock.remaining() +
                ", getSize:" + this.getCapacity());
        // The end of the write is checked, so a block that ends exactly at the capacity is
        // allowed.
        if ((offset + hostBlock.remaining()) > this.getCapacity()) {
            throw new IllegalArgumentException("offset=" + offset + ", length="
                    + hostBlock.remaining() + ", size=" + this.getCapacity());
        }
        WiFiSDManager.writeData(offset, hostBlock);
    }

    @Override
    public void read(long offset, ByteBuffer dest) throws IOException {
        readBlock(offset, dest);
    }

    @Override
    public void write(long offset, ByteBuffer src) throws IOException {
        writeBlock(offset, src);
    }

    /**
     * Every write has reached the card when writeBlock returns, so nothing is left to flush.
     */
    @Override
    public void flush() throws IOException {
        checkOpen();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isReadOnly() {
        // This always returns false, so callers may write to the card.
        return false;
    }

    @Override
    public int getSectorSize() {
        checkOpen();
        return sectorSize;
    }

    public void close() throws IOException {
        this.closed = true;
    }

    private void checkOpen() {
        if (this.closed) {
            throw new IllegalStateException("device already closed");
        }
    }

    /**
     * This always returns false, so constructFileSystem asks FileSystemOpener for no format.
     */
    public boolean needsFormat() {
        return false;
    }

    public void reset() {
        mode = 0;
        // Clearing fsInitialized lets the next constructFileSystem request free clusters again.
        fsInitialized = false;
        try {
            // The manager's sector cache is cleared only when a file system was open. An
            // IOException is only printed, and the reset goes on.
            if (fileSystem != null)
                resetFileSystem();
        } catch (IOException e) {
            e.printStackTrace();
        }
        fileSystem = null;
        exFat = false;
        ready = false;

        cache = null;
        cache = new FatVolume();
    }

    public void resetFileSystem() throws IOException {
        // The cache is reached through the class, so it is shared by every WiFiSDDevice.
        WiFiSDManager.sectorCache.clear();
    }

    public void markReady() throws IOException {
        ready = true;
    }

    /**
     * The card was formatted: its old file system is dropped and mode 1 asks the manager to build
     * the new one.
     */
    public void onFormatted() {
        // reset sets mode to 0, so mode is set after it.
        reset();
        mode = 1;
    }

    public int getProtocolVersion() {
        if (extendedProtocol) {
            return 0x0e;
        }

        return 0x02;
    }

    public boolean isExtendedProtocol() {
        return extendedProtocol;
    }

    public void constructFileSystem(boolean supportGetFsi) throws IOException {
        try {
            Log.v("shun", "run constructFileSystem, supportGetFsi:" + supportGetFsi);
            // fileSystem is assigned before the free-cluster request, so if that request throws,
            // fileSystem is already set while ready keeps its old value.
            fileSystem = FileSystemOpener.open(this, this.needsFormat(), supportGetFsi);
            Log.v("shun", "run constructFileSystem done");
            // The free-cluster request is made once per reset, and only when the card supports it.
            if (((fsInitialized == false) && (supportGetFsi == true))) {
                WiFiSDManager.instance.requestFreeClusters();
                fsInitialized = true;
            }
            this.ready = true;
        } catch (Exception e) {
            Log.v("shun", "run constructFileSystem exception:" + e);
            // Only this message is passed on unchanged; any other failure becomes "unknown file
            // format", and the original exception is not attached.
            if ("file already exists".equals(e.getMessage())) {
                throw (new IOException(e.getMessage()));
            }
            throw (new IOException("unknown file format"));
        }
    }
}
