/*
 * Runs user journeys through MainActivity on the simulated phone from AppTestBase. The journeys
 * are the first-run permission screen leading to home, a declined Bluetooth prompt that is not
 * repeated, and advertising earbuds that open their product screen, either at once or after the
 * app returns from the background. Each test changes the base state, such as permissions, the
 * Bluetooth switch or the first-run flag, before starting the activity.
 */
package caltavo.kissb.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import caltavo.kissb.com.R;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.fragment.HomeFragment;
import caltavo.kissb.com.ui.fragment.KB5223040NAFragment;
import caltavo.kissb.com.ui.fragment.PermissionFragment;
import earbuds.Earbuds;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** J1 and J2: first run, then finding the earbuds. */
public class AppJourneyTest extends AppTestBase {

    /** Next waits for the location permission, which the user grants from its row. */
    @Test
    public void firstRunShowsPermissionsThenHome() {
        // The base grants location before each test, so denying it here makes the permission
        // screen come up with Next disabled.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        assertTrue(current(activity) instanceof PermissionFragment);
        assertFalse(activity.findViewById(R.id.tv_next).isEnabled());
        activity.findViewById(R.id.tv_location_permission).performClick();
        // Robolectric only records the request. The test grants the permissions itself and
        // delivers the answer, where the all-zero result array means PERMISSION_GRANTED for each
        // entry.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        assertTrue(activity.findViewById(R.id.tv_next).isEnabled());
        activity.findViewById(R.id.tv_next).performClick();
        idle();
        assertTrue(current(activity) instanceof HomeFragment);
        // Leaving the permission screen clears the first-run flag.
        assertFalse(SharePreferenHelper.isFirstTime(activity));
    }

    @Test
    public void declinedBluetoothPromptIsNotAskedAgainOnReturn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = start();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Pausing before the result and resuming after follows the order Android uses when a
        // started activity returns.
        controller.pause();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        // After the cancelled prompt and the resume, no second enable request is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void advertOpensTheProductScreenAndConnects() {
        Earbuds earbuds = new Earbuds("TE-D01gv-na", VTProduct.KB522_3040_NA, LEFT, RIGHT);
        MainActivity activity = startWith(earbuds);
        assertTrue(current(activity) instanceof KB5223040NAFragment);
        assertTrue(earbuds.isConnected());
    }

    /** Earbuds found while the app is in the background open their screen once it is back. */
    @Test
    public void advertInTheBackgroundOpensTheProductScreenOnReturn() {
        Earbuds earbuds = new Earbuds("TE-D01gv-na", VTProduct.KB522_3040_NA, LEFT, RIGHT);
        // With the first run already over, start() lands on home instead of the permission screen.
        SharePreferenHelper.saveFirstTime(app, false);
        MainActivity activity = start();
        controller.pause().stop();
        earbuds.setInRange(true);
        idle();
        // While stopped, the app stays on home even though the earbuds are in range.
        assertTrue(current(activity) instanceof HomeFragment);
        controller.start().resume();
        // After resuming, another advert is sent, and the product screen must then replace home.
        earbuds.advertise();
        idle();
        assertTrue(current(activity) instanceof KB5223040NAFragment);
    }
}
