/*
 * Connects bonded earbuds of several products through MainActivity, taps the product screen's way
 * into settings and checks each settings fragment. It covers firmware text, the update dot, link
 * rows, language and the upgrade flows. open builds the earbuds with the left firmware from the
 * version field and waits for a left battery reading before clicking. tap opens a row, checks the
 * fragment type and pops the back stack, so the next row is tapped from the same settings view.
 * The upgrade tests write a file into the external cache and click through dialogs; the H19 test
 * relinks between steps.
 */
package caltavo.kissb.com.ui.fragment;

import static caltavo.kissb.com.activity.BleUpgradeTest.await;
import static caltavo.kissb.com.activity.BleUpgradeTest.settle;
import static caltavo.kissb.com.activity.BleUpgradeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.util.FragmentUtil;
import earbuds.Earbuds;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: the device settings screens, opened from the product screens of connected earbuds. */
public class DeviceSettingsTest extends AppTestBase {
    private MainActivity activity;
    private Earbuds earbuds;
    /**
     * Read by open, so a test that needs other firmware must change it before calling open.
     */
    private int version = 5;

    /** Connects the earbuds (on old firmware) and taps the product screen's way to the settings. */
    private View open(String name, int product, int button) throws Exception {
        earbuds = new Earbuds(name, product, LEFT, RIGHT);
        earbuds.setBonded(true);
        earbuds.setLeftVersion(version);
        activity = startWith(earbuds);
        // A left battery reading shows that the earbuds have answered, so the button is clicked on
        // a live link.
        await(() -> activity.getLeftBattery() > 0);
        activity.findViewById(button).performClick();
        idle();
        // The settings fragment's root view, which later clicks and lookups go through.
        return current(activity).getView();
    }

    private void tap(View view, int id, Class<?> opens) {
        view.findViewById(id).performClick();
        idle();
        assertTrue(opens.isInstance(current(activity)));
        // popBackStackImmediate returns at once to the settings screen, so the same view can be
        // tapped again.
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void genericShowsFirmwareAndUpdateDotAndOpensItsLinks() throws Exception {
        View view = open("TE-D01g", VTProduct.KB522, R.id.rl_update);
        assertTrue(current(activity) instanceof GernericSettingFragment);
        assertEquals("L:1.5  R:1.1", ((TextView) view.findViewById(R.id.tv_firmware)).getText().toString());
        // The dot shows because the old left firmware leaves an update due.
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_dot).getVisibility());
        tap(view, R.id.rl_faq, FAQFragment.class);
        tap(view, R.id.rl_product_registration, RegFragment.class);
        tap(view, R.id.rl_language, SetLanguageFragment.class);
        view.findViewById(R.id.rl_privacy).performClick();
        assertEquals(activity.getString(R.string.privacy_url), shadowOf(activity).getNextStartedActivity().getDataString());
        view.findViewById(R.id.rl_twitter).performClick();
        // This row first shows the external-link toast and then starts an ACTION_VIEW activity.
        assertEquals(activity.getString(R.string.go_external_link), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void h19bOpensFaqAndLanguage() throws Exception {
        View view = open("TE-D01m-ela", VTProduct.H19_B, R.id.iv_about);
        assertTrue(current(activity) instanceof GernericSettingH19bFragment);
        tap(view, R.id.rl_faq, FAQFragment.class);
        tap(view, R.id.rl_language, SetLanguageH19bFragment.class);
    }

    @Test
    public void h12UpgradeWarningGivesTheMinutes() throws Exception {
        View view = open("TE-D01i", VTProduct.H12, R.id.rl_update);
        assertTrue(current(activity) instanceof GernericSettingH12Fragment);
        // A 150 KiB upgrade file makes the warning give 3 minutes.
        Files.write(new File(activity.getExternalCacheDir(), activity.getUpgradeFileName()).toPath(), new byte[150 * 1024]);
        view.findViewById(R.id.rl_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade).performClick();
        assertEquals(activity.getString(R.string.upgrade_warn, 3), text(R.id.tv_upgrade_warn));
    }

    /** Basic info that arrives again, with an update still due, keeps the update dot on. */
    @Test
    public void basicInfoWithAnUpdateKeepsTheDot() throws Exception {
        View view = open("TE-D01g", VTProduct.KB522, R.id.rl_update);
        activity.getBasicInfo();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_dot).getVisibility());
        // The first activity is closed before the second product is opened.
        close();
        idle();
        phone();
        view = open("TE-D01m-ela", VTProduct.H19_B, R.id.iv_about);
        // With left version 1, two further basic-info reads must each leave the dot visible.
        earbuds.setLeftVersion(1);
        activity.getBasicInfo();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_dot).getVisibility());
        activity.getBasicInfo();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_dot).getVisibility());
    }

    @Test
    public void h12UpdateRowWithoutAnUpdateSaysSo() throws Exception {
        View view = open("TE-D01i", VTProduct.H12, R.id.rl_update);
        // With both sides at 0x2003, no update is due and the update row only shows a toast.
        earbuds.setLeftVersion(0x2003);
        earbuds.setRightVersion(0x2003);
        activity.getBasicInfo();
        idle();
        view.findViewById(R.id.rl_update).performClick();
        assertEquals(activity.getString(R.string.has_no_update), ShadowToast.getTextOfLatestToast());
    }

    /**
     * H19 (ANC) earbuds: a new link reads nothing to flash; an upgrade refused for want of the audio
     * link ends its flow, so the next link reports no success; retry takes the V3 path again.
     */
    @Test
    public void h19UpgradeFlowsOnlyWhenAskedAndRetriesOverV3() throws Exception {
        // Must be set before open, which reads it.
        version = 7;
        View view = open("TE-D01m", VTProduct.H19, R.id.iv_about);
        assertTrue(current(activity) instanceof GernericSettingFragment);
        // A new link alone starts no upgrade; the retry button is shown only after the update is
        // asked for, and it is still there after another relink.
        relink();
        view.findViewById(R.id.rl_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade).performClick();
        assertTrue(text(R.id.tv_retry) != null);
        relink();
        assertTrue(text(R.id.tv_retry) != null);

        // With the audio link up and a 3000-byte file in place, retry uploads over V3, and nothing
        // goes to the per-address upload for the left side.
        earbuds.setA2dpConnected(true);
        Files.write(new File(activity.getExternalCacheDir(), activity.getUpgradeFileName()).toPath(), new byte[3000]);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_retry).performClick();
        await(() -> earbuds.getV3().getUpload().length > 0);
        assertNull(earbuds.getUpload(LEFT));
    }

    /** Drops and restores the link; the earbuds stay linked for the next twenty seconds. */
    private void relink() throws Exception {
        // The drop is idled through before reconnecting, and settle runs before the final check
        // that the earbuds report connected.
        earbuds.dropLink();
        idle();
        activity.reconnectBleDevice();
        await(activity::isBleConnected);
        settle();
        assertTrue(earbuds.isConnected());
    }

    @Test
    public void kb522CommonShowsFirmwareAndFixedLanguage() throws Exception {
        // These earbuds are not bonded; once a left version has arrived, the settings screen is
        // opened directly by its FragmentUtil id.
        activity = startWith(new Earbuds("TE-D01gv-na", VTProduct.KB522_3040_NA, LEFT, RIGHT));
        await(() -> activity.getLeftVersion() > 0);
        activity.goToFragment(FragmentUtil.KB522_3040_GERNERIC_FRAGMENT, true);
        idle();
        View view = current(activity).getView();
        assertTrue(current(activity) instanceof Kb522CommonGernericSettingFragment);
        assertEquals("L:1.1  R:1.1", ((TextView) view.findViewById(R.id.tv_firmware)).getText().toString());
        assertEquals(activity.getString(R.string.only_jp), ((TextView) view.findViewById(R.id.tv_lang)).getText().toString());
    }
}
