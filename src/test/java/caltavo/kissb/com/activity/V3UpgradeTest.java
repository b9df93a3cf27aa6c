/*
 * Drives the V3 firmware upgrade of an Earbuds test double through MainActivity along three paths.
 * The first starts from the update dialog shown for GKO earbuds whose case flags an update. The
 * second starts from the prompt on an H19 or H19B product screen opened with a needs-update
 * EarBud. The third starts from a prompt that was showing while a BLE link came up. Each path
 * writes a firmware file into the activity's external cache under the name that product uses, taps
 * Upgrade, and reads getV3().getUpload() to see what arrived.
 */
package caltavo.kissb.com.activity;

import static caltavo.kissb.com.activity.BleUpgradeTest.await;
import static caltavo.kissb.com.activity.BleUpgradeTest.settle;
import static caltavo.kissb.com.activity.BleUpgradeTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.ui.fragment.KB5223040GkoFragment;
import caltavo.kissb.com.util.FragmentUtil;
import com.alibaba.fastjson.JSON;

import earbuds.Earbuds;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J10: the V3 upgrade, from the screen of earbuds that advertise that they need one. */
public class V3UpgradeTest extends AppTestBase {
    /**
     * 3000 bytes; upgrade() fills it from a seeded Random, while the prompt and link tests use it
     * as it stands and check only its length or that nothing arrived.
     */
    private final byte[] image = new byte[3000];
    private Earbuds earbuds;
    private MainActivity activity;

    /** GKO earbuds whose case flags an update, connected over A2DP: the upgrade dialog, Upgrade. */
    private void upgrade(int battery) throws Exception {
        earbuds = new Earbuds("TE-D01gv-gko", VTProduct.KB522_3040_GKO, LEFT, RIGHT);
        earbuds.setCaseStatus(0);
        earbuds.setLeftBattery(battery);
        activity = startWith(earbuds);
        // A2DP connects only after startWith(); the GKO fragment and its upgrade dialog are
        // expected once it has.
        earbuds.setA2dpConnected(true);
        assertTrue(current(activity) instanceof KB5223040GkoFragment);
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(5).nextBytes(image);
        // The GKO path reads its image under this exact file name in the external cache.
        Files.write(new File(activity.getExternalCacheDir(), "EXAMPLECO_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin").toPath(), image);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade).performClick();
        idle();
    }

    @Test
    public void uploadsConfirmsAndShowsSuccess() throws Exception {
        upgrade(80);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade_progress);
        // Waits for the latest dialog to show tv_get; the progress view was taken from the dialog
        // that was showing before the wait.
        await(() -> text(R.id.tv_get) != null);
        // Progress is expected to stop at 99.9% rather than reach 100%.
        assertEquals("99.9%", progress.getText().toString());
        assertArrayEquals(image, earbuds.getV3().getUpload());
        // The result dialog has no retry button, so it is not the fail dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_retry));
    }

    @Test
    public void h19PromptUploadsItsImage() throws Exception {
        promptUpgrade("TE-D01m", VTProduct.H19, FragmentUtil.H19_3040_FRAGMENT, "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin");
    }

    @Test
    public void h19bPromptUploadsItsImage() throws Exception {
        promptUpgrade("TE-D01m-ela", VTProduct.H19_B, FragmentUtil.H19B_HOME_FRAGMENT, "H19B_AVIOT_3046_107.1_20210512_Andriod_OTA.bin");
    }

    /** A caller opens the product screen for earbuds that need an update; its prompt's Upgrade uploads. */
    private void promptUpgrade(String name, int product, int screen, String file) throws Exception {
        earbuds = new Earbuds(name, product, LEFT, RIGHT);
        activity = start();
        // The earbuds come into range and connect over A2DP only after start(), so the screen
        // opened below finds them connected.
        earbuds.setInRange(true);
        earbuds.setA2dpConnected(true);
        EarBud bud = new EarBud();
        bud.setMacAddress(LEFT);
        bud.setProduct(product);
        // The needs-update flag travels in the JSON under the "earbud" key, and the screen is
        // expected to show its upgrade prompt for it.
        bud.setNeedUpdate(true);
        Bundle bundle = new Bundle();
        bundle.putString("earbud", JSON.toJSONString(bud));
        activity.goToFragment(screen, R.anim.slide_right_in, R.anim.slide_left_out, null, bundle, true);
        idle();
        // Written after the screen has opened but before Upgrade is tapped.
        Files.write(new File(activity.getExternalCacheDir(), file).toPath(), image);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade).performClick();
        // Waits until the whole image length has arrived; a shorter upload keeps await looping
        // until it fails.
        await(() -> earbuds.getV3().getUpload().length == image.length);
    }

    /**
     * GKO and NA earbuds whose link comes up under their update prompt: Upgrade, then abort (GKO) or
     * leaving the screen (NA) within the five seconds before the transfer, starts none.
     */
    @Test
    public void abortOrLeavingBeforeTheTransferStartsNone() throws Exception {
        linkAndUpgrade("TE-D01gv-gko", VTProduct.KB522_3040_GKO, "EXAMPLECO_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin");
        // Abort is tapped right after Upgrade, inside the five-second wait; settle() then runs 20
        // s of looper time, so a delayed transfer would have started by the check.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_abort).performClick();
        settle();
        assertEquals(0, earbuds.getV3().getUpload().length);
        // Ends the GKO run before the NA earbuds are set up within the same test.
        close();
        idle();
        phone();
        linkAndUpgrade("TE-D01gv-na", VTProduct.KB522_3040_NA, "AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin");
        // Leaving the screen by popping the back stack at once, instead of tapping abort.
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        assertEquals(0, earbuds.getV3().getUpload().length);
    }

    private void linkAndUpgrade(String name, int product, String file) throws Exception {
        // The product code in two hex digits becomes the fifth MAC byte, so each product gets its
        // own pair; a code of 10 gives 11:22:33:AA:0A:0C and 11:22:33:AA:0A:0D.
        String mac = String.format("11:22:33:AA:%02X:", product);
        earbuds = new Earbuds(name, product, mac + "0C", mac + "0D");
        earbuds.setCaseStatus(0);
        activity = startWith(earbuds);
        earbuds.setA2dpConnected(true);
        Files.write(new File(activity.getExternalCacheDir(), file).toPath(), image);
        // The prompt is kept before the BLE connect, because a later dialog could become the
        // latest one.
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Connects BLE to the left address and waits for the link, so Upgrade is tapped on a
        // prompt whose link is up.
        activity.connectBleDevice(mac + "0C");
        await(activity::isBleConnected);
        idle();
        prompt.findViewById(R.id.tv_upgrade).performClick();
    }

    @Test
    public void lowBatteryFailsAndCancelGoesToTheLauncher() throws Exception {
        // A level of 20 is expected to fail the upgrade before any byte is sent.
        upgrade(20);
        await(() -> text(R.id.tv_retry) != null);
        assertEquals(0, earbuds.getV3().getUpload().length);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_fail_cancel).performClick();
        // Cancelling the fail dialog is expected to start a home-category intent, which leaves the
        // app for the launcher.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
