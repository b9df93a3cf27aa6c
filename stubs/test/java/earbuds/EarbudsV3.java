/*
 * Test-side stand-in for the earbuds' V3 upgrade side (GAIA over RFCOMM, framed as
 * GaiaProtocolClient describes), on Robolectric's Bluetooth shadows. For one address it lists the
 * GAIA service among the device's UUIDs and answers the phone's RFCOMM socket: the API version, the
 * upload (kept), the transfer-complete and commit confirmations, and first a low-battery one when
 * its battery is low.
 */
package earbuds;

import static com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.UUIDServices;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.gaia.Feature;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class EarbudsV3 {
    public static final int API_MAJOR = 3;
    public static final int API_MINOR = 1;

    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private final DataOutputStream out;
    private volatile boolean batteryLow;
    private int size = -1;

    /** Puts the earbuds at this address in range: the phone can find their GAIA service and link. */
    public EarbudsV3(String address) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ParcelUuid gaia = new ParcelUuid(UUIDServices.GAIA.getUuid());
        shadowOf(device).setUuids(new ParcelUuid[] {gaia});
        ShadowBluetoothSocket socket =
                shadowOf(device.createRfcommSocketToServiceRecord(gaia.getUuid()));
        out = new DataOutputStream(socket.getInputStreamFeeder());
        DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
        Thread thread = new Thread(() -> serve(in), "EarbudsV3");
        thread.setDaemon(true);
        thread.start();
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    /** The bytes uploaded in the current or last upgrade. */
    public synchronized byte[] getUpload() {
        return upload.toByteArray();
    }

    private void serve(DataInputStream in) {
        try {
            while (true) {
                byte[] payload = new byte[in.readUnsignedShort() - 1];
                int command = in.readUnsignedByte();
                in.readFully(payload);
                answer(command, payload);
            }
        } catch (IOException e) {
            // The phone closed the link.
        }
    }

    private synchronized void answer(int command, byte[] payload) throws IOException {
        switch (command) {
            case API_VERSION:
                send(API_VERSION, 0, API_MAJOR, API_MINOR, Feature.DFU.ordinal());
                break;
            case UPGRADE_START:
                upload.reset();
                size = ByteBuffer.wrap(payload).getInt();
                if (batteryLow) {
                    send(UPGRADE_CONFIRM, UpgradeConfirmation.BATTERY_LOW_ON_DEVICE.ordinal());
                } else {
                    send(UPGRADE_READY);
                }
                break;
            case UPGRADE_DATA:
                upload.write(payload);
                if (upload.size() == size) {
                    send(UPGRADE_CONFIRM, UpgradeConfirmation.TRANSFER_COMPLETE.ordinal());
                }
                break;
            case UPGRADE_CONFIRM:
                UpgradeConfirmation asked = UpgradeConfirmation.values()[payload[0]];
                if (payload[1] == 0) {
                    send(UPGRADE_END, 1);
                } else if (asked == UpgradeConfirmation.BATTERY_LOW_ON_DEVICE) {
                    send(UPGRADE_READY);
                } else if (asked == UpgradeConfirmation.TRANSFER_COMPLETE) {
                    send(UPGRADE_CONFIRM, UpgradeConfirmation.COMMIT.ordinal());
                } else {
                    send(UPGRADE_END, 0);
                }
                break;
            case UPGRADE_ABORT:
                upload.reset();
                size = -1;
                break;
        }
    }

    private void send(int command, int... payload) throws IOException {
        out.writeShort(payload.length + 1);
        out.writeByte(command);
        for (int b : payload) {
            out.writeByte(b);
        }
        out.flush();
    }
}
