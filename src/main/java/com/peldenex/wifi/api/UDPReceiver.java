/*
 * Binds a UDP socket to the given port and, from the constructor, starts a thread that receives
 * datagrams in a loop. It routes each datagram to the listeners registered for its command number,
 * which FrameUtil reads from the packet. Each listener list is locked both while adding to it and
 * while dispatching from it, so an add waits for a running dispatch to that list to finish. A bit
 * mask records which kinds of listener have been registered. setDeviceId supplies the id that
 * version packets are checked against, and close() ends the loop by clearing the thread field and
 * closing the socket.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.debug.DXTdebug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import unnamed.FrameUtil;
import unnamed.VersionInfo;
import unnamed.StatusBlock;
import unnamed.TypeBlock;
import unnamed.WifiInfoBlock;
import unnamed.UnknownBlock;
import unnamed.GeometryBlock;
import unnamed.FlagBlock;
import unnamed.TrackBlock;
import unnamed.DisabledFlagBlock;
import unnamed.DataPacketHandler;
import unnamed.EntryListener;
import unnamed.FileInfoListener;
import unnamed.DataListener;
import unnamed.CompletionListener;
import unnamed.ConnectionListener;
import unnamed.InfoListener;
import unnamed.StatusListener;
import unnamed.ReceiveListener;
import unnamed.AiListener;
import unnamed.DeviceInfo;
import unnamed.FsInfoBlock;
import unnamed.StatusPacket;

public class UDPReceiver implements Runnable {
    private int port;
    private DatagramSocket socket;
    private Thread receiveThread;
    private ArrayList<EntryListener> entryListeners = new ArrayList<>();
    private ArrayList<CompletionListener> completionListeners = new ArrayList<>();
    private ArrayList<DataPacketHandler> dataPacketHandlers = new ArrayList<>();
    private ArrayList<FileInfoListener> fileInfoListeners = new ArrayList<>();
    private ArrayList<DataListener> heartbeatListeners = new ArrayList<>();
    private ArrayList<InfoListener> infoListeners = new ArrayList<>();
    private ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();
    private ArrayList<StatusListener> statusListeners = new ArrayList<>();
    private ArrayList<ReceiveListener> commandListeners = new ArrayList<>();
    private ArrayList<AiListener> aiListeners = new ArrayList<>();
    /**
     * Compared with the id in every command-9 packet; while it is null the String equals contract
     * returns false, so every such packet counts as a mismatch.
     */
    private String deviceId;
    /**
     * Taken from the latest command-9 packet; 0 until one has arrived.
     */
    private long timestamp;
    // bit mask of the listener kinds that have been registered
    private int flags = 0;

    /**
     * The socket is bound before the thread starts because run() receives on it straight away; if
     * binding fails the exception is logged and rethrown, and no thread is started.
     */
    public UDPReceiver(int port, InetAddress clientAddress) throws SocketException {
        this.port = port;
        try {
            this.flags = 0;
            this.socket = new DatagramSocket(port);
            this.socket.setTrafficClass(24);
            this.receiveThread = new Thread(this);
            this.receiveThread.start();
        } catch (SocketException ex) {
            DXTdebug.debug_Format("exception:" + ex);
            ex.printStackTrace();
            throw ex;
        }
    }

    @Override
    public void run() {
        // Checked once per datagram: after close() sets the field to null, the loop stops at its
        // next check.
        while (Thread.currentThread() == this.receiveThread) {
            // A fresh buffer for each datagram, so the next receive never writes into an array
            // already handed to a block built from the previous one. A datagram longer than
            // FrameUtil.packetSize bytes is cut to that length.
            byte[] buff = new byte[FrameUtil.packetSize];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);

            try {
                // Blocks until a datagram arrives; closing the socket from close() makes it throw,
                // and the catch below swallows that so the loop condition can end the thread.
                this.socket.receive(packet);
                // A RuntimeException from a block constructor or a listener is not caught here, so
                // it propagates out of run() and ends the receive thread.
                dispatchPacket(packet);
            } catch (IOException ex) {

            }
        }
    }

    private void setFlag(boolean value, int mask) {
        if (value) {
            this.flags |= mask;
        } else {
            // mask ^ 0xFFFFFFFF is the complement of mask; for example mask 32 gives 0xFFFFFFDF,
            // which clears only bit 32 and leaves the other kinds set.
            this.flags &= (mask ^ 0xFFFFFFFF);
        }
    }

    /**
     * Bits: 1 completion, 2 entry, 4 command, 32 data packet, 64 heartbeat, 128 info, 256
     * connection, 512 file info, 1024 status, 2048 ai.
     */
    public int getFlags() {
        return this.flags;
    }

    public void addCompletionListener(CompletionListener l) {
        synchronized (this.completionListeners) {
            // ArrayList allows duplicates: adding the same listener twice makes it fire twice per
            // datagram.
            this.completionListeners.add(l);
            setFlag(true, 1);
        }
    }

    /**
     * Clears bit 1 once no completion listener is left.
     */
    public void removeCompletionListener(CompletionListener l) {
        synchronized (this.completionListeners) {
            // ArrayList.remove takes out only the first matching entry, so a listener added twice
            // needs two removals.
            this.completionListeners.remove(l);
            // With two listeners added and one removed, the list is not empty and bit 1 stays set.
            setFlag(!this.completionListeners.isEmpty(), 1);
        }
    }

    public void addEntryListener(EntryListener l) {
        synchronized (this.entryListeners) {
            this.entryListeners.add(l);
            setFlag(true, 2);
        }
    }

    public void addDataPacketHandler(DataPacketHandler l) {
        synchronized (this.dataPacketHandlers) {
            this.dataPacketHandlers.add(l);
            setFlag(true, 32);
        }
    }

    public void addAiListener(AiListener l) {
        synchronized (this.aiListeners) {
            this.aiListeners.add(l);
            setFlag(true, 2048);
        }
    }

    public void addFileInfoListener(FileInfoListener l) {
        synchronized (this.fileInfoListeners) {
            this.fileInfoListeners.add(l);
            setFlag(true, 512);
        }
    }

    public void addHeartbeatListener(DataListener l) {
        synchronized (this.heartbeatListeners) {
            this.heartbeatListeners.add(l);
            setFlag(true, 64);
        }
    }

    public void addInfoListener(InfoListener l) {
        synchronized (this.infoListeners) {
            this.infoListeners.add(l);
            setFlag(true, 128);
        }
    }

    public void addConnectionListener(ConnectionListener l) {
        synchronized (this.connectionListeners) {
            this.connectionListeners.add(l);
            setFlag(true, 256);
        }
    }

    public void addStatusListener(StatusListener l) {
        synchronized (this.statusListeners) {
            this.statusListeners.add(l);
            setFlag(true, 1024);
        }
    }

    public void addCommandListener(ReceiveListener l) {
        synchronized (this.commandListeners) {
            this.commandListeners.add(l);
            setFlag(true, 4);
        }
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public DatagramSocket getSocket() {
        return this.socket;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Called only from dispatchPacket for command 9.
     */
    private void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    /**
     * Waits up to a second for the receive thread to end, since the JVM frees the port only once a
     * receive blocked on the socket has returned.
     */
    public void close() {
        // The thread is copied to a local before the field is cleared, so it can still be joined
        // after the loop condition has been made false.
        Thread thread = this.receiveThread;
        this.receiveThread = null;
        try {
            this.socket.close();
            // Skipped when close() runs on the receive thread itself, for example from a listener,
            // since a thread cannot end while it waits on its own join.
            if (thread != null && thread != Thread.currentThread()) {
                // An InterruptedException from the join, or any exception from closing, is
                // swallowed by the empty catch.
                thread.join(1000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each block is built from packet.getData(), the whole FrameUtil.packetSize buffer, and
     * packet.getLength(), the number of bytes that actually arrived, so only the first getLength()
     * bytes hold this datagram.
     */
    private void dispatchPacket(DatagramPacket packet) {
        StatusPacket sp;

        // A command with no case below, for example 2, reaches only the completion listeners.
        int command = FrameUtil.readCommand(packet);
        // Completion listeners fire for every datagram before the command is checked, including
        // commands the switch ignores.
        synchronized (this.completionListeners) {
            for (CompletionListener l : this.completionListeners) {
                l.onComplete();
            }
        }
        DeviceInfo di;
        switch (command) {
            case 1:
                di = new DeviceInfo(packet.getData(), packet.getLength());
                // An invalid DeviceInfo is dropped without any notice; a valid one is marked dirty
                // before entry listeners see it.
                if (di.isValid()) {
                    di.setDirty(true);
                    synchronized (this.entryListeners) {
                        for (EntryListener l : this.entryListeners) {
                            l.onEntry(di);
                        }
                    }
                }
                break;
            case 4:
                sp = new StatusPacket(packet.getData(), packet.getLength());
                if (sp.isValid()) {
                    // Unlike the entry case, a valid status packet is marked not dirty before it
                    // is handed on.
                    sp.setDirty(false);
                    synchronized (this.dataPacketHandlers) {
                        for (DataPacketHandler h : this.dataPacketHandlers) {
                            h.handle(sp);
                        }
                    }
                }
                break;
            case 5:
                // Command listeners get four kinds of block through four methods: 5 as a file
                // packet, 22 as a status packet, 23 as a data packet and 24 as an ack packet.
                GeometryBlock fp = new GeometryBlock(packet.getData(), packet.getLength());
                synchronized (this.commandListeners) {
                    for (ReceiveListener l : this.commandListeners) {
                        l.handleFilePacket(fp);
                    }
                }
                break;
            case 9:
                VersionInfo vi = new VersionInfo(packet.getData(), packet.getLength());
                // The timestamp is updated for every version packet, but heartbeat listeners are
                // told only when the device id differs.
                setTimestamp(vi.getTimestamp());
                if (!vi.getDeviceId().equals(this.deviceId)) {
                    synchronized (this.heartbeatListeners) {
                        for (DataListener l : this.heartbeatListeners) {
                            l.onIdMismatch();
                        }
                    }
                }
                break;
            case 11:
                WifiInfoBlock wi = new WifiInfoBlock(packet.getData(), packet.getLength());
                synchronized (this.infoListeners) {
                    for (InfoListener l : this.infoListeners) {
                        l.onInfo(wi);
                    }
                }
                break;
            case 15:
                UnknownBlock ub = new UnknownBlock(packet.getData(), packet.getLength());
                synchronized (this.statusListeners) {
                    for (StatusListener l : this.statusListeners) {
                        l.onStatus(ub);
                    }
                }
                break;
            case 17:
                StatusBlock sb = new StatusBlock(packet.getData(), packet.getLength());
                synchronized (this.connectionListeners) {
                    for (ConnectionListener l : this.connectionListeners) {
                        l.onConnection(sb);
                    }
                }
                break;
            case 22:
                FlagBlock si = new FlagBlock(packet.getData(), packet.getLength());
                synchronized (this.commandListeners) {
                    for (ReceiveListener l : this.commandListeners) {
                        l.handleStatusPacket(si);
                    }
                }
                break;
            case 23:
                DisabledFlagBlock df = new DisabledFlagBlock(packet.getData(), packet.getLength());
                synchronized (this.commandListeners) {
                    for (ReceiveListener l : this.commandListeners) {
                        l.handleDataPacket(df);
                    }
                }
                break;
            case 24:
                TrackBlock tr = new TrackBlock(packet.getData(), packet.getLength());
                synchronized (this.commandListeners) {
                    for (ReceiveListener l : this.commandListeners) {
                        l.handleAckPacket(tr);
                    }
                }
                break;
            case 32:
                FsInfoBlock fi = new FsInfoBlock(packet.getData(), packet.getLength());
                // Only a valid file system info block reaches the file info listeners.
                if (fi.isValid()) {
                    synchronized (this.fileInfoListeners) {
                        for (FileInfoListener l : this.fileInfoListeners) {
                            l.onFileInfo(fi);
                        }
                    }
                }
                break;
            case 48:
                TypeBlock tb = new TypeBlock(packet.getData(), packet.getLength());
                synchronized (this.aiListeners) {
                    for (AiListener l : this.aiListeners) {
                        l.onAiEvent(tb);
                    }
                }
                break;
        }
    }
}
