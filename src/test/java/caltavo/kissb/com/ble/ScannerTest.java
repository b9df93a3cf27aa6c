/*
 * Feeds hand-built advertisement records to the LE scan callbacks registered on the shadow
 * BluetoothAdapter, and checks what each scanner reports. The home scanner, BleScannerManager,
 * reports a single EarBud through onDeviceFound and then has no callback left registered. The
 * discover scanner, NewBleScannerManager, hands a list to its callback and pairs left and right
 * earbuds through records saved by Utils. Both scanners are singletons from getInstance(), so
 * saved records and the current callback carry over between calls. The last test checks that a
 * second start inside a scan window takes over the report.
 */
package caltavo.kissb.com.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The two scanners as HomeFragment and DiscoverFragment run them, fed adverts by the adapter. */
public class ScannerTest extends AppTestBase {

    /** Flags, then the manufacturer record: MAC, 0x02, product, batteries, case status. */
    static byte[] advert(String mac, int product, int left, int right, int caseStatus) {
        // Three bytes of flags plus a 20-byte manufacturer record make 23 bytes; bytes that are
        // not set, such as 18 and 21, stay zero.
        byte[] record = new byte[3 + 20];
        // A flags structure in the BLE advertising format: length 2, type 1, then the value 6.
        record[0] = 2; record[1] = 1; record[2] = 6;
        // Length 19 covers the type byte 0xFF, which marks manufacturer-specific data, and the 18
        // bytes that follow it up to index 22.
        record[3] = 19; record[4] = (byte) 0xFF; record[5] = (byte) 0xDC; record[6] = 0x08;
        String[] parts = mac.split(":");
        // Each MAC pair is parsed as hex into bytes 7 to 12, so "11:22:..." puts 0x11 at byte 7.
        for (int i = 0; i < 6; i++) record[7 + i] = (byte) Integer.parseInt(parts[i], 16);
        record[15] = 2;
        // The product is written big-endian in bytes 16 and 17; for 6 that is 0x00 then 0x06.
        record[16] = (byte) (product >> 8); record[17] = (byte) product;
        // The batteries go in bytes 19 and 20 and the case status in byte 22, each cut to its low
        // byte.
        record[19] = (byte) left; record[20] = (byte) right; record[22] = (byte) caseStatus;
        return record;
    }

    private static void advertise(BluetoothAdapter adapter, String address, int rssi, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Loops over a copy because a callback may stop the scan and unregister itself while it is
        // being called.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    @Test
    public void homeScannerReportsTheFirstEarbudItAccepts() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final List<EarBud> found = new ArrayList<>();
        BleScannerManager.OnDeviceFoundCallback callback = new BleScannerManager.OnDeviceFoundCallback() {
            @Override
            public void onDeviceFound(EarBud earBud) {
                found.add(earBud);
            }

            @Override
            public void onScanedFinished() {
            }
        };
        BleScannerManager scanner = BleScannerManager.getInstance();
        scanner.startLeScanAndConnect(callback, null);
        // All three are dropped: the first is too weak at -70, the second carries product 19,
        // which is not accepted, and the third carries product 1, which needs a bond that LEFT
        // does not yet have.
        advertise(adapter, LEFT, -70, advert(LEFT, 6, 80, 70, 0xFF));
        advertise(adapter, LEFT, -60, advert(LEFT, 19, 80, 70, 0xFF));
        advertise(adapter, LEFT, -60, advert(LEFT, 1, 80, 70, 0xFF));
        assertTrue("weak, unknown or unbonded adverts are ignored", found.isEmpty());

        // A left battery of 127 is expected back as 100.
        advertise(adapter, LEFT, -60, advert(LEFT, 6, 127, 70, 0xFF));
        EarBud bud = found.get(0);
        assertEquals(6, bud.getProduct());
        assertEquals("TE-D01gv-na", bud.getProductName());
        assertEquals(100, bud.getLeftBattery());
        assertEquals(70, bud.getRightBattery());
        assertFalse(bud.isNeedUpdate());
        // Reporting an earbud ends the scan, so no scan callback is left registered and each later
        // case needs a new start.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        scanner.startLeScanAndConnect(callback, null);
        // Case status 1 instead of 0xFF marks the earbud as needing an update.
        advertise(adapter, LEFT, -60, advert(LEFT, 5, 50, 50, 0x01));
        assertTrue("an open case asks for an update", found.get(1).isNeedUpdate());

        // Bonding LEFT lets through the product 1 advert that was refused above.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(LEFT)));
        scanner.startLeScanAndConnect(callback, null);
        advertise(adapter, LEFT, -60, advert(LEFT, 1, 40, 30, 0xFF));
        assertEquals(1, found.get(2).getProduct());
        assertEquals(LEFT, found.get(2).getMacAddress());

        scanner.startLeScanAndConnect(callback, null);
        // The scanner's own oldScanRecord, sent from another address, must read as product 4
        // needing an update.
        advertise(adapter, "AA:BB:CC:DD:EE:FF", -60, scanner.oldScanRecord);
        assertEquals(4, found.get(3).getProduct());
        assertTrue(found.get(3).isNeedUpdate());
    }

    @Test
    public void discoverScannerListsPairsOnceUsingTheSavedRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only RIGHT is bonded, so the right earbud's advert is the one that can be accepted.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(RIGHT)));
        NewBleScannerManager scanner = NewBleScannerManager.getInstance();

        List<EarBud> found = scan(scanner, context, adapter, RIGHT, advert(RIGHT, 1, 40, 30, 0xFF));
        assertTrue("without a saved record only the left earbud lists a pair", found.isEmpty());

        EarBud paired = new EarBud();
        paired.setProduct(1);
        // Two saves for the same pair with different values; the scan below must still list a
        // single pair.
        Utils.savePairedDeviceRecord(paired, new BasicInfo(LEFT, RIGHT, 1, 1), context);
        Utils.savePairedDeviceRecord(paired, new BasicInfo(LEFT, RIGHT, 2, 2), context);
        found = scan(scanner, context, adapter, RIGHT, advert(RIGHT, 1, 40, 30, 0xFF));
        assertEquals(1, found.size());
        assertEquals(LEFT, found.get(0).getLeftMacAddress());
        assertEquals(RIGHT, found.get(0).getRightMacAddress());
        // The right battery, 30, comes from the right earbud's own advert.
        assertEquals(30, found.get(0).getRightBattery());

        // Product 6 sets the 3040 flag, and its left battery, 90, comes from the advert.
        found = scan(scanner, context, adapter, LEFT, advert(LEFT, 6, 90, 80, 0xFF));
        assertEquals(1, found.size());
        assertTrue(found.get(0).isIs3040());
        assertEquals(90, found.get(0).getLeftBattery());

        // Product 11 lists nothing.
        assertTrue(scan(scanner, context, adapter, LEFT, advert(LEFT, 11, 90, 80, 0xFF)).isEmpty());
        // A null first argument gives no saved record.
        assertNull(Utils.getSavedRecord(null, paired));
    }

    /** A second start inside a window moves its report to the new callback, which may scan again. */
    @Test
    public void windowReportsToTheLatestCallbackWhichCanStartTheNext() throws Exception {
        final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch restarted = new CountDownLatch(1);
        final BleScannerManager home = BleScannerManager.getInstance();
        // Two starts back to back: the second callback takes over the pending report from the
        // first.
        home.startLeScanAndConnect(homeCallback(reports, "first"), null);
        home.startLeScanAndConnect(new BleScannerManager.OnDeviceFoundCallback() {
            @Override
            public void onDeviceFound(EarBud earBud) {
            }

            @Override
            public void onScanedFinished() {
                reports.add("latest");
                // Starting again from inside the report must arm a new scan timer, which is read
                // below through reflection.
                home.startLeScanAndConnect(homeCallback(reports, "next"), null);
                restarted.countDown();
            }
        }, null);
        // The window's report must come within 20 s of real time.
        assertTrue(restarted.await(20, TimeUnit.SECONDS));
        Field timer = BleScannerManager.class.getDeclaredField("scanTimer");
        timer.setAccessible(true);
        assertNotNull("the scan started from the report has its own deadline", timer.get(home));
        // Stops the restarted scan so its own "next" report never arrives.
        home.stopLeScan();
        // Only the latest callback reported: "first" was displaced and "next" was stopped.
        assertEquals(Collections.singletonList("latest"), reports);

        Context context = RuntimeEnvironment.getApplication();
        NewBleScannerManager discover = NewBleScannerManager.getInstance();
        final CountDownLatch done = new CountDownLatch(1);
        // The same takeover for the discover scanner: only the second lambda runs, so reports
        // gains no "discover first".
        discover.startLeScanAndConnect(foundDevices -> reports.add("discover first"), context);
        discover.startLeScanAndConnect(foundDevices -> done.countDown(), context);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("latest"), reports);
    }

    private static BleScannerManager.OnDeviceFoundCallback homeCallback(final List<String> reports, final String name) {
        return new BleScannerManager.OnDeviceFoundCallback() {
            @Override
            public void onDeviceFound(EarBud earBud) {
            }

            @Override
            public void onScanedFinished() {
                reports.add(name);
            }
        };
    }

    /**
     * Sends the same record three times, once at -80 and then twice at -60, and returns the list
     * the discover scanner hands back; it fails if no list comes within 10 s.
     */
    private static List<EarBud> scan(NewBleScannerManager scanner, Context context, BluetoothAdapter adapter,
                                     String address, byte[] record) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final List<EarBud> result = new ArrayList<>();
        scanner.startLeScanAndConnect(foundDevices -> {
            result.addAll(foundDevices);
            done.countDown();
        }, context);
        advertise(adapter, address, -80, record);
        advertise(adapter, address, -60, record);
        advertise(adapter, address, -60, record);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }
}
