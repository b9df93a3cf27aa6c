/*
 * Checks MainActivity's connection-state receiver. When a link drops it stores a loss record keyed
 * by earbud address, and it hands a newly connected device to its upgrade listener.
 * connectionState() broadcasts the state change for a named device, and disconnect() also waits
 * for the background executor that writes the record. A local ReverseGeocoder server, reached
 * through system properties, supplies the address text, and the shadow LocationManager supplies
 * the position. Afterwards the test parses the records that SharePreferenHelper saved as
 * LocationRecords JSON.
 */
package caltavo.kissb.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;

import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import geocoder.ReverseGeocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J11: MainActivity's own receiver records where each earbud was when its link dropped, and passes on a connection. */
public class LossRecordTest extends AppTestBase {

    private void disconnect(String name, String address) throws InterruptedException {
        connectionState(name, address, BluetoothAdapter.STATE_DISCONNECTED);
        // The record is made on the background executor, after the address has been looked up.
        awaitSerialExecutor();
    }

    private void connectionState(String name, String address, int state) {
        // The name is set on the shadow device because the receiver picks the product from it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
        // Idles the main looper so the broadcast has been delivered before the caller asserts.
        idle();
    }

    @Test
    public void disconnectRecordsProductPlaceAndAddressPerEarbud() throws Exception {
        // try-with-resources closes the local geocoder server after the last disconnect and before
        // the records are read.
        try (ReverseGeocoder geocoder = new ReverseGeocoder()) {
            // Set before start(), so they are in place when any address lookup is made.
            System.setProperty("geocoding.url", geocoder.url());
            System.setProperty("geocoding.apiKey", "AIza-stand-in");
            Location location = at(35.6812, 139.7671);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            MainActivity activity = start();
            final List<BluetoothDevice> connected = new ArrayList<>();
            activity.setUpgradeListener(new MessageListener() {
                @Override
                public void onDeviceBonded(BluetoothDevice device) {
                    connected.add(device);
                }
            });
            // A connect rather than a disconnect: the left device is expected to reach
            // onDeviceBonded.
            connectionState("TE-D01gs_L", LEFT, BluetoothAdapter.STATE_CONNECTED);
            assertEquals(LEFT, connected.get(0).getAddress());
            // The geocoder returns no address for this spot, and the last known location is moved
            // there for the next disconnect only; it is put back right after.
            geocoder.withoutAddress(0.0, -30.0);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(0.0, -30.0));
            disconnect("TE-BD21j_L", "11:22:33:AA:BB:0F");
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            // Both earbuds drop while at the shared location, so the left record carries its
            // coordinates and its geocoded address.
            disconnect("TE-D01gs_L", LEFT);
            disconnect("TE-D01gv-gko_R", RIGHT);
            // A name that maps to no product; the assertion below expects no record for its
            // address.
            disconnect("TE-D01x_L", "11:22:33:AA:BB:0E");
        }
        // Records are a map from earbud address to LossLocation inside the saved LocationRecords
        // JSON.
        Map<String, LossLocation> records = JSON.parseObject(SharePreferenHelper.getLossRecords(app), LocationRecords.class).getRecords();
        LossLocation loss = records.get(LEFT);
        assertEquals(20, loss.getProduct());
        assertEquals(35.6812, loss.getLatitude(), 0);
        assertEquals(139.7671, loss.getLongitude(), 0);
        assertEquals(ReverseGeocoder.address(35.6812, 139.7671), loss.getGeolocation());
        // Only the format yyyy/MM/dd HH:mm:ss is checked, since the value depends on when the test
        // runs.
        assertTrue(loss.getTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Longer names are matched before the names they contain; unknown ones are not recorded.
        assertEquals(5, records.get(RIGHT).getProduct());
        assertFalse(records.containsKey("11:22:33:AA:BB:0E"));
        // A place with no address is still recorded.
        assertEquals(8, records.get("11:22:33:AA:BB:0F").getProduct());
        // A missing address is stored as a null geolocation while the coordinates are kept.
        assertNull(records.get("11:22:33:AA:BB:0F").getGeolocation());
    }

    /**
     * Builds a GPS-provider Location with only latitude and longitude set.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
