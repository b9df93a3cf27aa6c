/*
 * Stand-in for a pair of the maker's earbuds (a device, not rebuilt), on Robolectric's Bluetooth
 * shadows: it advertises to running LE scans in the layout BleScannerManager reads, answers the
 * app's connectGatt on either earbud's address with the KISS GATT service, answers each KISS
 * packet from its own state, takes an upload, and can be bonded, A2DP-connected and playing.
 * A2DP-connected, they also answer the V3 upgrade path (EarbudsV3 at their address).
 */
package earbuds;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import caltavo.kissb.com.kisslib.KISS;
import caltavo.kissb.com.kisslib.KissPacket;
import caltavo.kissb.com.service.BleService;

/**
 * Keeps the earbuds' settings, batteries and versions in fields that tests set directly and the
 * app reads or changes over KISS. setInRange(true) installs accept as the GATT interceptor on both
 * addresses, so it has to run before the app's connectGatt. accept then wraps the app's own
 * callback. Each characteristic write is decoded as a KissPacket and answered on the main looper
 * after answerDelay, and only while that connection is still the current one. The answer returns
 * to the app through onCharacteristicChanged on the kiss characteristic, so sendEvent and every
 * reply need accept to have run first. Uploads are recorded per address in uploads and can be read
 * back with getUpload.
 */
public class Earbuds {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    private String name;
    private int product;
    private String leftMac, rightMac, address;
    private int leftBattery = 80, rightBattery = 70, caseStatus = -1;
    private int leftVersion = 0x2001, rightVersion = 0x2001;
    private int volume = 8, language = 1, touchStatus, encMode, encVolume = 1, leftGain, rightGain;
    private int[] eq = new int[10];
    private byte[] keyConfig = new byte[16];
    private boolean kissService = true, refuseUpload, refuseKeys;
    private long answerDelay;
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private ByteArrayOutputStream upload;
    private int uploadSize;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic kiss;
    private EarbudsV3 v3;

    /** Earbuds of the given product and advertised name; the left one advertises and connects. */
    public Earbuds(String name, int product, String leftMac, String rightMac) {
        this.name = name;
        this.product = product;
        this.leftMac = leftMac;
        this.rightMac = rightMac;
        this.address = leftMac;
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    /** In range they answer connectGatt on both addresses and advertise once; out of range the link drops. */
    public void setInRange(boolean inRange) {
        for (String mac : new String[]{leftMac, rightMac}) {
            shadowOf(device(mac)).setName(name);
            shadowOf(device(mac)).setGattConnectionInterceptor(inRange ? this::accept : null);
        }
        if (inRange) advertise(); else dropLink();
    }

    /** Hands the advert to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device(address), -50, advert());
        }
    }

    public byte[] advert() {
        byte[] n = name.getBytes();
        return ByteBuffer.allocate(62).put(new byte[]{2, 1, 6, 19, (byte) 0xFF, (byte) 0xDC, 8}).put(mac(address))
                .put(new byte[]{0, 0, 2}).putShort((short) product)
                .put(new byte[]{0, (byte) leftBattery, (byte) rightBattery, 0, (byte) caseStatus})
                .put((byte) (n.length + 1)).put((byte) 9).put(n).array();
    }

    public void dropLink() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        gatt = null;
    }

    public void sendEvent(int code, int value) {
        notifyApp(KissPacket.EVENT, (byte) code, (byte) value);
    }

    public void setBonded(boolean bonded) {
        BluetoothDevice device = device(address);
        int bond = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        shadowOf(device).setBondState(bond);
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) devices.add(device); else devices.remove(device);
        shadowOf(adapter).setBondedDevices(devices);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond));
    }

    public void setA2dpConnected(boolean connected) {
        if (connected) shadowOf(a2dp).addDevice(device(address), BluetoothProfile.STATE_CONNECTED);
        else shadowOf(a2dp).removeDevice(device(address));
        try {
            if (connected && v3 == null) v3 = new EarbudsV3(address);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Its battery is low, as the app's upgrade checks count it, when either earbud is below 30.
        if (v3 != null) v3.setBatteryLow(Math.min(leftBattery, rightBattery) < 30);
    }

    /** The V3 side, made when the earbuds first connect over A2DP. */
    public EarbudsV3 getV3() { return v3; }

    public void setA2dpPlaying(boolean playing) {
        ((ShadowPlayingA2dp) Shadow.extract(a2dp)).playing = playing;
    }

    private BluetoothDevice device(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    private static byte[] mac(String mac) {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        return bytes;
    }

    /** The app's connectGatt to one of the earbuds: serve the KISS service and answer its writes. */
    private void accept(BluetoothGatt g) {
        app = shadowOf(g).getGattCallback();
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(BleService.KISS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        kiss = new BluetoothGattCharacteristic(BleService.KISS_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        kiss.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(kiss);
        shadowOf(g).addDiscoverableService(kissService ? service : new BluetoothGattService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(g).allowCharacteristicNotification(kiss);
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) gatt = null;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                KissPacket packet = KissPacket.fromBytes(c.getValue());
                main.postDelayed(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    if (g == gatt) answer(packet, g.getDevice().getAddress());
                }, answerDelay);
            }
        });
        main.post(() -> shadowOf(g).notifyConnection(g.getDevice().getAddress()));
    }

    private void notifyApp(int command, byte... payload) {
        byte[] value = new KissPacket(command, payload).toBytes();
        kiss.setValue(value);
        app.onCharacteristicChanged(gatt, kiss, value);
    }

    private void reply(int command, int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) payload[i] = (byte) values[i];
        notifyApp(command, payload);
    }

    /** Answers a get from the state, and a set with status 0 after changing the state. */
    private void answer(KissPacket packet, String mac) {
        byte[] d = packet.payload;
        int c = packet.command;
        switch (c) {
            case KISS.COMMAND_GET_BATTERY: reply(c, leftBattery, rightBattery); return;
            case KISS.COMMAND_GET_VOLUME: reply(c, volume); return;
            case KISS.COMMAND_GET_VOICE_PROMPT_LAN: reply(c, language); return;
            case KISS.COMMAND_GET_KEY_SETTING: notifyApp(c, keyConfig); return;
            case KISS.COMMAND_GET_EQ: reply(c, eq); return;
            case KISS.COMMAND_GET_BASIC_INFO: notifyApp(c, ByteBuffer.allocate(16).put(mac(leftMac)).put(mac(rightMac))
                    .putShort((short) leftVersion).putShort((short) rightVersion).array()); return;
            case KISS.COMMAND_GET_TOUCH_STATUS: reply(c, touchStatus); return;
            case KISS.COMMAND_GET_ENC_MODE: reply(c, encMode, encVolume); return;
            case KISS.COMMAND_GET_GAIN: reply(c, leftGain, rightGain); return;
            case KISS.COMMAND_SET_VOLUME: volume = d[0]; break;
            case KISS.COMMAND_SET_VOICE_PROMPT_LAN: language = d[0]; break;
            case KISS.COMMAND_SET_KEY_SETTING: if (refuseKeys) { reply(c, 1); return; } keyConfig = d; break;
            case KISS.COMMAND_SET_EQ: for (int i = 0; i < 10; i++) eq[i] = d[i]; break;
            case KISS.COMMAND_RESET_EQ: eq = new int[10]; break;
            case KISS.COMMAND_SET_TOUCH_STATUS: touchStatus = d[0]; break;
            case KISS.COMMAND_SET_ENC_MODE: encMode = d[0]; encVolume = d[1]; break;
            case KISS.COMMAND_SET_GAIN: leftGain = d[0]; rightGain = d[1]; break;
            case KISS.COMMAND_ENTER_DFU: break;
            case KissPacket.UPGRADE_START:
                upload = refuseUpload ? null : new ByteArrayOutputStream();
                if (upload == null) reply(KissPacket.UPGRADE_DONE, 1); else uploads.put(mac, upload);
                uploadSize = ByteBuffer.wrap(d).getInt();
                return;
            case KissPacket.UPGRADE_DATA:
                if (upload == null) return;
                upload.write(d, 0, d.length);
                if (upload.size() == uploadSize) reply(KissPacket.UPGRADE_CONFIRM, 1);
                return;
            case KissPacket.UPGRADE_CONFIRM: reply(KissPacket.UPGRADE_DONE, d[1] == 1 ? 0 : 1); // fall through
            case KissPacket.UPGRADE_ABORT: upload = null; // fall through
            default: return;
        }
        reply(c, 0);
    }

    /** What the earbud of that address has received of its last upload, or null. */
    public byte[] getUpload(String mac) {
        return uploads.containsKey(mac) ? uploads.get(mac).toByteArray() : null;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getProduct() { return product; }
    public void setProduct(int product) { this.product = product; }
    public String getLeftMac() { return leftMac; }
    public void setLeftMac(String leftMac) { this.leftMac = leftMac; }
    public String getRightMac() { return rightMac; }
    public void setRightMac(String rightMac) { this.rightMac = rightMac; }
    /** The address that advertises (the left earbud's unless set). */
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public boolean isConnected() { return gatt != null; }
    public int getLeftBattery() { return leftBattery; }
    public void setLeftBattery(int leftBattery) { this.leftBattery = leftBattery; }
    public int getRightBattery() { return rightBattery; }
    public void setRightBattery(int rightBattery) { this.rightBattery = rightBattery; }
    public int getCaseStatus() { return caseStatus; }
    public void setCaseStatus(int caseStatus) { this.caseStatus = caseStatus; }
    public int getLeftVersion() { return leftVersion; }
    public void setLeftVersion(int leftVersion) { this.leftVersion = leftVersion; }
    public int getRightVersion() { return rightVersion; }
    public void setRightVersion(int rightVersion) { this.rightVersion = rightVersion; }
    public int getVolume() { return volume; }
    public void setVolume(int volume) { this.volume = volume; }
    public int getLanguage() { return language; }
    public void setLanguage(int language) { this.language = language; }
    public int getTouchStatus() { return touchStatus; }
    public void setTouchStatus(int touchStatus) { this.touchStatus = touchStatus; }
    public int getEncMode() { return encMode; }
    public void setEncMode(int encMode) { this.encMode = encMode; }
    public int getEncVolume() { return encVolume; }
    public void setEncVolume(int encVolume) { this.encVolume = encVolume; }
    public int getLeftGain() { return leftGain; }
    public void setLeftGain(int leftGain) { this.leftGain = leftGain; }
    public int getRightGain() { return rightGain; }
    public void setRightGain(int rightGain) { this.rightGain = rightGain; }
    public int[] getEq() { return eq; }
    public void setEq(int[] eq) { this.eq = eq; }
    public byte[] getKeyConfig() { return keyConfig; }
    public void setKeyConfig(byte[] keyConfig) { this.keyConfig = keyConfig; }
    public void setKissService(boolean kissService) { this.kissService = kissService; }
    public void setRefuseUpload(boolean refuseUpload) { this.refuseUpload = refuseUpload; }
    /** Refused key settings are answered with a failure status and not kept. */
    public void setRefuseKeys(boolean refuseKeys) { this.refuseKeys = refuseKeys; }
    /** How many milliseconds the earbuds take to answer a write. */
    public void setAnswerDelay(long answerDelay) { this.answerDelay = answerDelay; }
}
