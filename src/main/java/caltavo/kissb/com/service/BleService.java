/*
 * Runs a GATT client. connectToDevice opens the link; the callback then discovers the KISS service
 * and enables notifications, and ready is set only once the descriptor write completes. From then
 * on every command goes through request, queue and writeNext, which keep at most one write in
 * flight, and written releases that slot and starts the next. received parses each notification,
 * caches some replies and posts them as Handler messages. close drops the queue and the write in
 * flight on any disconnect, and reports an upgrade that was cut off.
 */
package caltavo.kissb.com.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.kiss.qti.libraries.gaia.GaiaUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import caltavo.kissb.com.kisslib.KISS;
import caltavo.kissb.com.kisslib.KissAcknowledgementRequest;
import caltavo.kissb.com.kisslib.KissPacket;
import caltavo.kissb.com.kisslib.KissRequest;
import caltavo.kissb.com.models.ANCGain;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.BatteryBean;
import caltavo.kissb.com.models.EncMode;
import caltavo.kissb.com.models.EqSetting;
import caltavo.kissb.com.models.KeyConfig;

/**
 * The BLE link to the earbuds, bound by ServiceActivity. It talks KISS packets over one GATT
 * characteristic (written by the app, notified by the earbuds), one write at a time, and hands
 * each reply to the Handler as the message MainActivity.handleMessageFromService reads: 0 link
 * state, 6 event, 7 upgrade, 8 battery, 9 volume, 13 EQ, 15 DFU, 16 ready, 17 basic info, 18 link
 * lost in an upgrade, 19 touch status, 20 no KISS service, 21 key set, 22 ENC mode, 23 ANC gain.
 */
public class BleService extends Service {
    public static final UUID KISS_SERVICE = UUID.fromString("0000ae86-0000-1000-8000-00805f9b34fb");
    public static final UUID KISS_CHARACTERISTIC = UUID.fromString("0000ae87-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "BleService";
    /** Image bytes per packet, so that a packet fits the default 20-byte write. */
    private static final int CHUNK = 16;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Pending requests in order, guarded by the service's monitor together with current.
     */
    private final LinkedList<KissRequest> queue = new LinkedList<>();
    /**
     * The request whose write is in flight, or null. While it is set, writeNext sends nothing
     * until written clears it.
     */
    private KissRequest current;
    private Handler handler;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic kiss;
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * ready means notifications are on and writes may be queued. upgrading means an image transfer
     * is running; startUpgrade sets it, and UPGRADE_DONE, abortUpgrade or close clears it.
     */
    private boolean ready, debug, upgradeEnabled, upgrading;
    /**
     * The image size, the bytes written so far, and the last whole percent reported, so that a
     * progress message goes out only when the percent changes.
     */
    private int imageSize, imageSent, percent;
    private int voicePromptLan, touchStatus;
    private KeyConfig keyConfig;
    private EqSetting eqSetting;
    private BasicInfo basicInfo;
    private EncMode encMode;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks from a GATT object that close has already dropped or replaced are ignored.
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(BluetoothProfile.STATE_CONNECTED);
                // The link is not usable for KISS until onDescriptorWrite.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop by the remote side takes the same path as a local disconnect: the queue
                // is cleared and the state and upgrade-loss messages are posted.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(KISS_SERVICE);
            // A missing service and a missing characteristic both leave kiss null and post message
            // 20; ready stays false, so every request is dropped.
            kiss = service == null ? null : service.getCharacteristic(KISS_CHARACTERISTIC);
            if (kiss == null) {
                send(20, 0, null);
                return;
            }
            // Notifications need both the local switch and the remote client-config descriptor
            // write; without that write the earbuds send no replies.
            g.setCharacteristicNotification(kiss, true);
            BluetoothGattDescriptor descriptor = kiss.getDescriptor(CLIENT_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not read: completion of the descriptor write alone marks the
            // link ready, and this is the only place ready becomes true.
            ready = true;
            send(16, 0, null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Runs for every write completion, whatever its status, to free the single write slot.
            written();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The two overloads cover the older and newer Android callback signatures, and both
            // parse the value the same way.
            received(KissPacket.fromBytes(c.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(KissPacket.fromBytes(value));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (gatt != null) gatt.close();
        super.onDestroy();
    }

    /** Where the messages go: ServiceActivity's Handler on the main looper. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, int arg1, Object obj) {
        // Messages are dropped while no Handler is set, for example after
        // ServiceActivity.onDestroy clears it.
        if (handler != null) handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    private void setState(int newState) {
        state = newState;
        send(0, 0, newState);
    }

    public void connectToDevice(String address) {
        // Any earlier link is closed first, so at most one GATT client is open.
        close();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        setState(BluetoothProfile.STATE_CONNECTING);
        gatt = device.connectGatt(this, false, callback);
    }

    public void reconnectToDevice() {
        if (device != null) connectToDevice(device.getAddress());
    }

    public void disconnectDevice() {
        if (gatt != null) gatt.disconnect();
        // Closes at once instead of waiting for the disconnect callback; that callback then finds
        // gatt changed and is ignored.
        close();
    }

    /**
     * Returns at once when already closed, so a second close posts no duplicate state message.
     */
    private synchronized void close() {
        if (gatt == null) return;
        gatt.close();
        gatt = null;
        kiss = null;
        ready = false;
        current = null;
        queue.clear();
        setState(BluetoothProfile.STATE_DISCONNECTED);
        // A link lost during an upgrade ends the upgrade and is reported once as message 18.
        if (upgrading) {
            upgrading = false;
            send(18, 0, null);
        }
    }

    public boolean isGattReady() {
        return ready;
    }

    public int getConnectionState() {
        return state;
    }

    /** The last device asked for, also after a disconnect. */
    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothDevice getConnectedDevice() {
        return state == BluetoothProfile.STATE_CONNECTED ? device : null;
    }

    public boolean isBonded() {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public void enableDebugLogs(boolean enable) {
        debug = enable;
    }

    public void enableUpgrade(boolean enable) {
        upgradeEnabled = enable;
    }

    private void request(int command, byte... payload) {
        // Each command is a single request; its reply, if any, arrives separately in received and
        // is not matched to it.
        KissRequest request = new KissRequest(KissRequest.Type.SINGLE_REQUEST);
        request.packet = new KissPacket(command, payload);
        queue(request);
    }

    private synchronized void queue(KissRequest request) {
        // Requests made before the link is ready, or after close, are dropped rather than held.
        if (!ready) return;
        queue.add(request);
        writeNext();
    }

    private synchronized void writeNext() {
        // Loops so that a write the stack refuses to start is dropped and the next request is
        // tried; a write that does start leaves current set and ends the loop until written runs.
        while (current == null && ready && !queue.isEmpty()) {
            current = queue.poll();
            if (debug) Log.d(TAG, "write " + Arrays.toString(current.packet.toBytes()));
            // The packet goes out in one write: toBytes gives 2 header bytes plus the payload, so
            // a 16-byte image chunk is 18 bytes.
            kiss.setValue(current.packet.toBytes());
            if (!gatt.writeCharacteristic(kiss)) current = null;
        }
    }

    private synchronized void written() {
        KissRequest done = current;
        current = null;
        // Progress counts only data chunks, and only once their write has completed.
        if (done != null && upgrading && done.packet.command == KissPacket.UPGRADE_DATA) {
            imageSent += done.packet.payload.length;
            // The long arithmetic keeps the product from overflowing on large images. For example,
            // 8000 of 16000 bytes gives 50, posted once as 50.0 when the whole percent first
            // reaches it.
            if (imageSent * 100L / imageSize != percent) {
                percent = (int) (imageSent * 100L / imageSize);
                send(7, 4, imageSent * 100.0 / imageSize);
            }
        }
        writeNext();
    }

    private void received(KissPacket packet) {
        byte[] data = packet.payload;
        if (debug) Log.d(TAG, "received " + packet.command + " " + Arrays.toString(data));
        // Commands not listed here, such as the replies to most set commands, are ignored.
        switch (packet.command) {
            case KISS.COMMAND_GET_BATTERY:
                send(8, 0, new BatteryBean(data[0], data[1]));
                break;
            case KISS.COMMAND_GET_VOLUME:
                send(9, 0, (int) data[0]);
                break;
            case KISS.COMMAND_GET_VOICE_PROMPT_LAN:
                voicePromptLan = data[0];
                break;
            case KISS.COMMAND_GET_KEY_SETTING:
                keyConfig = new KeyConfig(data);
                break;
            case KISS.COMMAND_SET_KEY_SETTING:
                // Message 21 carries true when the status byte is 0.
                send(21, 0, data[0] == 0);
                break;
            case KISS.COMMAND_GET_EQ:
                eqSetting = new EqSetting(data);
                send(13, 0, eqSetting);
                break;
            case KISS.COMMAND_ENTER_DFU:
                // Message 15 carries true when the earbuds accept DFU mode with status 0.
                send(15, 0, data[0] == 0);
                break;
            case KISS.COMMAND_GET_BASIC_INFO:
                basicInfo = new BasicInfo(data);
                send(17, 0, basicInfo);
                break;
            case KISS.COMMAND_GET_TOUCH_STATUS:
                touchStatus = data[0];
                send(19, 0, touchStatus);
                break;
            case KISS.COMMAND_GET_ENC_MODE:
                // A fresh object each time, so a mode the caller passed to setEncMode is not
                // changed.
                encMode = new EncMode();
                encMode.setMode(data[0]);
                encMode.setVolumeReduceTo(data[1]);
                send(22, 0, encMode);
                break;
            case KISS.COMMAND_GET_GAIN:
                send(23, 0, new ANCGain(data[0], data[1]));
                break;
            case KissPacket.EVENT:
                // arg1 is the signed event code and obj the value read unsigned, so 0xC8 gives
                // 200.
                send(6, data[0], data[1] & 0xFF);
                // Every event is acknowledged with status 0 and its code, and the acknowledgement
                // is queued like any command, behind earlier writes.
                KissAcknowledgementRequest ack = new KissAcknowledgementRequest(0, new byte[]{data[0]});
                ack.packet = new KissPacket(KissPacket.EVENT, new byte[]{(byte) ack.status, ack.data[0]});
                queue(ack);
                break;
            case KissPacket.UPGRADE_CONFIRM:
                if (upgrading) send(7, 1, (int) data[0]);
                break;
            case KissPacket.UPGRADE_DONE:
                if (!upgrading) break;
                upgrading = false;
                // Chunks still queued are dropped once the earbuds report the result; the lock
                // matches the queue's other users.
                synchronized (this) {
                    queue.clear();
                }
                // Status 0 maps to arg1 0 for success, and any other status to arg1 3 for failure.
                send(7, data[0] == 0 ? 0 : 3, null);
                break;
        }
    }

    public void getBatteryLevel() {
        request(KISS.COMMAND_GET_BATTERY);
    }

    public void getVolume() {
        request(KISS.COMMAND_GET_VOLUME);
    }

    public void setVolume(int volume) {
        request(KISS.COMMAND_SET_VOLUME, (byte) volume);
    }

    public void getVoicePromptLan() {
        request(KISS.COMMAND_GET_VOICE_PROMPT_LAN);
    }

    public int fetchVoicePromptLan() {
        return voicePromptLan;
    }

    public void setVoicePromptLan(int lan) {
        // Cached before any reply, so fetchVoicePromptLan returns the new value even when the
        // request was dropped.
        voicePromptLan = lan;
        request(KISS.COMMAND_SET_VOICE_PROMPT_LAN, (byte) lan);
    }

    public void getKeyConfig() {
        request(KISS.COMMAND_GET_KEY_SETTING);
    }

    public KeyConfig fetchKeyConfig() {
        return keyConfig;
    }

    public void setKeyConfig(KeyConfig config) {
        request(KISS.COMMAND_SET_KEY_SETTING, config.getBytes());
    }

    public void getEqConfig() {
        request(KISS.COMMAND_GET_EQ);
    }

    public EqSetting fetchEqSetting() {
        return eqSetting;
    }

    /** Keeps a copy, so later band changes and resets leave the caller's preset as it is. */
    public void setEqConfig(EqSetting setting) {
        eqSetting = new EqSetting();
        eqSetting.setBands(setting.getBands().clone());
        byte[] bands = new byte[10];
        // Sends exactly ten bands, each cast to a byte.
        for (int i = 0; i < 10; i++) {
            bands[i] = (byte) setting.getBands()[i];
        }
        request(KISS.COMMAND_SET_EQ, bands);
    }

    /** Changes one band of the EQ last read or set and sends all ten. */
    public void setEqConfig(int index, byte value) {
        // With no EQ read yet, the band is applied to a new EqSetting and all ten bands are sent.
        if (eqSetting == null) eqSetting = new EqSetting();
        eqSetting.setData(index, value);
        // Passing the cached object works, because setEqConfig copies its bands before it replaces
        // the cache.
        setEqConfig(eqSetting);
    }

    public void resetEq() {
        if (eqSetting != null) eqSetting.reset();
        request(KISS.COMMAND_RESET_EQ);
    }

    public void getBasicInfo() {
        request(KISS.COMMAND_GET_BASIC_INFO);
    }

    public BasicInfo fetchBasicInfo() {
        return basicInfo;
    }

    public void getTouchStatus() {
        request(KISS.COMMAND_GET_TOUCH_STATUS);
    }

    public int fetchTouchStatus() {
        return touchStatus;
    }

    public void getEncMode() {
        request(KISS.COMMAND_GET_ENC_MODE);
    }

    public EncMode fetchEncMode() {
        return encMode;
    }

    public void setEncMode(EncMode mode) {
        // Keeps the caller's object itself, so later changes to it show in fetchEncMode.
        encMode = mode;
        request(KISS.COMMAND_SET_ENC_MODE, mode.getMode(), mode.getVolumeReduceTo());
    }

    public void getAncGain() {
        request(KISS.COMMAND_GET_GAIN);
    }

    public void setAncGain(byte left, byte right) {
        request(KISS.COMMAND_SET_GAIN, left, right);
    }

    public void enterDfuMode(short version) {
        // The version is split big-endian: 0x0102 sends 0x01, then 0x02.
        request(KISS.COMMAND_ENTER_DFU, (byte) (version >> 8), (byte) version);
    }

    /**
     * Uploads the image to the connected earbud: message 7 with arg1 4 and the percent as it goes,
     * arg1 1 when the earbud asks for a confirmation (sendConfirmation), arg1 0 when it has taken
     * the image, arg1 3 on failure.
     */
    public void startUpgrade(File file) {
        byte[] image = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
        } catch (IOException e) {
            Log.e(TAG, "upgrade file", e);
            // A read failure ends in the same message 3 as a link that is not ready or an upgrade
            // that is not enabled.
            image = null;
        }
        if (image == null || !upgradeEnabled || !ready) {
            send(7, 3, null);
            return;
        }
        upgrading = true;
        imageSize = image.length;
        imageSent = 0;
        percent = 0;
        byte[] size = new byte[4];
        // Four size bytes for UPGRADE_START, whose layout is big-endian: a 1000-byte image is 00
        // 00 03 E8.
        GaiaUtils.copyIntIntoByteArray(image.length, size, 0, 4, false);
        request(KissPacket.UPGRADE_START, size);
        // Every chunk is queued now, and the last one may be short: a 1000-byte image gives 63
        // packets, 62 of 16 bytes and one of 8.
        for (int i = 0; i < image.length; i += CHUNK) {
            request(KissPacket.UPGRADE_DATA, Arrays.copyOfRange(image, i, Math.min(image.length, i + CHUNK)));
        }
    }

    public void sendConfirmation(int confirmation, boolean accept) {
        // Queued behind any chunks still waiting, so it goes out only after them.
        request(KissPacket.UPGRADE_CONFIRM, (byte) confirmation, (byte) (accept ? 1 : 0));
    }

    public synchronized void abortUpgrade() {
        if (!upgrading) return;
        upgrading = false;
        // Pending chunks are dropped first, so the abort is the next packet after the write in
        // flight.
        queue.clear();
        request(KissPacket.UPGRADE_ABORT);
    }
}
