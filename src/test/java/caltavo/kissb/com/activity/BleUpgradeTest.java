/*
 * Drives the BLE firmware upgrade of an Earbuds test double through MainActivity under
 * Robolectric. The tests cover five outcomes: both earbuds receive the image, low battery uploads
 * nothing, a refused upload, an abort partway through, and a stalled transfer. Each test calls
 * upgrade(), which builds the earbuds, starts the activity, writes the image where the activity
 * reads it and taps through to Upgrade. The tests then read the latest dialog through text() and
 * pump the main looper with await() or settle(); V3UpgradeTest imports all three helpers.
 */
package caltavo.kissb.com.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.fragment.GernericSettingFragment;
import earbuds.Earbuds;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** J9: the BLE upgrade, one earbud then the other, from the settings screen's update row. */
public class BleUpgradeTest extends AppTestBase {
    /**
     * The firmware image; upgrade() fills it with the values 0 to 99, so each upload can be
     * compared byte for byte.
     */
    private final byte[] image = new byte[100];
    private Earbuds earbuds;
    private MainActivity activity;
    /**
     * Left battery level handed to the earbuds by upgrade(), so a test must change it before
     * calling upgrade(); 80 lets the upload go ahead and 20 brings the low-battery tip.
     */
    private int battery = 80;

    /** KB522 earbuds on old firmware: the product screen, then its update row, then Upgrade. */
    private void upgrade() throws Exception {
        earbuds = new Earbuds("TE-D01g", VTProduct.KB522, LEFT, RIGHT);
        earbuds.setBonded(true);
        earbuds.setLeftVersion(0x2000);
        earbuds.setLeftBattery(battery);
        activity = startWith(earbuds);
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // The image must be on disk under the name the activity asks for before Upgrade is tapped,
        // because the uploads are compared against it.
        Files.write(new File(activity.getExternalCacheDir(), activity.getUpgradeFileName()).toPath(), image);
        // Waits until the activity has read a battery level, so the check made at Upgrade sees the
        // level set above.
        await(() -> activity.getLeftBattery() > 0);
        activity.findViewById(R.id.rl_update).performClick();
        idle();
        assertTrue(current(activity) instanceof GernericSettingFragment);
        current(activity).getView().findViewById(R.id.rl_update).performClick();
        // Upgrade is in the dialog that the fragment's update row opened; idle() then lets the
        // upgrade begin.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade).performClick();
        idle();
    }

    @Test
    public void upgradesBothEarbudsAndShowsSuccess() throws Exception {
        upgrade();
        // Both conditions are needed because the right earbud is upgraded after the left, and the
        // success tip shows only once the latest dialog carries it.
        await(() -> earbuds.getUpload(RIGHT) != null && text(R.id.tv_battery_tips) != null);
        assertArrayEquals(image, earbuds.getUpload(LEFT));
        assertArrayEquals(image, earbuds.getUpload(RIGHT));
        assertEquals(activity.getString(R.string.upgrade_success), text(R.id.tv_battery_tips));
    }

    @Test
    public void lowBatteryAsksToChargeFirstAndUploadsNothing() throws Exception {
        // Must be set before upgrade(), which passes it to the earbuds.
        battery = 20;
        upgrade();
        assertEquals(activity.getString(R.string.battery_low_tips), text(R.id.tv_battery_tips));
        assertNull(earbuds.getUpload(LEFT));
    }

    @Test
    public void refusedUploadShowsTheFailDialog() throws Exception {
        upgrade();
        // Refusal is switched on only after upgrade() returns; the test expects no left upload to
        // have been stored and the fail dialog's retry button to appear.
        earbuds.setRefuseUpload(true);
        await(() -> text(R.id.tv_retry) != null);
        assertNull(earbuds.getUpload(LEFT));
    }

    @Test
    public void abortStopsTheUploadMidway() throws Exception {
        upgrade();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 1000, until at least 32 of the 100 bytes
        // have reached the left earbud, so the abort lands partway through the upload.
        for (int i = 0; i < 1000 && (earbuds.getUpload(LEFT) == null || earbuds.getUpload(LEFT).length < 32); i++) {
            main.runOneTask();
        }
        // By now the progress text must have moved off 0%.
        assertNotEquals("0%", text(R.id.tv_upgrade_progress));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_abort).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Runs 30 s of looper time after the dialog closes, so any transfer step still pending
        // would show in the uploads checked below.
        main.idleFor(Duration.ofSeconds(30));
        assertTrue(earbuds.getUpload(LEFT).length < image.length);
        assertNull(earbuds.getUpload(RIGHT));
    }

    /**
     * MainActivity's clock is Robolectric's here; its timeout timer is a real Timer, whose first
     * check comes 30 s after the upgrade starts.
     */
    @Test
    @Config(instrumentedPackages = "caltavo.kissb.com.activity")
    public void noProgressFor180SecondsAbortsTheUpgrade() throws Exception {
        upgrade();
        // The 181 s of looper clock passes the 180 s limit; the 31 s real sleep lets the Timer's
        // first check run after that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(181));
        Thread.sleep(31000);
        await(() -> text(R.id.tv_retry) != null);
        assertNull(earbuds.getUpload(RIGHT));
    }

    /**
     * Returns null when there is no dialog, when it is not showing, or when it has no view with
     * that id; callers poll until it is non-null to wait for a dialog to appear.
     */
    public static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Runs the main looper for 20 s of its clock while the earbuds' other threads answer. */
    public static void settle() throws InterruptedException {
        // Each of the 200 rounds advances 100 ms; the 10 ms real sleep lets the earbuds' threads
        // post their answers before the next idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, its clock a second at a time, until the earbuds and app settle. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Stops after 1000 rounds, which is 1000 s of looper time and about 10 s of real sleep,
        // and then fails on the assert below; it returns at once if done already holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
