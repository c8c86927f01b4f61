/*
 * Finds the card over UDP, logs in, and serves its sectors to a FAT file system through a shared
 * sector cache, while list fields act as work queues for worker threads started by the
 * house-keeping timer. onEntry builds the device and starts login; onConnection sets state 3 and
 * sends a ReservedBlock; handleAckPacket records the geometry, sets state 4 and starts
 * WiFiSDManager$OpenThread. Reads go read → sector, which sends the LBA request and waits on
 * sectorCache until cacheSectors has stored the answer. Writes go write → writePacket → ask, which
 * waits on the answers map until handleFilePacket stores the reply. The directory, load, thumbnail
 * and TS-info queues share fileBusy, so one worker of these four kinds is started at a time, and
 * workers reach this object through the static instance.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AiListener;
import unnamed.CompletionListener;
import unnamed.ConnectionListener;
import unnamed.DataListener;
import unnamed.DataPacketHandler;
import unnamed.DeviceInfo;
import unnamed.DeviceListener;
import unnamed.DiscoveryPacket;
import unnamed.DisabledFlagBlock;
import unnamed.EmptyBlock;
import unnamed.EntryListener;
import unnamed.FatVolume;
import unnamed.FileInfoListener;
import unnamed.FileLoadListener;
import unnamed.FlagBlock;
import unnamed.Frame;
import unnamed.FrameUtil;
import unnamed.FsInfoBlock;
import unnamed.GeometryBlock;
import unnamed.InfoListener;
import unnamed.LbaCommandBlock;
import unnamed.LoginPacket;
import unnamed.PacketBlock;
import unnamed.ReceiveListener;
import unnamed.ReservedBlock;
import unnamed.ShortNameGenerator;
import unnamed.SpareBlock;
import unnamed.StatusBlock;
import unnamed.StatusListener;
import unnamed.StatusPacket;
import unnamed.StreamingModeListener;
import unnamed.TimeBlock;
import unnamed.TimestampBlock;
import unnamed.TrackBlock;
import unnamed.TypeBlock;
import unnamed.UnknownBlock;
import unnamed.WiFiSDDevice;
import unnamed.WifiInfo;
import unnamed.WifiInfoBlock;

/**
 * The core: finds the card over UDP, logs in, reads and writes its sectors for the file system,
 * and runs the queues and worker threads. It listens for every kind of frame the UDPReceiver hands
 * on; the frame layouts are in the README's protocol table.
 */
public class WiFiSDManager implements EntryListener, CompletionListener, DataPacketHandler,
        FileInfoListener, DataListener, InfoListener, ConnectionListener, StatusListener, ReceiveListener,
        AiListener {

    /** UDP port the card takes commands on. */
    public static final int CARD_PORT = 28000;
    /**
     * Bytes per sector; every byte offset is divided by it to get an LBA, and remainders give the
     * position inside the sector.
     */
    private static final int SECTOR = 512;
    // sectors kept in sectorCache before the least recently used half is dropped
    private static final int CACHE_SECTORS = 1024;
    /**
     * How long ask, sector and requestFreeClusters wait per attempt before treating the card as
     * silent.
     */
    private static final long ANSWER_TIMEOUT_MS = 1000;
    // every kind of frame UDPReceiver hands on, as its flag bits
    private static final int ALL_LISTENERS = 1 | 2 | 4 | 32 | 64 | 128 | 256 | 512 | 1024 | 2048;

    /**
     * The single manager that the static helpers (readData, waitWriteAck, sendWriteDone, toBitmap)
     * go through; each initialize call replaces it.
     */
    public static WiFiSDManager instance;
    // the card answers command 32 with its free-cluster figures
    static boolean supportGetFsi;
    // TS thumbnails are decoded
    static boolean tsThumbnailEnabled;
    /**
     * Incremented by refreshSdData on every call, before any check on the device.
     */
    static long tickCount;
    /**
     * Bytes of the current load already delivered; read adds the bytes of its own buffer to it
     * when reporting progress.
     */
    static long bytesSent;
    /**
     * The file being loaded; read measures progress against its length and cancelRead compares
     * entries with it by identity.
     */
    static FsDirectoryEntry currentEntry;
    /**
     * The message of the IOException that ended a load, kept when read turns that failure into
     * errorFlag.
     */
    static String errorMessage;
    /**
     * Sectors asked for in one read request; sector waits until all of them are cached, so a miss
     * at LBA 1000 fetches 1000 to 1127.
     */
    static int sectorBatchSize = 128;
    /**
     * Set by waitWriteAck, cancelRead and a failed load read; the TS and thumbnail workers test it
     * between reads and clear it.
     */
    static final AtomicBoolean abortRequested = new AtomicBoolean();
    /**
     * Set together with abortRequested by waitWriteAck while a load is in progress.
     */
    static final AtomicBoolean cancelRequested = new AtomicBoolean();
    static final AtomicBoolean stopRequested = new AtomicBoolean();
    /**
     * Once set, the load thread's later reads return at once without touching the card.
     */
    static final AtomicBoolean errorFlag = new AtomicBoolean();
    /**
     * Together with the caller being loadThread, makes read report progress and turn read failures
     * into errorFlag instead of exceptions.
     */
    static final AtomicBoolean progressEnabled = new AtomicBoolean();
    static final AtomicBoolean dataReady = new AtomicBoolean();
    /**
     * The one flag the four queue consumers take with getAndSet(true); each worker sets it false
     * and notifies waiters on this object when it ends.
     */
    static final AtomicBoolean fileBusy = new AtomicBoolean();
    /**
     * Reset to 0 by cacheSectors whenever an answer to the current read arrives.
     */
    static final AtomicInteger ticksSincePacket = new AtomicInteger();
    /**
     * Guards signalReceived; PollingThread holds it while it sends discovery and waits on
     * receivedCond, and onComplete takes it to signal.
     */
    static final ReentrantLock mainLock = new ReentrantLock();
    static final Condition receivedCond = mainLock.newCondition();
    /**
     * requestFreeClusters waits on this monitor for fsInfoAnswer to be filled.
     */
    static final Object fsInfoLock = new Object();
    // the latest command-32 answer, taken by requestFreeClusters
    static FsInfoBlock fsInfoAnswer;
    /**
     * Keyed by absolute LBA, partition offset included; filled by cacheSectors and by write, and
     * its monitor is the one sector waits on for answers.
     */
    public static final Map<Long, WiFiSDManager$CacheInfo> sectorCache =
            Collections.synchronizedMap(new HashMap<Long, WiFiSDManager$CacheInfo>());
    /**
     * Serialises read and write so only one sector request runs at a time; write's own calls to
     * read re-enter it, as Java monitors are reentrant.
     */
    private static final Object ioLock = new Object();

    /**
     * Used only to reach the Wi-Fi and connectivity system services.
     */
    private final Context context;
    /**
     * Null until onEntry finds the card; closeDevice and a failed reopen set it back to null.
     */
    WiFiSDDevice device;
    /**
     * Source of every frame kind this class listens to; WiFiSDManager$WifiNetworkCallback replaces
     * it with one bound to the new network.
     */
    UDPReceiver receiver;
    /**
     * Every outgoing datagram goes through this socket, which is taken from the receiver so
     * answers come back to the port it listens on.
     */
    DatagramSocket sendSocket;
    /**
     * Made in onEntry for WiFiSDManager$KeepAwakeThread, apart from the command socket.
     */
    DatagramSocket keepAwakeSocket;
    /**
     * Destination of every datagram and the host recorded on the found device; the broadcast
     * address until setDeviceIp narrows it.
     */
    InetAddress deviceAddress;
    /**
     * Plain lists without locking; callbacks iterate them on whichever thread delivers the event.
     */
    final ArrayList<DeviceListener> deviceListeners = new ArrayList<>();
    final ArrayList<FileLoadListener> fileListeners = new ArrayList<>();
    private final ArrayList<StreamingModeListener> streamListeners = new ArrayList<>();
    /**
     * handle adds StatusPackets here and notifies; WiFiSDManager$DataPacketThread, started in
     * initialize, takes them off.
     */
    final ArrayList dataPacketQueue = new ArrayList();
    /**
     * onFileInfo adds here and notifies WiFiSDManager$FsInfoThread, the other consumer started in
     * initialize.
     */
    final ArrayList fsInfoQueue = new ArrayList();
    /**
     * Folders to list; WiFiSDManager$DirectoryThread works on the head, which dequeueDirectory
     * leaves alone while that thread runs.
     */
    final ArrayList directoryRequests = new ArrayList();
    /**
     * WiFiSDManager$ThumbnailThread reads index 0 and removes it when done or failed.
     */
    final ArrayList thumbnailRequests = new ArrayList();
    /**
     * Holds WiFiSDManager$UdriverFileInfoWithFS jobs; an aborted job stays at the head and runs
     * again on a later tick.
     */
    final ArrayList fileInfoQueue = new ArrayList();
    /**
     * Each request is a HashMap with key "file" and, for file loads, "startPosition".
     */
    final ArrayList loadRequests = new ArrayList();
    String remoteAddress = "";
    /**
     * scanNewFile prepends folder names to whatever it already holds.
     */
    String currentPath = "";
    /** 2 card found, 3 logged in, 4 geometry known, 5 file system open. */
    int state;
    int pollCount;
    /**
     * Milliseconds between heartbeats, changed by setHeartbeatInterval.
     */
    long heartbeatIntervalMs = 1000;
    /**
     * Cleared by PollingThread before it sends discovery and set by onComplete, so it tells
     * whether anything arrived during that round.
     */
    boolean signalReceived;
    /**
     * False from registerWifiNetworkCallback until the callback has run onAvailable.
     */
    boolean stopped;
    // heartbeats go out
    boolean heartbeatEnabled;
    /**
     * Cleared by startWifiInfoRead and set by onInfo, so the wait thread sees only the answer to
     * the new request.
     */
    boolean wifiInfoReady;
    /**
     * Set by WiFiSDManager$WifiInfoWriteThread and cleared when onInfo arrives.
     */
    boolean wifiInfoRequested;
    /**
     * checkWsdPolling takes it with getAndSet, so a new polling round starts only after
     * PollingThread clears it at its end.
     */
    final AtomicBoolean pollingBusy = new AtomicBoolean();
    /**
     * While set, no TS-info job starts and a running one stops between reads without reporting.
     */
    final AtomicBoolean tsInfoPaused = new AtomicBoolean();
    /**
     * startHeartbeat takes it with getAndSet, so at most one heartbeat thread is started by it
     * while set.
     */
    final AtomicBoolean heartbeatBusy = new AtomicBoolean();
    /**
     * Receives message 0 after an unanswered polling round below the fifth and message 1 after an
     * answered one.
     */
    Handler pollingHandler = new WiFiSDManager$wsdPollingHandler();
    private boolean pollingEnabled;
    /**
     * Created once by startDevicePolling; while it is non-null later calls schedule nothing.
     */
    private Timer timer;
    private WiFiSDManager$HouseKeepTimer houseKeepTimer;
    /**
     * Credentials onEntry logs in with; setCredentials replaces them.
     */
    private String userName = "admin";
    private String password = "admin";
    /**
     * A single reused read request; its counter marks which answers belong to the latest read, and
     * its maximum LBA comes from the geometry.
     */
    private final LbaCommandBlock lbaBlock = new LbaCommandBlock(false);
    /**
     * Counter of the latest read request masked to 16 bits; cacheSectors drops answers with any
     * other counter, so late replies to an earlier request are not cached. Volatile because the
     * thread handling answers is not the reading thread.
     */
    private volatile int expectedCounter = -1;
    // the latest answer to commands 5, 22 and 23, by command
    private final HashMap<Integer, Frame> answers = new HashMap<>();
    /**
     * read compares the current thread with it to know whether it serves the file load.
     */
    private Thread loadThread;
    /**
     * dequeueDirectory checks whether it is alive before removing the head folder.
     */
    private Thread directoryThread;
    /**
     * Set by onEntry when a known card reports a new id; refreshSdData consumes it.
     */
    private boolean dataUpdated;
    private boolean logoSupported;
    private long freeClusterCount;
    /**
     * Sent in the TimeBlock of sendWriteDone.
     */
    private long writeFileStartTime;
    /**
     * scanNewFile reports folders with a file modified after this time.
     */
    private long minCreateTime;
    /**
     * Pixel step used by toBitmap; setSampleSize also enables TS thumbnails when it is positive.
     */
    private int sampleSize = 1;
    /**
     * -1 until the first onAiEvent stores the event type.
     */
    int usbState = -1;

    private WiFiSDManager(Context context, boolean heartbeatEnabled) {
        this.context = context;
        this.heartbeatEnabled = heartbeatEnabled;
        // Discovery reaches every host on the local network until setDeviceIp gives the card's own
        // address.
        setDeviceIp("255.255.255.255");
    }

    /**
     * Makes the shared instance and starts its queue consumers. heartbeatEnabled turns the
     * heartbeat on from the start; the cellular, log and screen settings are not used here.
     */
    public static WiFiSDManager initialize(Context context, boolean heartbeatEnabled, boolean isCallularMode,
            boolean isLog, int lcdWidth, int lcdHeight) {
        // Threads of an earlier manager keep their own reference; only the static helpers switch
        // to the new one.
        instance = new WiFiSDManager(context, heartbeatEnabled);
        // a worker of an earlier manager must not hold up this one's queues
        fileBusy.set(false);
        // TS thumbnails stay off until setSampleSize is called with a positive scale.
        tsThumbnailEnabled = false;
        // Both consumers are daemons, so they do not keep the process alive when the app ends.
        startDaemon(new WiFiSDManager$DataPacketThread(instance));
        startDaemon(new WiFiSDManager$FsInfoThread(instance));
        return instance;
    }

    private static void startDaemon(Thread thread) {
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Listeners are added without duplicate checks; one added twice is called twice.
     */
    public void addDeviceListener(DeviceListener l) {
        deviceListeners.add(l);
    }

    public void addFileListener(FileLoadListener l) {
        fileListeners.add(l);
    }

    public void addStreamListener(StreamingModeListener l) {
        streamListeners.add(l);
    }

    // ---- addresses and credentials

    /** Where discovery and commands go; by default the broadcast address. */
    public void setDeviceIp(String ip) {
        try {
            // On failure the earlier address is kept and the error only printed.
            deviceAddress = InetAddress.getByName(ip);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The phone's own Wi-Fi address. */
    public String getWifiAddress() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress gives the first octet in the lowest byte, so 0x0101A8C0 becomes
        // 192.168.1.1.
        int ip = wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Null when the address text cannot be resolved; WiFiSDManager$WifiNetworkCallback passes the
     * result straight to the new UDPReceiver.
     */
    InetAddress getLocalInetAddress() {
        try {
            return InetAddress.getByName(getWifiAddress());
        } catch (IOException e) {
            return null;
        }
    }

    void setCredentials(String user, String pass) {
        userName = user;
        password = pass;
    }

    void setRemoteAddress(String folder) {
        remoteAddress = folder;
    }

    String getRemoteAddress() {
        return remoteAddress;
    }

    // ---- connecting

    void connect(String folderAddress, String pwd, String usr) throws IOException {
        // FrameUtil gets the credentials before the thread starts, so frames built by
        // WiFiSDManager$ConnectThread carry them.
        FrameUtil.setUsername(usr);
        FrameUtil.setPassword(pwd);
        setCredentials(usr, pwd);
        setRemoteAddress(folderAddress);
        new WiFiSDManager$ConnectThread(this).start();
    }

    /** Starts the house-keeping timer, which makes the receiver and looks for the card. */
    synchronized void startDevicePolling() {
        // Runs the house-keeping task on a daemon timer at once and then every 100 ms.
        if (timer == null) {
            timer = new Timer(true);
            houseKeepTimer = new WiFiSDManager$HouseKeepTimer(this);
            timer.schedule(houseKeepTimer, 0, 100);
        }
    }

    /**
     * Waits, as on connecting, for a file system (error 102 when none comes). A format drops the
     * open one only once it has written the card (WiFiSDDevice.onFormatted), so a refused one keeps it.
     */
    void requestReconnect() {
        new WiFiSDManager$ReconnectThread(this).start();
    }

    void startLogin(String user, String pass) {
        new WiFiSDManager$LoginThread(this, user, pass).start();
    }

    synchronized void closeDevice(boolean backFrom) {
        if (timer != null) {
            // Stops the house-keeping ticks; the timer field is left set.
            timer.cancel();
        }
        pollingEnabled = false;
        heartbeatEnabled = false;
        if (receiver != null) {
            receiver.close();
        }
        receiver = null;
        if (device != null) {
            try {
                device.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        device = null;
        // Cached sectors belong to this card and must not be served to the next one.
        sectorCache.clear();
    }

    void registerWifiNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // Cleared here and set again by the callback once the Wi-Fi network has been handled.
        stopped = false;
        cm.requestNetwork(request, new WiFiSDManager$WifiNetworkCallback(this, cm));
    }

    /**
     * Each flag bit adds one listener kind to the receiver; flags 3, for example, add the
     * completion and entry listeners only.
     */
    private void registerListeners(int flags) {
        if ((flags & 1) != 0) receiver.addCompletionListener(this);
        if ((flags & 2) != 0) receiver.addEntryListener(this);
        if ((flags & 4) != 0) receiver.addCommandListener(this);
        if ((flags & 32) != 0) receiver.addDataPacketHandler(this);
        if ((flags & 64) != 0) receiver.addHeartbeatListener(this);
        if ((flags & 128) != 0) receiver.addInfoListener(this);
        if ((flags & 256) != 0) receiver.addConnectionListener(this);
        if ((flags & 512) != 0) receiver.addFileInfoListener(this);
        if ((flags & 1024) != 0) receiver.addStatusListener(this);
        if ((flags & 2048) != 0) receiver.addAiListener(this);
    }

    /** On a new receiver: registers the listener kinds in flags, restores the card id and looks for the card. */
    void sendNewPollSignal(int flags, String deviceId) {
        // The receiver's old flags are passed in, so the new receiver reports the same frame kinds
        // as the one it replaced.
        registerListeners(flags);
        receiver.setDeviceId(deviceId);
        sendDiscovery();
    }

    // ---- sending

    void sendPacket(Frame frame) {
        // Send failures are only printed; the caller notices a lost datagram only through a
        // missing answer and its timeout.
        try {
            sendSocket.send(new DatagramPacket(frame.getData(), frame.getLength(), deviceAddress, CARD_PORT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendDiscovery() {
        sendPacket(new DiscoveryPacket());
    }

    void sendLoginPacket(LoginPacket packet) {
        sendPacket(packet);
    }

    void sendEmptyBlock(EmptyBlock block) {
        sendPacket(block);
    }

    void sendTimestampBlock(TimestampBlock block) {
        sendPacket(block);
    }

    /** Sends a request and waits up to a second for the card's answer to that command. */
    private Frame ask(Frame request, int command) {
        // Held while sending, so the earlier answer is removed before the request goes out and a
        // stale reply to the same command is not returned.
        synchronized (answers) {
            answers.remove(command);
            sendPacket(request);
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
            try {
                // The time left is recomputed from the deadline, since wait also wakes for other
                // commands' answers; wait releases the monitor so answered can store the reply.
                for (long left = ANSWER_TIMEOUT_MS; !answers.containsKey(command) && left > 0;
                        left = end - System.currentTimeMillis()) {
                    answers.wait(left);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Null when nothing arrived within the second.
            return answers.remove(command);
        }
    }

    private void answered(int command, Frame answer) {
        synchronized (answers) {
            answers.put(command, answer);
            // Wakes every waiting ask; each checks for its own command and waits again if it is
            // not there.
            answers.notifyAll();
        }
    }

    /** Asks the card for leave to write; true when it grants it. A file being loaded gives way. */
    public static boolean waitWriteAck() {
        // A load in progress is told to cancel and abort before the card is asked.
        if (progressEnabled.get()) {
            cancelRequested.set(true);
            abortRequested.set(true);
        }
        // Command 22 is resolved by handleStatusPacket; a timeout gives null and so false.
        FlagBlock answer = (FlagBlock) instance.ask(new SpareBlock(), 22);
        return answer != null && answer.isEnabled();
    }

    /** Tells the card that writing is done, with the write-file start time. */
    public static void sendWriteDone() {
        // The answer, resolved by handleDataPacket, is awaited up to a second but not used.
        instance.ask(new TimeBlock(instance.writeFileStartTime), 23);
    }

    // ---- what the card answers

    @Override
    public void onEntry(DeviceInfo info) {
        String id = info.getDeviceId();
        // A card already known only updates its AP mode, and a changed id makes refreshSdData
        // rebuild the file system.
        if (device != null) {
            device.setApMode(info.isApMode());
            if (!id.equals(receiver.getDeviceId())) {
                receiver.setDeviceId(id);
                dataUpdated = true;
            }
            return;
        }
        WiFiSDDevice found = new WiFiSDDevice();
        found.setHost(deviceAddress.getHostAddress());
        found.setMacAddress(info.getMacAddress());
        found.setFirmwareVersion(info.getVersionText());
        found.setModel(info.getTypeCode());
        found.setApMode(info.isApMode());
        found.setExtendedProtocol(info.supportsExtended());
        found.setPartitionOffset(info.getPartitionOffset());
        // Stream info exists only for a positive chunk count, and WiFiSDManager$ThumbnailThread
        // sizes its reads from it.
        if (info.getStreamChunkCount() > 0) {
            found.streamInfo = new WiFiSDDevice.StreamInfo(info.getStreamChunkCount());
        }
        supportGetFsi = info.getFsiFlag() == 1;
        logoSupported = info.isLogoSupported();
        // Frame kinds set in the receiver's flags are left out, so no listener is added twice.
        registerListeners(ALL_LISTENERS & ~receiver.getFlags());
        receiver.setDeviceId(id);
        // The device becomes visible only after the listeners are registered and the id is set.
        device = found;
        state = 2;
        try {
            // A socket failure is only printed; discovery and login go on without the keep-awake
            // thread.
            keepAwakeSocket = new DatagramSocket();
            startDaemon(new WiFiSDManager$KeepAwakeThread(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (DeviceListener l : deviceListeners) {
            l.onDeviceFound(found);
        }
        // Logs in with the stored credentials, which default to the ones set in the fields.
        startLogin(userName, password);
    }

    /** Any datagram shows the card is there. */
    @Override
    public void onComplete() {
        // Setting the flag under mainLock and signalling lets PollingThread's wait end before its
        // 2 seconds.
        mainLock.lock();
        try {
            signalReceived = true;
            receivedCond.signalAll();
        } finally {
            mainLock.unlock();
        }
    }

    @Override
    public void onConnection(StatusBlock statusData) {
        int status = statusData.getStatus();
        // Listeners get every status; only status 1 with a known device goes further.
        for (DeviceListener l : deviceListeners) {
            l.onAutehenticateResult(status);
        }
        if (status != 1 || device == null) {
            return;
        }
        // With the file system already open, WiFiSDManager$ReopenThread reopens it instead of
        // asking for the geometry again.
        if (state == 5) {
            new WiFiSDManager$ReopenThread(this).start();
        } else {
            // handleAckPacket accepts the geometry answer only in state 3.
            state = 3;
            sendPacket(new ReservedBlock());
        }
        // Asked after both branches; requestLogo does nothing unless the card said it has a logo.
        requestLogo();
    }

    /** The card's geometry: its size, then the file system is opened. */
    @Override
    public void handleAckPacket(TrackBlock pktObj) {
        // Answers outside state 3 are ignored, so a repeated geometry answer does not open the
        // file system twice.
        if (device == null || state != 3) {
            return;
        }
        // The size in sectors is cylinders times sectors per track; 1000 cylinders of 63 sectors
        // give 63000 sectors and a maximum LBA of 62999.
        device.setSize((long) pktObj.getCylinders() * pktObj.getSectorsPerTrack());
        lbaBlock.setMaxLba(device.getSize() - 1);
        state = 4;
        new WiFiSDManager$OpenThread(this).start();
    }

    @Override
    public void handleStatusPacket(FlagBlock messageObj) {
        // Answers to command 22, the write permission asked for by waitWriteAck.
        answered(22, messageObj);
    }

    @Override
    public void handleFilePacket(GeometryBlock messageObj) {
        // Answers to command 5, the write acknowledgements writePacket checks.
        answered(5, messageObj);
    }

    /**
     * Answers to command 23, sent by sendWriteDone.
     */
    @Override
    public void handleDataPacket(DisabledFlagBlock messageObj) {
        answered(23, messageObj);
    }

    @Override
    public void handle(StatusPacket packet) {
        // Queued for WiFiSDManager$DataPacketThread, which notify wakes.
        synchronized (dataPacketQueue) {
            dataPacketQueue.add(packet);
            dataPacketQueue.notify();
        }
    }

    /** Puts the sectors of an answer to the current read into the cache. */
    void cacheSectors(StatusPacket packet) {
        // Only answers to the latest read are cached; others are dropped here.
        if (packet.getCounter() != expectedCounter) {
            return;
        }
        ticksSincePacket.set(0);
        // The LBA is treated as an unsigned 32-bit value.
        long lba = packet.getLba() & 0xFFFFFFFFL;
        long now = System.currentTimeMillis();
        synchronized (sectorCache) {
            // Sector data starts after a 24-byte header; the loop stops at the sector count or
            // when the packet is too short, so a length of 24 + 1024 with a count of 4 stores 2
            // sectors.
            for (int i = 0; i < packet.getSectorCount() && 24 + (i + 1) * SECTOR <= packet.getLength(); i++) {
                byte[] sector = Arrays.copyOfRange(packet.getData(), 24 + i * SECTOR, 24 + (i + 1) * SECTOR);
                sectorCache.put(lba + i, new WiFiSDManager$CacheInfo(now, ByteBuffer.wrap(sector)));
            }
            // Wakes sector, which then checks whether its whole batch has arrived.
            sectorCache.notifyAll();
        }
    }

    @Override
    public void onFileInfo(FsInfoBlock fsInfo) {
        // Queued for WiFiSDManager$FsInfoThread, which notify wakes.
        synchronized (fsInfoQueue) {
            fsInfoQueue.add(fsInfo);
            fsInfoQueue.notify();
        }
    }

    /** The heartbeat shows another card id: discovery brings the new one. */
    @Override
    public void onIdMismatch() {
        sendDiscovery();
    }

    @Override
    public void onInfo(WifiInfoBlock dataMessage) {
        // Marks the read answered and any write request finished, even when the answer has no
        // info.
        wifiInfoReady = true;
        wifiInfoRequested = false;
        if (dataMessage.getInfo() != null) {
            for (DeviceListener l : deviceListeners) {
                l.onWiFiInfoReceived(dataMessage.getInfo());
            }
        }
    }

    @Override
    public void onStatus(UnknownBlock infoMessage) {
        for (DeviceListener l : deviceListeners) {
            l.onWiFiOPModeChanged();
        }
    }

    /** Type 2 carries the card's logo after byte 8; 0 and 1 are the USB state. */
    @Override
    public void onAiEvent(TypeBlock aiMessage) {
        // Stored for every event type, including the logo event 2.
        usbState = aiMessage.getType();
        // Requires at least one byte after the first 9, so an empty logo is not passed on.
        if (aiMessage.getType() == 2 && aiMessage.getLength() > 9) {
            byte[] logo = Arrays.copyOfRange(aiMessage.getData(), 9, aiMessage.getLength());
            for (DeviceListener l : deviceListeners) {
                l.onDisplayLogo(logo);
            }
        }
    }

    // ---- sectors

    public static void readData(long offset, ByteBuffer array) throws IOException {
        // offset counts from the partition start, which is given in sectors; an offset of 0 with a
        // partition at sector 8192 reads byte 4194304.
        instance.read(offset + instance.device.getPartitionOffset() * SECTOR, array);
    }

    public static void writeData(long offset, ByteBuffer hostBlock) throws IOException {
        instance.write(offset + instance.device.getPartitionOffset() * SECTOR, hostBlock);
    }

    /** Writes whole sectors counted from the start of the card, the partition offset added. */
    public static void writeSectors(int sector, ByteBuffer buffer, long partitionOffset) throws IOException {
        // Takes its partition offset from the caller, not from the device.
        instance.write((sector + partitionOffset) * SECTOR, buffer);
    }

    public static void streamData(WiFiSDDevice device, OutputStream out, long offset, long length)
            throws IOException {
        // Copies in chunks of up to 64 KiB; a length of 100000 is read as 65536 then 34464 bytes,
        // and each step advances by what the buffer received.
        ByteBuffer b = ByteBuffer.allocate(65536);
        for (long end = offset + length; offset < end; offset += b.position()) {
            b.clear();
            b.limit((int) Math.min(b.capacity(), end - offset));
            readData(offset, b);
            out.write(b.array(), 0, b.position());
        }
    }

    /**
     * A read that fails while a file is being loaded ends that load with error 1002 and its text,
     * instead of throwing.
     */
    private void read(long offset, ByteBuffer dest) throws IOException {
        // Only the load thread, with progress enabled, gets progress callbacks and error capture;
        // other callers read normally even during a load.
        boolean loading = progressEnabled.get() && Thread.currentThread() == loadThread;
        // After a failed load read, later ones return at once and leave dest unfilled.
        if (loading && errorFlag.get()) {
            return;
        }
        synchronized (ioLock) {
            try {
                while (dest.hasRemaining()) {
                    // Copies from inside each sector; an offset of 1000 for 100 bytes takes 24
                    // bytes from sector 1 at 488, then 76 from sector 2 at 0.
                    ByteBuffer sector = sector(offset / SECTOR);
                    int from = (int) (offset % SECTOR);
                    int n = Math.min(SECTOR - from, dest.remaining());
                    dest.put(sector.array(), from, n);
                    offset += n;
                }
            } catch (IOException e) {
                // Callers other than the load get the IOException as usual.
                if (!loading) {
                    throw e;
                }
                // The load stops through errorFlag and abortRequested, and its worker reports
                // errorMessage.
                errorMessage = e.getMessage();
                errorFlag.set(true);
                abortRequested.set(true);
                return;
            }
        }
        if (loading) {
            // Progress is bytes already sent plus this buffer; 1048576 sent plus 65536 of a
            // 2097152-byte file gives 0.53125.
            long done = bytesSent + dest.position();
            long length = currentEntry.getFile().getLength();
            for (FileLoadListener l : fileListeners) {
                l.onFileLoading(currentEntry, done, (float) done / length);
            }
        }
    }

    /** A sector from the cache, else read from the card with those after it, retried as the device allows. */
    private ByteBuffer sector(long lba) throws IOException {
        for (int attempt = 0; ; attempt++) {
            // A hit refreshes the last-used time, which trimCache sorts by.
            WiFiSDManager$CacheInfo cached = sectorCache.get(lba);
            if (cached != null) {
                cached.setLastUsedTime(System.currentTimeMillis());
                return cached.getByteBuffer();
            }
            // Each pass sends one request, so a retry count of 2 gives three requests and then a
            // final cache check before the exception.
            if (attempt > device.getRetryCount()) {
                throw new IOException("the card did not answer the read of sector " + lba);
            }
            // The counter is set before sending, so cacheSectors accepts only answers to this
            // request.
            lbaBlock.setLba(lba);
            lbaBlock.setCount(sectorBatchSize);
            lbaBlock.incrementCounter();
            expectedCounter = lbaBlock.getCounter() & 0xFFFF;
            sendPacket(lbaBlock);
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
            synchronized (sectorCache) {
                try {
                    // Waits until every sector of the batch is cached or the second has passed;
                    // the loop then checks the cache again, so a partial answer still serves the
                    // sector it contains.
                    for (long left = ANSWER_TIMEOUT_MS; left > 0 && !cached(lba, lbaBlock.getCount());
                            left = end - System.currentTimeMillis()) {
                        sectorCache.wait(left);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Trims while holding the map's monitor, which is the lock the synchronized map
                // uses, so the copy of its entries does not mix with puts.
                trimCache();
            }
        }
    }

    /**
     * True only when all count sectors from lba are present; one missing sector keeps sector
     * waiting.
     */
    private static boolean cached(long lba, int count) {
        for (int i = 0; i < count; i++) {
            if (!sectorCache.containsKey(lba + i)) {
                return false;
            }
        }
        return true;
    }

    private static void trimCache() {
        // Above 1024 sectors, the least recently used are removed until 512 remain; 1100 entries
        // lose their oldest 588.
        if (sectorCache.size() <= CACHE_SECTORS) {
            return;
        }
        ArrayList<Map.Entry<Long, WiFiSDManager$CacheInfo>> entries = new ArrayList<>(sectorCache.entrySet());
        Collections.sort(entries, (a, b) -> Long.compare(a.getValue().getLastUsedTime(), b.getValue().getLastUsedTime()));
        for (int i = 0; i < entries.size() - CACHE_SECTORS / 2; i++) {
            sectorCache.remove(entries.get(i).getKey());
        }
    }

    void clearSectorCache() {
        sectorCache.clear();
    }

    /** Writes whole sectors; a sector only partly covered keeps the rest of what the card holds. */
    private void write(long offset, ByteBuffer src) throws IOException {
        synchronized (ioLock) {
            // An offset of 1000 for 100 bytes gives first sector 1, head 488 and (488 + 100 + 511)
            // / 512 = 2 sectors.
            long first = offset / SECTOR;
            int head = (int) (offset % SECTOR);
            int length = src.remaining();
            int sectors = (head + length + SECTOR - 1) / SECTOR;
            byte[] data = new byte[sectors * SECTOR];
            // A partly covered first or last sector is read first so its other bytes are kept;
            // sectors in between are wholly overwritten and need no read.
            if (head != 0 || (head + length) % SECTOR != 0) {
                read(first * SECTOR, ByteBuffer.wrap(data, 0, SECTOR));
                read((first + sectors - 1) * SECTOR, ByteBuffer.wrap(data, (sectors - 1) * SECTOR, SECTOR));
            }
            // The new bytes are placed head bytes into the first sector.
            src.get(data, head, length);
            // Sectors that fit in one packet after its 24-byte header; a packet size of 4120 would
            // give 8.
            int perPacket = (FrameUtil.packetSize - 24) / SECTOR;
            for (int i = 0; i < sectors; i += perPacket) {
                int n = Math.min(perPacket, sectors - i);
                writePacket(first + i, ByteBuffer.wrap(data, i * SECTOR, n * SECTOR), n);
            }
            // The written sectors go into the cache, so later reads do not fetch them from the
            // card.
            long now = System.currentTimeMillis();
            for (int i = 0; i < sectors; i++) {
                byte[] sector = Arrays.copyOfRange(data, i * SECTOR, (i + 1) * SECTOR);
                sectorCache.put(first + i, new WiFiSDManager$CacheInfo(now, ByteBuffer.wrap(sector)));
            }
        }
    }

    private void writePacket(long lba, ByteBuffer content, int sectors) throws IOException {
        // Each attempt takes a new sequence, and only an acknowledgement with that sequence
        // counts; a refusal throws at once without another attempt.
        for (int attempt = 0; attempt <= device.getRetryCount(); attempt++) {
            PacketBlock.incrementSequence();
            int sequence = PacketBlock.getSequence() & 0xFFFF;
            GeometryBlock ack = (GeometryBlock) ask(new PacketBlock(content, lba, sectors, 0, 0), 5);
            if (ack != null && ack.getSequence() == sequence) {
                if (ack.getStatus() != 0) {
                    throw new IOException("the card refused the write of sector " + lba);
                }
                return;
            }
        }
        throw new IOException("the card did not answer the write of sector " + lba);
    }

    // ---- free clusters

    /** Asks the card for its free-cluster figures (command 32) and keeps them. */
    public void requestFreeClusters() {
        // The lock is held while the thread starts and released by wait, so the answer cannot be
        // signalled before this thread waits.
        synchronized (fsInfoLock) {
            fsInfoAnswer = null;
            new WiFiSDManager$FreeClusterThread(this, (int) device.getPartitionOffset()).start();
            try {
                fsInfoLock.wait(ANSWER_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (fsInfoAnswer != null) {
                // The count is unsigned 32-bit; with no answer the previous value stays.
                freeClusterCount = fsInfoAnswer.getFreeClusters() & 0xFFFFFFFFL;
                fsInfoAnswer = null;
            }
        }
    }

    long getFreeClusterCount() {
        requestFreeClusters();
        return freeClusterCount;
    }

    // ---- the house-keeping timer's work

    void processDirectoryQueue() {
        // The size is checked before fileBusy is taken, so an empty queue does not hold the flag.
        if (directoryRequests.size() > 0 && !fileBusy.getAndSet(true)) {
            directoryThread = new WiFiSDManager$DirectoryThread(this);
            directoryThread.start();
        }
    }

    void processLoadQueue() {
        if (loadRequests.size() > 0 && !fileBusy.getAndSet(true)) {
            loadThread = new WiFiSDManager$FileLoadThread(this);
            loadThread.start();
        }
    }

    void processThumbnailQueue() {
        if (thumbnailRequests.size() > 0 && !fileBusy.getAndSet(true)) {
            new WiFiSDManager$ThumbnailThread(this).start();
        }
    }

    void processFileInfoQueue() {
        // A paused TS-info queue keeps its jobs and does not take fileBusy.
        if (!tsInfoPaused.get() && fileInfoQueue.size() > 0 && !fileBusy.getAndSet(true)) {
            new WiFiSDManager$TsInfoThread(this).start();
        }
    }

    /**
     * On each tick with the card found: counts the tick in tickCount, which the timer's Wi-Fi check
     * reads, and rebuilds the file system after the card's data changed or after a format.
     */
    void refreshSdData() {
        tickCount++;
        // The rebuilds apply only to an open file system, state 5.
        if (device == null || state != 5) {
            return;
        }
        if (dataUpdated) {
            dataUpdated = false;
            // what is cached was read before the card changed
            sectorCache.clear();
            for (DeviceListener l : deviceListeners) {
                l.onSDDataUpdated();
            }
            // Listeners hear of the change before the file system is rebuilt on its own thread.
            new WiFiSDManager$DataUpdatedThread(this).start();
        }
        if (device.mode == 1) {
            // Mode goes back to 0 before the thread starts, so each format is handled once.
            device.mode = 0;
            new WiFiSDManager$FormattedThread(this).start();
        }
    }

    void checkWsdPolling() {
        // A round starts only when polling is enabled and no PollingThread is still running.
        if (pollingEnabled && !pollingBusy.getAndSet(true)) {
            new WiFiSDManager$PollingThread(this, "wsdPolling").start();
        }
    }

    void setPollingEnabled(boolean enable) {
        pollingEnabled = enable;
    }

    void startHeartbeat() {
        if (!heartbeatBusy.getAndSet(true)) {
            new WiFiSDManager$HeartbeatThread(this).start();
        }
    }

    /** Sends one heartbeat (command 9); the card answers with its id and last-write time. */
    void sendHeartbeat() {
        // The frame is 48 bytes: the six ASCII bytes of the literal, 1 in byte 6, command 9 in
        // byte 7 and 40 zero bytes.
        byte[] heartbeat = new byte[48];
        System.arraycopy("FC1307".getBytes(), 0, heartbeat, 0, 6);
        heartbeat[6] = 1;
        heartbeat[7] = 9;
        try {
            sendSocket.send(new DatagramPacket(heartbeat, heartbeat.length, deviceAddress, CARD_PORT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setHeartbeatInterval(int interval) {
        heartbeatIntervalMs = interval;
    }

    void pauseHeartbeat() {
        heartbeatEnabled = false;
    }

    void resumeHeartbeat() {
        heartbeatEnabled = true;
    }

    // ---- card requests on their own threads

    void startWifiInfoRead() {
        // Cleared before the request goes out, so the wait thread waits for this answer, not an
        // earlier one.
        wifiInfoReady = false;
        new WiFiSDManager$WifiInfoReadThread(this).start();
        new WiFiSDManager$HouseKeepTimer$WifiInfoWaitThread(houseKeepTimer).start();
    }

    void startWifiInfoWrite(WifiInfo info) {
        new WiFiSDManager$WifiInfoWriteThread(this, info).start();
    }

    void startOpModeSwitch(boolean change, int mode) {
        new WiFiSDManager$OpModeThread(this, change, mode).start();
    }

    void startUsbOn() {
        new WiFiSDManager$UsbOnThread(this).start();
    }

    void startUsbOff() {
        new WiFiSDManager$UsbOffThread(this).start();
    }

    /** Asks the card for its logo, when it has one. */
    void requestLogo() {
        if (logoSupported) {
            new WiFiSDManager$LogoThread(this).start();
        }
    }

    boolean isLogoSupported() {
        return logoSupported;
    }

    void startFormat() {
        new WiFiSDManager$FormatThread(this).start();
    }

    void startDelete(FsDirectoryEntry entry) {
        new WiFiSDManager$DeleteThread(this, entry).start();
    }

    void writeFileAsync(FsFile file, long offset, ByteBuffer data) {
        new WiFiSDManager$FileWriteThread(this, file, offset, data).start();
    }

    void startNewestFileSearch(int size, int type) {
        new WiFiSDManager$NewestFileThread(this).start();
    }

    void startNewFileScan() {
        new WiFiSDManager$NewFileScanThread(this).start();
    }

    void setWriteFileStartTime(long time) {
        writeFileStartTime = time;
    }

    void setMinCreateTime(long time) {
        minCreateTime = time;
    }

    /** The card's last-write time from its latest heartbeat answer. */
    long getLastWriteTime() {
        // 0 while no receiver exists.
        return receiver == null ? 0 : receiver.getTimestamp();
    }

    // ---- queues

    void queueDirectory(FsDirectoryEntry entry) {
        directoryRequests.add(entry);
    }

    /** Drops a folder still waiting; the head being read is left for WiFiSDManager$DirectoryThread to deliver and remove. */
    void dequeueDirectory(FsDirectoryEntry entry) {
        // The head is removed only when no directory thread is running, since a running one would
        // otherwise lose the entry it is reading.
        if (directoryRequests.indexOf(entry) != 0 || directoryThread == null || !directoryThread.isAlive()) {
            directoryRequests.remove(entry);
        }
    }

    void queueThumbnail(FsDirectoryEntry entry) {
        thumbnailRequests.add(entry);
    }

    void queueFileInfo(FsDirectoryEntry entry, UdriverFileInfo fileInfo) {
        fileInfoQueue.add(new WiFiSDManager$UdriverFileInfoWithFS(this, fileInfo, entry));
    }

    void queueImageLoad(FsDirectoryEntry entry, int quality, int scale) {
        HashMap request = new HashMap();
        request.put("file", entry);
        loadRequests.add(request);
    }

    void queueFileLoad(FsDirectoryEntry entry, long len) {
        HashMap request = new HashMap();
        request.put("file", entry);
        // The offset the load resumes from.
        request.put("startPosition", len);
        loadRequests.add(request);
    }

    /** Stops the load of entry when it is the one being copied. */
    void cancelRead(FsDirectoryEntry entry) {
        // Only an entry that is the current load, by identity, while a worker holds fileBusy, is
        // aborted.
        if (fileBusy.get() && entry == currentEntry) {
            abortRequested.set(true);
        }
    }

    void pauseTsInfo() {
        tsInfoPaused.set(true);
    }

    void resumeTsInfo() {
        tsInfoPaused.set(false);
    }

    void setSampleSize(int scaleNum) {
        sampleSize = scaleNum;
        // A positive scale turns TS thumbnails on, and 0 or less turns them off.
        tsThumbnailEnabled = scaleNum > 0;
    }

    // ---- the file system

    FsDirectory getRootDirectory() throws IOException {
        // Null before the file system has been opened.
        return device.fileSystem == null ? null : device.fileSystem.getRoot();
    }

    boolean isFsReady() {
        return device != null && device.isReady();
    }

    boolean isSameDirectory(FsDirectory a, FsDirectory b) {
        // Folders are compared by identity, not by name or cluster.
        return a == b;
    }

    FsDirectoryEntry createDirectory(FsDirectory parent, String name) throws IOException {
        // The existing short names are noted first, so the name generated for the new folder
        // differs from them.
        noteShortNames(parent);
        return parent.addDirectory(name);
    }

    /** The local file is opened first, so that a missing one leaves no entry behind. */
    FsDirectoryEntry createFile(FsDirectory parent, String name, File fileData) throws IOException {
        byte[] buffer = new byte[65536];
        // The stream is opened before the entry is added; the file is then copied in 64 KiB chunks
        // and flushed.
        try (FileInputStream in = new FileInputStream(fileData)) {
            noteShortNames(parent);
            FsDirectoryEntry entry = parent.addFile(name);
            FsFile file = entry.getFile();
            long offset = 0;
            for (int n; (n = in.read(buffer)) > 0; offset += n) {
                file.write(offset, ByteBuffer.wrap(buffer, 0, n));
            }
            file.flush();
            return entry;
        }
    }

    /**
     * fat32-lib 0.6.5 counts as taken only the short names of the entries it added itself, so a new
     * long name could be given the short name of an entry read from the card and replace it. This
     * adds the short names of all the folder's entries to the names it counts as taken.
     */
    @SuppressWarnings("unchecked")
    private static void noteShortNames(FsDirectory parent) throws IOException {
        try {
            // Both fields are private to the library's directory class, so they are reached by
            // reflection; a reflection failure becomes an IOException before anything is added.
            Field index = parent.getClass().getDeclaredField("shortNameIndex");
            Field used = parent.getClass().getDeclaredField("usedNames");
            index.setAccessible(true);
            used.setAccessible(true);
            for (Object shortName : ((Map<?, ?>) index.get(parent)).keySet()) {
                Method simple = shortName.getClass().getMethod("asSimpleString");
                simple.setAccessible(true);
                ((Set<String>) used.get(parent)).add(((String) simple.invoke(shortName)).toLowerCase(Locale.ROOT));
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    void sendFileData(OutputStream output, FsDirectoryEntry entry, long len, long readLen) throws IOException {
        FsFile file = entry.getFile();
        // The end is clamped to the file's length; from 1000 for 5000 bytes of a 3000-byte file,
        // bytes 1000 to 2999 are sent.
        long end = Math.min(file.getLength(), len + readLen);
        ByteBuffer b = ByteBuffer.allocate(65536);
        for (long pos = len; pos < end; pos += b.position()) {
            b.clear();
            b.limit((int) Math.min(b.capacity(), end - pos));
            file.read(pos, b);
            output.write(b.array(), 0, b.position());
        }
    }

    /** Writes the file at path, a "/"-separated path from the root, from len to its end. */
    void readPath(OutputStream output, String path, long len) throws IOException {
        FsDirectory directory = getRootDirectory();
        FsDirectoryEntry entry = null;
        for (String name : path.split("/")) {
            // Empty parts from a leading or doubled slash are skipped.
            if (name.isEmpty()) {
                continue;
            }
            entry = directory.getEntry(name);
            if (entry == null) {
                throw new FileNotFoundException(path);
            }
            if (entry.isDirectory()) {
                directory = entry.getDirectory();
            }
        }
        // The last part must name a file; a folder or an empty path gives FileNotFoundException.
        if (entry == null || !entry.isFile()) {
            throw new FileNotFoundException(path);
        }
        sendFileData(output, entry, len, entry.getFile().getLength() - len);
    }

    /** Directory entries, clusters and entries per cluster a file of that name and size takes. */
    FileSizeInfo getFileSizeInfo(String filePath, long fileSize) {
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        // a name that is its own 8.3 form takes one entry, others their long-name entries too
        boolean shortForm = new ShortNameGenerator(new HashSet()).generate(name).asString().equals(name);
        // A long name takes one entry per 13 characters, rounded up, plus its short entry; 20
        // characters give 2 + 1 = 3.
        int entries = shortForm ? 1 : (name.length() + 12) / 13 + 1;
        try {
            int clusterSize = clusterSize();
            // Clusters are rounded up; with 32768-byte clusters a 100000-byte file takes 4, and a
            // cluster holds 32768 / 32 = 1024 entries.
            return new FileSizeInfo(entries, (int) ((fileSize + clusterSize - 1) / clusterSize), clusterSize / 32);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Bytes in a cluster, from the boot sector. */
    private static int clusterSize() throws IOException {
        // Reads the partition's first sector through readData, so the partition offset applies.
        ByteBuffer boot = ByteBuffer.allocate(SECTOR);
        readData(0, boot);
        return FatVolume.open(boot.array()).sectorsPerCluster * SECTOR;
    }

    /** The card's free clusters (command 32) in bytes; fat32-lib does not count free space. */
    long getFreeSpace() throws IOException {
        return getFreeClusterCount() * clusterSize();
    }

    void notifyStreaming(FsDirectoryEntry entry) {
        // Listeners hear whether streaming is possible, which needs a device with stream info.
        boolean canStream = device != null && device.streamInfo != null;
        for (StreamingModeListener l : streamListeners) {
            l.onStreamingModeCallback(entry, canStream);
        }
    }

    /** The newest file on the card. */
    FsDirectoryEntry findNewestFile(FsDirectory directory) throws IOException {
        FsDirectoryEntry newest = null;
        // Searches depth first, skipping folders whose names start with a dot; a folder with no
        // file gives null and is ignored.
        for (FsDirectoryEntry entry : directory) {
            FsDirectoryEntry found = entry;
            if (entry.isDirectory() && !entry.getName().startsWith(".")) {
                found = findNewestFile(entry.getDirectory());
            }
            if (found != null && found.isFile()
                    && (newest == null || found.getLastModified() >= newest.getLastModified())) {
                newest = found;
            }
        }
        return newest;
    }

    /** The first folder holding a file newer than the minimum create time; currentPath becomes its path. */
    FsDirectory scanNewFile(FsDirectory directory) throws IOException {
        for (FsDirectoryEntry entry : directory) {
            // Files in this folder are checked before any subfolder is entered.
            if (entry.isFile() && entry.getLastModified() > minCreateTime) {
                return directory;
            }
        }
        for (FsDirectoryEntry entry : directory) {
            if (entry.isDirectory() && !entry.getName().startsWith(".")) {
                FsDirectory found = scanNewFile(entry.getDirectory());
                if (found != null) {
                    // Names are prepended as the recursion returns, so finding root/DCIM/100 turns
                    // an empty currentPath into "/DCIM/100".
                    currentPath = "/" + entry.getName() + currentPath;
                    return found;
                }
            }
        }
        return null;
    }

    // ---- thumbnails

    /**
     * The JPEG's own Exif thumbnail as soon as the bytes read so far hold it; else the image, once
     * the whole file or its first 512 KiB has been read. Either is scaled to fit width by height.
     */
    WiFiSDManager$ThumbnailInfo getThumbnailInfo(FsDirectoryEntry entry, ByteArrayOutputStream stream,
            int width, int height) throws IOException {
        // Exif is parsed from all bytes read so far, so the embedded thumbnail is found as soon as
        // the stream covers it.
        byte[] exif = new ExifInterface(new ByteArrayInputStream(stream.toByteArray())).getThumbnail();
        if (exif != null) {
            return new WiFiSDManager$ThumbnailInfo(decodeScaled(exif, width, height), true);
        }
        // Neither the whole file nor 512 KiB yet: not done, so WiFiSDManager$ThumbnailThread reads
        // further.
        if (stream.size() < entry.getFile().getLength() && stream.size() < 524288) {
            return new WiFiSDManager$ThumbnailInfo(null, false);
        }
        // Done is reported even when the full image cannot be decoded and the bitmap is null.
        return new WiFiSDManager$ThumbnailInfo(decodeScaled(stream.toByteArray(), width, height), true);
    }

    private static Bitmap decodeScaled(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The first pass reads only the size; a 4000x3000 image for 80x80 gives min(50, 37) = 37,
        // which BitmapFactory applies as the power of two 32, about 125x93.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bmp == null || (bmp.getWidth() <= width && bmp.getHeight() <= height)) {
            return bmp;
        }
        // The result is scaled to fit both sides; 125x93 becomes about 80x59.
        float scale = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        return Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
                Math.max(1, (int) (bmp.getHeight() * scale)), true);
    }

    // ---- MPEG transport streams

    private static int payloadStart(byte[] packet, WiFiSDManager$TsHeader header) {
        // The payload follows the 4-byte header and, when the adaptation field is present, its
        // length byte and that many bytes; a length of 7 puts the payload at 12.
        return 4 + ((header.adaptationFieldControl & 2) != 0 ? 1 + (packet[4] & 0xFF) : 0);
    }

    /**
     * Parses the 188-byte packets read since prevOffset: the PAT, the PMT, and the first video
     * PES with its PTS, whose payload is collected in out until the next one starts.
     */
    static void parseTsPackets(FsDirectoryEntry entry, ByteArrayOutputStream stream,
            WiFiSDManager$TsFileInfo info) throws IOException {
        byte[] data = stream.toByteArray();
        // Starts at prevOffset, which stays a multiple of 188 because forward reads are 15040
        // bytes, so earlier packets are not parsed again.
        for (int p = info.prevOffset; p + 188 <= data.length && !info.findFirstVideoPacket; p += 188) {
            // Every packet must begin with the MPEG-TS sync byte 0x47; one that does not marks the
            // file as not a transport stream.
            if (data[p] != 0x47) {
                info.notTsFile = true;
                return;
            }
            byte[] packet = Arrays.copyOfRange(data, p, p + 188);
            WiFiSDManager$TsHeader header = new WiFiSDManager$TsHeader(packet);
            int start = payloadStart(packet, header);
            // Packets without payload, or whose adaptation field fills the packet, carry nothing
            // to parse.
            if ((header.adaptationFieldControl & 1) == 0 || start >= 188) {
                continue;
            }
            if (header.payloadUnitStartIndicator && (header.pid == 0 || header.pid == info.pmtId)) {
                // The section begins after the pointer field and the number of bytes it names.
                byte[] section = Arrays.copyOfRange(packet, start + 1 + (packet[start] & 0xFF), 188);
                if (header.pid == 0 && !info.findPat) {
                    info.setPmtId(new WiFiSDManager$TsPAT(section).programMapPid);
                    info.setFindPat(true);
                } else if (header.pid == info.pmtId && !info.findPmt) {
                    info.setVideoId(new WiFiSDManager$TsPMT(section).videoPid);
                    info.setFindPmt(true);
                }
            } else if (header.pid == info.videoId && header.payloadUnitStartIndicator) {
                if (info.getVideoRawData) {
                    info.findFirstVideoPacket = true;
                    break;
                }
                WiFiSDManager$TsPES pes = new WiFiSDManager$TsPES(Arrays.copyOfRange(packet, start, 188));
                // The elementary data follows the 9 fixed PES header bytes and the header data
                // length.
                int raw = start + 9 + pes.pesHeaderDataLength;
                if (pes.isPesStart && raw < 188) {
                    info.firstPTS = pes.pts;
                    info.firstVideoPacketOffset = p;
                    info.out.write(packet, raw, 188 - raw);
                    info.getVideoRawData = true;
                }
            } else if (header.pid == info.videoId && info.getVideoRawData) {
                info.out.write(packet, start, 188 - start);
            }
        }
        info.firstVideoSize = info.out.size();
        // the whole file read and no video frame begun: not a video stream
        if (!info.getVideoRawData && (entry == null || data.length >= entry.getFile().getLength())) {
            info.notTsFile = true;
        }
    }

    /** Looks from the end of a block for the last video PES with a PTS. */
    static void parseTsPacketsFromEnd(ByteArrayOutputStream stream, WiFiSDManager$TsFileInfo info) {
        byte[] data = stream.toByteArray();
        // An empty block means the scan has reached offset 0; the last PTS becomes the first, so
        // the play time is 0 and the backward loop ends.
        if (data.length == 0) {
            info.lastPTS = info.firstPTS;
            info.setFindDone(true);
            return;
        }
        // Packets are checked from the last whole one in the block backward; a block without a
        // match leaves findDone false, so the caller reads the block before it.
        for (int p = data.length / 188 * 188 - 188; p >= 0; p -= 188) {
            byte[] packet = Arrays.copyOfRange(data, p, p + 188);
            WiFiSDManager$TsHeader header = new WiFiSDManager$TsHeader(packet);
            int start = payloadStart(packet, header);
            if (packet[0] != 0x47 || header.pid != info.videoId || !header.payloadUnitStartIndicator || start >= 188) {
                continue;
            }
            WiFiSDManager$TsPES pes = new WiFiSDManager$TsPES(Arrays.copyOfRange(packet, start, 188));
            // A PTS/DTS flag of 2 or 3 means the header holds a PTS.
            if (pes.isPesStart && pes.ptsDtsFlag >= 2) {
                info.lastPTS = pes.pts;
                info.setFindDone(true);
                return;
            }
        }
    }

    static boolean isColorFormatSupported(int colorFormat, MediaCodecInfo.CodecCapabilities caps) {
        for (int format : caps.colorFormats) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /** Decodes the first video frame collected in info.out; null when the decoder gives no picture. */
    static Bitmap decodeThumbnail(MediaCodec codec, WiFiSDManager$TsFileInfo info, MediaFormat format,
            FsDirectoryEntry entry) {
        // No surface is given, so the decoded picture is read back as an Image.
        codec.configure(format, null, null, 0);
        codec.start();
        byte[] frame = info.out.toByteArray();
        // Waits up to 100 ms for an input buffer; the collected frame goes in as one buffer, cut
        // to its capacity and marked end of stream.
        int in = codec.dequeueInputBuffer(100000);
        if (in >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(in);
            int n = Math.min(frame.length, buffer.remaining());
            buffer.put(frame, 0, n);
            codec.queueInputBuffer(in, 0, n, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Up to 20 tries of 100 ms each; negative results such as format changes are passed over.
        for (int i = 0; i < 20; i++) {
            int out = codec.dequeueOutputBuffer(bufferInfo, 100000);
            if (out >= 0) {
                Image image = codec.getOutputImage(out);
                Bitmap bmp = image == null ? null : toBitmap(image);
                codec.releaseOutputBuffer(out, false);
                return bmp;
            }
        }
        return null;
    }

    /** A YUV 4:2:0 picture as a bitmap, taking every n-th pixel for the thumbnail scale n. */
    private static Bitmap toBitmap(Image image) {
        // With n of 4 a 1440x576 picture gives a 360x144 bitmap.
        int n = Math.max(1, instance == null ? 1 : instance.sampleSize);
        int width = image.getWidth() / n;
        int height = image.getHeight() / n;
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = planes[0].getBuffer().get(y * n * planes[0].getRowStride() + x * n * planes[0].getPixelStride()) & 0xFF;
                // Chroma planes have half resolution, so the sample index uses half the full-size
                // coordinates.
                int c = y * n / 2 * planes[1].getRowStride() + x * n / 2 * planes[1].getPixelStride();
                int u = (planes[1].getBuffer().get(c) & 0xFF) - 128;
                int v = (planes[2].getBuffer().get(c) & 0xFF) - 128;
                // Standard BT.601 YUV-to-RGB factors, each channel clamped to 0..255.
                int r = Math.max(0, Math.min(255, luma + (int) (1.402f * v)));
                int g = Math.max(0, Math.min(255, luma - (int) (0.344f * u + 0.714f * v)));
                int b = Math.max(0, Math.min(255, luma + (int) (1.772f * u)));
                argb[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Play time (and, where the decoder gives one, a thumbnail) of a local TS file. */
    static LocalTsParser parseTsFile(File file) {
        LocalTsParser result = new LocalTsParser();
        WiFiSDManager$TsFileInfo info = new WiFiSDManager$TsFileInfo(false);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // At most the first 4 MiB is read for the forward parse.
            byte[] head = new byte[(int) Math.min(in.length(), 4 << 20)];
            in.readFully(head);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(head);
            parseTsPackets(null, stream, info);
            if (info.notTsFile) {
                return result;
            }
            // steps back 94,000 bytes at a time until the last PTS is found, as WiFiSDManager$TsInfoThread does
            for (long end = in.length() / 188 * 188; !info.findDone; ) {
                byte[] tail = new byte[(int) Math.min(end, 94000)];
                end -= tail.length;
                in.seek(end);
                in.readFully(tail);
                ByteArrayOutputStream tailStream = new ByteArrayOutputStream();
                tailStream.write(tail);
                parseTsPacketsFromEnd(tailStream, info);
            }
            // PTS runs at 90 kHz, so the difference divided by 90000 is whole seconds.
            result.playTime = (int) ((info.lastPTS - info.firstPTS) / 90000L);
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1440, 576);
            MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
            try {
                // Decodes regardless of API level or tsThumbnailEnabled; any exception leaves
                // whatever result was set so far.
                result.bitmap = decodeThumbnail(codec, info, format, null);
                codec.stop();
            } finally {
                codec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
