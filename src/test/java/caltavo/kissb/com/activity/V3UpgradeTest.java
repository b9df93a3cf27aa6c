package caltavo.kissb.com.activity;

import static caltavo.kissb.com.activity.BleUpgradeTest.await;
import static caltavo.kissb.com.activity.BleUpgradeTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.fragment.KB5223040GkoFragment;
import earbuds.Earbuds;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J10: the V3 upgrade, from the screen of earbuds that advertise that they need one. */
public class V3UpgradeTest extends AppTestBase {
    private final byte[] image = new byte[3000];
    private Earbuds earbuds;
    private MainActivity activity;

    /** GKO earbuds whose case flags an update, connected over A2DP: the upgrade dialog, Upgrade. */
    private void upgrade(int battery) throws Exception {
        earbuds = new Earbuds("TE-D01gv-gko", VTProduct.KB522_3040_GKO, LEFT, RIGHT);
        earbuds.setCaseStatus(0);
        earbuds.setLeftBattery(battery);
        activity = startWith(earbuds);
        earbuds.setA2dpConnected(true);
        assertTrue(current(activity) instanceof KB5223040GkoFragment);
        new Random(5).nextBytes(image);
        Files.write(new File(activity.getExternalCacheDir(), "EXAMPLECO_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin").toPath(), image);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade).performClick();
        idle();
    }

    @Test
    public void uploadsConfirmsAndShowsSuccess() throws Exception {
        upgrade(80);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade_progress);
        await(() -> text(R.id.tv_get) != null);
        assertEquals("99.9%", progress.getText().toString());
        assertArrayEquals(image, earbuds.getV3().getUpload());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_retry));
    }

    @Test
    public void lowBatteryFailsAndCancelGoesToTheLauncher() throws Exception {
        upgrade(20);
        await(() -> text(R.id.tv_retry) != null);
        assertEquals(0, earbuds.getV3().getUpload().length);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_fail_cancel).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
