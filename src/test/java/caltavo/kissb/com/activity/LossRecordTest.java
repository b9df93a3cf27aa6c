package caltavo.kissb.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import geocoder.ReverseGeocoder;

import java.util.Map;

import org.junit.Test;

/** J11: MainActivity's own receiver records where each earbud was when its link dropped. */
public class LossRecordTest extends AppTestBase {

    private void disconnect(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        idle();
    }

    @Test
    public void disconnectRecordsProductPlaceAndAddressPerEarbud() throws Exception {
        try (ReverseGeocoder geocoder = new ReverseGeocoder()) {
            System.setProperty("geocoding.url", geocoder.url());
            System.setProperty("geocoding.apiKey", "AIza-stand-in");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(35.6812);
            location.setLongitude(139.7671);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            start();
            disconnect("TE-D01gs_L", LEFT);
            disconnect("TE-D01gv-gko_R", RIGHT);
            disconnect("TE-D01x_L", "11:22:33:AA:BB:0E");
        }
        Map<String, LossLocation> records = JSON.parseObject(SharePreferenHelper.getLossRecords(app), LocationRecords.class).getRecords();
        LossLocation loss = records.get(LEFT);
        assertEquals(20, loss.getProduct());
        assertEquals(35.6812, loss.getLatitude(), 0);
        assertEquals(139.7671, loss.getLongitude(), 0);
        assertEquals(ReverseGeocoder.address(35.6812, 139.7671), loss.getGeolocation());
        assertTrue(loss.getTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Longer names are matched before the names they contain; unknown ones are not recorded.
        assertEquals(5, records.get(RIGHT).getProduct());
        assertFalse(records.containsKey("11:22:33:AA:BB:0E"));
    }
}
