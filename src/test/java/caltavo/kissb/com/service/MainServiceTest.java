/*
 * Creates MainService with fine-location permission and points its geocoding properties at a local
 * ReverseGeocoder. It then sends Bluetooth disconnect broadcasts at chosen coordinates and reads
 * the loss records the service saves in shared preferences as JSON, keyed by device address.
 * disconnect sets the last GPS fix and the device name before broadcasting. It then idles the main
 * looper and waits on the serial executor, because the record is written only after the address
 * lookup. The tests check which names get recorded, replacement per address, a place with no
 * address, silence once the service is destroyed, and the inner service's one-second foreground
 * life.
 */
package caltavo.kissb.com.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import geocoder.ReverseGeocoder;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReverseGeocoder geocoder;
    private ServiceController<MainService> service;

    @Before
    public void setUp() throws Exception {
        geocoder = new ReverseGeocoder();
        // Set before the service is created below, so the geocoding requests go to the local
        // geocoder.
        System.setProperty("geocoding.url", geocoder.url());
        System.setProperty("geocoding.apiKey", "AIza-stand-in");
        // Granted before create, so the service may read the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(MainService.class).create();
    }

    @After
    public void tearDown() {
        // Closes the geocoder after every test, so each test starts a fresh one.
        geocoder.close();
    }

    private void disconnect(String name, String address, double lat, double lng) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The record takes this last known GPS fix, so it must be in place before the broadcast.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name decides whether a record is made and which product number it carries; an
        // unknown name records nothing.
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The record is made on the background executor, after the address has been looked up.
        AppTestBase.awaitSerialExecutor();
    }

    private Map<String, LossLocation> records() {
        LocationRecords records = JSON.parseObject(SharePreferenHelper.getLossRecords(app), LocationRecords.class);
        // Returns null when nothing has been stored, which the third test asserts.
        return records == null ? null : records.getRecords();
    }

    @Test
    public void disconnectRecordsLossPerDeviceAddress() throws Exception {
        disconnect("TE-D01gv-na_L", "00:11:22:33:44:55", 35.6812, 139.7671);
        LossLocation loss = records().get("00:11:22:33:44:55");
        // The product number stored for this name is 6.
        assertEquals(6, loss.getProduct());
        assertEquals(35.6812, loss.getLatitude(), 0);
        assertEquals(139.7671, loss.getLongitude(), 0);
        assertEquals(ReverseGeocoder.address(35.6812, 139.7671), loss.getGeolocation());
        // The time must be four digits, two slashes with two digits each, then three two-digit
        // fields split by colons.
        assertTrue(loss.getTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // A second disconnect of the same address replaces the record: the count stays 1 and the
        // place comes from the new coordinates.
        disconnect("TE-D01gv-na_L", "00:11:22:33:44:55", -33.8688, 151.2093);
        assertEquals(1, records().size());
        assertEquals(ReverseGeocoder.address(-33.8688, 151.2093), records().get("00:11:22:33:44:55").getGeolocation());
    }

    @Test
    public void bd21jEarbudsAndPlacesWithoutAddressAreRecordedToo() throws Exception {
        // The geocoder answers with no address for this point; the record is kept, with a null
        // geolocation.
        geocoder.withoutAddress(0.0, -30.0);
        disconnect("TE-BD21j_L", "00:11:22:33:44:77", 0.0, -30.0);
        LossLocation loss = records().get("00:11:22:33:44:77");
        assertEquals(8, loss.getProduct());
        assertEquals(-30.0, loss.getLongitude(), 0);
        assertNull(loss.getGeolocation());
    }

    @Test
    public void unknownNameOrStoppedServiceRecordsNothing() throws Exception {
        // The first name is not recognised and the second arrives after destroy, so neither is
        // stored and the records stay null.
        disconnect("TE-D01x_L", "00:11:22:33:44:55", 35.6812, 139.7671);
        service.destroy();
        disconnect("TE-D01gv-na_L", "00:11:22:33:44:66", 35.6812, 139.7671);
        assertEquals(null, records());
    }

    @Test
    public void innerServiceIsStartedAndShowsNotificationForASecond() {
        // Creating MainService in setUp has already started InnerService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.InnerService.class.getName(), started.getComponent().getClassName());
        MainService.InnerService inner = Robolectric.buildService(MainService.InnerService.class, started).create().get();
        assertNotNull(shadowOf(inner).getLastForegroundNotification());
        // Advancing the clock by one second lets the inner service stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(inner).isStoppedBySelf());
    }
}
