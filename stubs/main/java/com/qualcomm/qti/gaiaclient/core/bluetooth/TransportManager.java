/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Transport;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.UUIDServices;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.subscribers.ConnectionSubscriber;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The main connection: an RFCOMM socket to the device's GAIA service. A link thread opens it and
 * does every write; a reader thread hands each packet from the device to GaiaProtocolClient. The
 * packets are framed as GaiaProtocolClient describes.
 */
public final class TransportManager {
    /**
     * One manager serves the whole process; connect, disconnect and both threads act on its
     * fields.
     */
    private static final TransportManager INSTANCE = new TransportManager();

    private String mAddress;
    private HandlerThread mLinkThread;
    /**
     * mLink and mOut are volatile because execute and write read them without the lock, from the
     * caller's thread and the link thread; each read is copied to a local first, so a close in
     * between cannot null it mid-use.
     */
    private volatile Handler mLink;
    private BluetoothSocket mSocket;
    private volatile OutputStream mOut;

    public static TransportManager getInstance() {
        return INSTANCE;
    }

    public BluetoothStatus fetchUuidServices(Context context, String address,
            UuidFetcher.UuidFetcherListener listener) {
        return new UuidFetcher(context, address, listener).fetch();
    }

    /** Starts connecting; its states are published to the ConnectionSubscribers. */
    public synchronized BluetoothStatus connect(String address, Transport transport) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return BluetoothStatus.NO_BLUETOOTH;
        }
        // Only BR/EDR is handled; any other transport is answered as if the device were not found.
        if (transport != Transport.BR_EDR) {
            return BluetoothStatus.DEVICE_NOT_FOUND;
        }
        // A previous link is closed first, which publishes DISCONNECTED for it before CONNECTING
        // is published for the new address.
        disconnectMainConnection();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        mAddress = address;
        mLinkThread = new HandlerThread("GaiaLink");
        mLinkThread.start();
        Handler link = new Handler(mLinkThread.getLooper());
        mLink = link;
        publishState(address, ConnectionState.CONNECTING);
        // The blocking socket connect runs on the new link thread, so connect returns IN_PROGRESS
        // at once.
        link.post(() -> open(link, device));
        return BluetoothStatus.IN_PROGRESS;
    }

    public synchronized void disconnectMainConnection() {
        if (mLinkThread != null) {
            String address = mAddress;
            close();
            publishState(address, ConnectionState.DISCONNECTED);
        }
    }

    /** Queues a packet to the device. */
    public void send(int command, byte... payload) {
        // With no link, the packet is dropped silently.
        execute(() -> write(command, payload));
    }

    /** Runs a job on the link thread, after the writes queued before it. */
    public void execute(Runnable job) {
        Handler link = mLink;
        if (link != null) {
            link.post(job);
        }
    }

    /** Writes a packet at once; for jobs on the link thread. */
    public boolean write(int command, byte[] payload) {
        OutputStream out = mOut;
        if (out == null) {
            return false;
        }
        // Frame: a two-byte big-endian length that counts the command byte, then the command's low
        // byte, then the payload; command 5 with payload {1, 2} gives 00 03 05 01 02, which read()
        // splits back the same way.
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) ((payload.length + 1) >> 8);
        frame[1] = (byte) (payload.length + 1);
        frame[2] = (byte) command;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        try {
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void open(Handler link, BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(UUIDServices.GAIA.getUuid());
            socket.connect();
            synchronized (this) {
                // If a disconnect or a newer connect ran while socket.connect blocked, mLink no
                // longer matches this attempt: its socket is closed and nothing is published.
                if (mLink != link) {
                    socket.close();
                    return;
                }
                mSocket = socket;
                mOut = socket.getOutputStream();
            }
            BluetoothSocket linked = socket;
            Thread reader = new Thread(() -> read(linked), "GaiaReader");
            // Daemon, so a reader blocked on the socket does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
            publishState(device.getAddress(), ConnectionState.CONNECTED);
            GaiaProtocolClient.onConnected();
        } catch (IOException e) {
            synchronized (this) {
                // Only the attempt that is still current reports a failure, and it reports
                // onConnectionError rather than a DISCONNECTED state.
                if (mLink == link) {
                    String address = mAddress;
                    close();
                    GaiaClientService.getPublisherManager().publish(ConnectionSubscriber.class,
                            s -> s.onConnectionError(address, BluetoothStatus.CONNECTION_FAILED));
                }
            }
        }
    }

    private void read(BluetoothSocket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Each packet is a two-byte length followed by that many bytes, the first of which
                // is the command.
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                GaiaProtocolClient.onPacket(packet[0] & 0xFF,
                        Arrays.copyOfRange(packet, 1, packet.length));
            }
        } catch (IOException e) {
            synchronized (this) {
                // Only the current socket's reader tears the link down. close() closes the socket
                // while holding the lock, so when that reader's read fails and it gets the lock,
                // mSocket is already null and nothing is published twice.
                if (mSocket == socket) {
                    disconnectMainConnection();
                }
            }
        }
    }

    private void close() {
        GaiaProtocolClient.onDisconnected();
        try {
            if (mOut != null) {
                mOut.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // The link is gone either way.
        }
        // quitSafely stops the link thread once its already-due jobs have run; with mLink null,
        // later execute calls drop their jobs.
        mLinkThread.quitSafely();
        mLinkThread = null;
        mLink = null;
        mSocket = null;
        mOut = null;
    }

    private void publishState(String address, ConnectionState state) {
        GaiaClientService.getPublisherManager().publish(ConnectionSubscriber.class,
                s -> s.onConnectionStateChanged(address, state));
    }
}
