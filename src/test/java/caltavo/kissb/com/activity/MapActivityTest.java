/*
 * Checks MapActivity against loss records saved as LocationRecords JSON. Each record becomes a
 * list row and a map marker whose icon depends on the product, and the camera starts on the
 * phone's last known position. Tapping a row moves the camera to that record's marker. With no
 * saved records the activity shows its empty state, hides the data list and requests fine location
 * permission. The map comes from the SupportMapFragment with id map and is read through getMap(),
 * getMarkers() and getCameraTarget().
 */
package caltavo.kissb.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import caltavo.kissb.com.R;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import caltavo.kissb.com.ui.adapter.LostViewHolder;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The Robolectric application; the tests set its preferences, permissions and location service
     * before building the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The geolocation text is "lat,lng", so a row whose location text starts with "35" belongs to
     * the first record below.
     */
    private static LossLocation loss(int product, double lat, double lng) {
        LossLocation loss = new LossLocation();
        loss.setProduct(product);
        loss.setLatitude(lat);
        loss.setLongitude(lng);
        loss.setTime("2026/12/17 10:00:00");
        loss.setGeolocation(lat + "," + lng);
        return loss;
    }

    @Test
    public void listsRecordsAndMarksThemOnTheMap() {
        LocationRecords records = new LocationRecords();
        records.setRecords(new HashMap<String, LossLocation>());
        records.getRecords().put("00:11:22:33:44:55", loss(6, 35.6812, 139.7671));
        records.getRecords().put("00:11:22:33:44:66", loss(20, 51.5072, -0.1276));
        SharePreferenHelper.saveLossRecords(app, JSON.toJSONString(records));
        // With the permission granted, the camera is expected on the position set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(48.8566);
        me.setLongitude(2.3522);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, me);

        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Runs pending main-looper work so the map and list are filled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(new LatLng(48.8566, 2.3522), map.getCameraTarget());

        RecyclerView rv = activity.findViewById(R.id.rv_record);
        // Two records give two rows and two markers.
        assertEquals(2, rv.getChildCount());
        assertEquals(2, map.getMarkers().size());
        // The loop expects marker i to belong to the same record as row i; which record that is
        // comes from the row text, because HashMap order is not fixed.
        for (int i = 0; i < 2; i++) {
            LostViewHolder row = (LostViewHolder) rv.findViewHolderForAdapterPosition(i);
            boolean na = row.tvLocation.getText().toString().startsWith("35");
            // Product 6 expects the na icons and product 20 the gs icons, for both the row image
            // and the marker.
            assertEquals(na ? R.mipmap.ic_lost_na : R.mipmap.ic_lost_gs,
                    shadowOf(row.ivProduct.getDrawable()).getCreatedFromResId());
            assertEquals(na ? R.mipmap.ic_location_na : R.mipmap.ic_location_gs,
                    map.getMarkers().get(i).getIcon().getResourceId());
            assertEquals(na ? new LatLng(35.6812, 139.7671) : new LatLng(51.5072, -0.1276),
                    map.getMarkers().get(i).getPosition());
            // Tapping the row must move the camera onto that row's marker.
            row.itemView.performClick();
            assertEquals(map.getMarkers().get(i).getPosition(), map.getCameraTarget());
        }
    }

    @Test
    public void noRecordsShowsEmptyStateAndAsksForLocation() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No permission was granted in this test, so the activity is expected to request fine
        // location.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_record).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_data).getVisibility());
    }
}
