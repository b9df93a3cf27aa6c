package caltavo.kissb.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** J1 and J2: first run, then finding the earbuds. */
public class AppJourneyTest extends AppTestBase {

    @Test
    public void firstRunShowsPermissionsThenHome() {
        MainActivity activity = start();
        assertTrue(current(activity) instanceof PermissionFragment);
        activity.findViewById(R.id.tv_next).performClick();
        idle();
        assertTrue(current(activity) instanceof HomeFragment);
        assertFalse(SharePreferenHelper.isFirstTime(activity));
    }

    @Test
    public void declinedBluetoothPromptIsNotAskedAgainOnReturn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = start();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        controller.pause();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void advertOpensTheProductScreenAndConnects() {
        Earbuds earbuds = new Earbuds("TE-D01gv-na", VTProduct.KB522_3040_NA, LEFT, RIGHT);
        MainActivity activity = startWith(earbuds);
        assertTrue(current(activity) instanceof KB5223040NAFragment);
        assertTrue(earbuds.isConnected());
    }
}
