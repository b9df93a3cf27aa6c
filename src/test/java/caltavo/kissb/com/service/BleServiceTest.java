/*
 * Binds the real BLE service through Robolectric and drives it against simulated earbuds, checking
 * the messages the service posts to its handler. The @Before method builds the earbuds and puts
 * them in range. It then binds the service and gives it a main-looper handler that copies every
 * message into a list. Each test calls the service, then reads the outcome through last, which
 * idles the looper first so queued answers are delivered. The tests cover the connection, reads,
 * settings round trips, image upload (finished, aborted and refused), a missing service and a link
 * lost during an upload.
 */
package caltavo.kissb.com.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.ANCGain;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.BatteryBean;
import caltavo.kissb.com.models.EncMode;
import caltavo.kissb.com.models.EqSetting;
import caltavo.kissb.com.models.KeyConfig;
import earbuds.Earbuds;

/** The BLE service bound as ServiceActivity binds it, with the earbuds stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * Passed to Earbuds as the left and right addresses; the BasicInfo read back must echo both,
     * and connections go to LEFT.
     */
    private static final String LEFT = "11:22:33:AA:BB:0C";
    private static final String RIGHT = "11:22:33:AA:BB:0D";
    /**
     * Holds copies made with Message.obtain, because the looper recycles each delivered message
     * once the callback returns, which would let a stored original be overwritten.
     */
    private final List<Message> messages = new ArrayList<>();
    private Earbuds earbuds;
    private BleService ble;

    @Before
    public void bind() {
        // Set before bindService is called, since the bind below relies on it.
        System.setProperty("robolectric.bindRealServices", "true");
        earbuds = new Earbuds("TE-D01m", VTProduct.H19, LEFT, RIGHT);
        earbuds.setInRange(true);
        // The callback returns the result of add, which is true for an ArrayList, so every message
        // counts as handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, BleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ble = ((BleService.LocalBinder) binder).getService();
                ble.setHandler(handler);
                // Upgrades are enabled here so the upload tests can start one without further
                // setup.
                ble.enableUpgrade(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling runs onServiceConnected, so ble is set before any test touches it.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest message of that kind, once the earbuds have answered. */
    private Message last(int what) {
        idle();
        // Scans from the end, so the newest message of that kind wins; null when none has arrived,
        // which tests use to assert that a kind was never posted.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).what == what) return messages.get(i);
        }
        return null;
    }

    private void connect() {
        ble.connectToDevice(LEFT);
        // A connection counts only when a kind-16 message has arrived and GATT reports ready.
        assertTrue(last(16) != null && ble.isGattReady());
    }

    @Test
    public void connectsAndReadsBatteryBasicInfoAndEvents() {
        earbuds.setLeftBattery(55);
        earbuds.setRightVersion(0x2005);
        connect();
        // The very first message posted carries 1 and the newest kind-0 message carries 2, so the
        // test checks both the start and the end of the sequence.
        assertEquals(1, messages.get(0).obj);
        assertEquals(2, last(0).obj);
        ble.getBatteryLevel();
        ble.getBasicInfo();
        // Both requests are sent before either answer is read; the single idle inside last
        // delivers both answers, and the right battery, never set here, comes from the Earbuds
        // defaults.
        BatteryBean battery = (BatteryBean) last(8).obj;
        assertEquals(55, battery.getLeftBattery());
        assertEquals(70, battery.getRightBattery());
        BasicInfo info = (BasicInfo) last(17).obj;
        assertEquals(LEFT, info.getLeftMac());
        assertEquals(RIGHT, info.getRightMac());
        // The left version was not set, so 0x2001 is also a default; fetchBasicInfo must report
        // the right version set at the top.
        assertEquals(0x2001, info.getLeftVersion());
        assertEquals(0x2005, ble.fetchBasicInfo().getRightVersion());

        // An event of type 11 with value 1 must arrive as a kind-6 message, with the type in arg1
        // and the value in obj.
        earbuds.sendEvent(11, 1);
        assertEquals(11, last(6).arg1);
        assertEquals(1, last(6).obj);

        // After a disconnect the state drops to 0 and GATT is no longer ready, yet getDevice still
        // returns the left device.
        ble.disconnectDevice();
        assertEquals(0, last(0).obj);
        assertFalse(ble.isGattReady());
        assertEquals(LEFT, ble.getDevice().getAddress());
    }

    @Test
    public void settingsReachTheEarbudsAndReadBack() {
        connect();
        // A 16-byte key table with a single nonzero byte; setting it must be acknowledged with
        // true and stored byte for byte by the earbuds.
        byte[] keys = new byte[16];
        keys[1] = 0x48;
        ble.setKeyConfig(new KeyConfig(keys));
        assertEquals(true, last(21).obj);
        assertArrayEquals(keys, earbuds.getKeyConfig());
        ble.getKeyConfig();
        // fetchKeyConfig does not go through last, so the looper is idled here so the answer is
        // delivered first.
        idle();
        assertArrayEquals(keys, ble.fetchKeyConfig().getBytes());

        // Band 3 is set to -6 and read back; resetEq must then zero all ten bands.
        ble.setEqConfig(3, (byte) -6);
        ble.getEqConfig();
        assertEquals(-6, ((EqSetting) last(13).obj).getBands()[3]);
        ble.resetEq();
        ble.getEqConfig();
        assertArrayEquals(new int[10], ((EqSetting) last(13).obj).getBands());

        EncMode mode = new EncMode();
        mode.setMode((byte) 2);
        ble.setEncMode(mode);
        // Three settings are sent and then read back in one batch, and one idle delivers every
        // answer.
        ble.setAncGain((byte) -1, (byte) 5);
        ble.setVolume(12);
        ble.getEncMode();
        ble.getAncGain();
        ble.getVolume();
        assertEquals(2, ((EncMode) last(22).obj).getMode());
        assertEquals(-1, ((ANCGain) last(23).obj).getLeftGain());
        assertEquals(5, ((ANCGain) last(23).obj).getRightGain());
        assertEquals(12, last(9).obj);
    }

    private File image(byte[] bytes) throws Exception {
        // Every call writes the same file name, so each call replaces the previous image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.bin");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void uploadsTheImageAndFinishesAbortsOrIsRefused() throws Exception {
        connect();
        byte[] image = new byte[40];
        // Bytes 0 to 39 make the upload easy to compare byte for byte.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        ble.startUpgrade(image(image));
        assertEquals(1, last(7).arg1);
        assertEquals(1, last(7).obj);
        // The message before the last one must carry 100.0, so full progress is posted just ahead
        // of the final kind-7 message.
        assertEquals(100.0, (double) messages.get(messages.size() - 2).obj, 0);
        assertArrayEquals(image, earbuds.getUpload(LEFT));
        // Confirming the finished upload moves the upgrade state in arg1 to 0.
        ble.sendConfirmation(1, true);
        assertEquals(0, last(7).arg1);

        ble.startUpgrade(image(image));
        // Aborting straight after the start leaves the earbuds holding an empty upload for the
        // left address.
        ble.abortUpgrade();
        assertEquals(0, last(7).arg1);
        assertEquals(0, earbuds.getUpload(LEFT).length);

        // When the earbuds refuse the upload, the state in arg1 is 3.
        earbuds.setRefuseUpload(true);
        ble.startUpgrade(image(image));
        assertEquals(3, last(7).arg1);
    }

    @Test
    public void reportsMissingKissServiceAndLinkLostMidUpload() throws Exception {
        earbuds.setKissService(false);
        ble.connectToDevice(LEFT);
        // Without the service, a kind-20 message arrives and no kind-16 message ever does.
        assertTrue(last(20) != null && last(16) == null);

        earbuds.setKissService(true);
        connect();
        ble.startUpgrade(image(new byte[100]));
        // Dropping the link during an upload must post state 0 and a kind-18 message.
        earbuds.dropLink();
        assertEquals(0, last(0).obj);
        assertTrue(last(18) != null);
    }
}
