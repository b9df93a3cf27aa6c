/*
 * Covers the voice-prompt language screens, the ambient (ENC) screens and the ANC level screen
 * under Robolectric. open() seeds simulated earbuds with a language, an ENC mode and an ENC volume
 * before the activity starts. Each test walks the screens by clicks, looking views up in the
 * current fragment. It then checks labels, toasts and dialogs, and reads back what the earbuds
 * were sent. The ANC tests start the activity without earbuds and reach their screen through
 * goToFragment.
 */
package caltavo.kissb.com.ui.fragment;

import static caltavo.kissb.com.activity.BleUpgradeTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.widget.AncView;
import caltavo.kissb.com.util.FragmentUtil;
import earbuds.Earbuds;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 and J8: voice-prompt language, ambient (ENC) mode and the ANC level screen. */
public class LanguageAndAmbientTest extends AppTestBase {
    private MainActivity activity;
    private Earbuds earbuds;

    /**
     * The earbuds start at language 2, ENC mode 1 and ENC volume 3, set before startWith so each
     * screen reads them as the earbuds' state. open() stops on the product screen and clicks
     * nothing.
     */
    private void open(String name, int product) {
        earbuds = new Earbuds(name, product, LEFT, RIGHT);
        earbuds.setBonded(true);
        earbuds.setLanguage(2);
        earbuds.setEncMode(1);
        earbuds.setEncVolume(3);
        activity = startWith(earbuds);
    }

    /**
     * Looks up ids in the current fragment's view, so an id that also exists on a screen below in
     * the back stack resolves to the one on top.
     */
    private View view(int id) {
        return current(activity).getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** KB522: the settings screen shows the earbuds' prompt; the one picked is sent (1-based). */
    @Test
    public void pickedLanguageIsSentToTheEarbuds() {
        open("TE-D01g", VTProduct.KB522);
        click(R.id.rl_update);
        assertEquals(activity.getString(R.string.jan_female), text(R.id.tv_lang));
        click(R.id.rl_language);
        assertTrue(current(activity) instanceof SetLanguageFragment);
        assertEquals(activity.getString(R.string.voice_prompt_language), text(R.id.tv_title));
        assertEquals(activity.getString(R.string.jan_female), text(R.id.tv_english));
        // The pick returns to the settings screen; the label and the earbuds' language both change
        // from their start values.
        click(R.id.tv_chinese);
        assertTrue(current(activity) instanceof GernericSettingFragment);
        assertEquals(activity.getString(R.string.english_female), text(R.id.tv_lang));
        assertEquals(1, earbuds.getLanguage());
    }

    /** H19 prompts are flashed over the V3 path, which needs the earbuds' audio link. */
    @Test
    public void promptFlashWithoutAudioLinkShowsTheFailDialog() {
        // The audio link is never connected here, so the flash stops at the fail dialog with its
        // retry button, and the language stays 2.
        open("TE-D01m", VTProduct.H19);
        click(R.id.iv_about);
        click(R.id.rl_language);
        click(R.id.tv_english);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_retry) != null);
        assertEquals(2, earbuds.getLanguage());
    }

    /** A prompt flash cancelled, or its screen closed, before its link starts never uploads. */
    @Test
    public void promptFlashCancelledOrLeftInItsDelayUploadsNothing() throws Exception {
        open("TE-D01m", VTProduct.H19);
        click(R.id.iv_about);
        click(R.id.rl_language);
        // The link is connected and a 3000-byte file is put in the external cache under that name.
        // Neither of these holds the flash back, so only the cancel or the pop can keep the upload
        // empty.
        earbuds.setA2dpConnected(true);
        Files.write(new File(activity.getExternalCacheDir(), "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin").toPath(), new byte[3000]);
        click(R.id.tv_english);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        settle();
        assertEquals(0, earbuds.getV3().getUpload().length);

        click(R.id.tv_english);
        // Leaves the language screen while the flash is still waiting in its delay.
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        assertEquals(0, earbuds.getV3().getUpload().length);
    }

    @Test
    public void h19bLanguageIsSentToTheEarbuds() {
        open("TE-D01m-ela", VTProduct.H19_B);
        click(R.id.iv_about);
        // H19B shows the seeded language 2 as this label; picking the other entry sends 1.
        assertEquals(activity.getString(R.string.lan_human), text(R.id.tv_lang));
        click(R.id.rl_language);
        assertTrue(current(activity) instanceof SetLanguageH19bFragment);
        assertEquals(activity.getString(R.string.lan_alient), text(R.id.tv_chinese));
        assertEquals(activity.getString(R.string.lan_human), text(R.id.tv_english));
        click(R.id.tv_chinese);
        assertEquals(activity.getString(R.string.lan_alient), text(R.id.tv_lang));
        assertEquals(1, earbuds.getLanguage());
    }

    /** KB522 3040: the ambient screen, then the settings screen's ambient dialog (opened by its id). */
    @Test
    public void ambientScreenAndDialogSetTheEncMode() {
        open("TE-D01gv", VTProduct.KB522_3040_COMMON);
        click(R.id.rl_update);
        assertTrue(current(activity) instanceof AmbientFragment);
        // Because the seeded ENC mode is 1, the reduce option is marked; picking pause sends 0 and
        // toasts the tip.
        assertEquals(View.VISIBLE, view(R.id.iv_pause_reduce).getVisibility());
        assertEquals(activity.getString(R.string.ambient_mode_volume_reduce, 30), text(R.id.tv_ambient_reduce));
        click(R.id.rl_ambient_pause);
        assertEquals(activity.getString(R.string.set_ambient_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(0, earbuds.getEncMode());

        activity.goToFragment(FragmentUtil.KB522_3040_GERNERIC_FRAGMENT, true);
        idle();
        // The settings label reads pause because the earlier pick left the mode at 0. Confirming
        // reduce in the dialog sends mode 1 and leaves the volume at 3.
        assertEquals(activity.getString(R.string.ambient_mode_pause), text(R.id.tv_ambient_mode));
        click(R.id.rl_ambient);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.rl_ambient_volume_reduce).performClick();
        dialog.findViewById(R.id.tv_sure).performClick();
        idle();
        assertEquals(1, earbuds.getEncMode());
        assertEquals(3, earbuds.getEncVolume());
        assertEquals(activity.getString(R.string.ambient_mode_volume_reduce, 30), text(R.id.tv_ambient_mode));
    }

    @Test
    public void h19bAmbientScreenSetsTheEncMode() {
        open("TE-D01m-ela", VTProduct.H19_B);
        click(R.id.rl_update);
        assertTrue(current(activity) instanceof AmbientH19bFragment);
        click(R.id.rl_ambient_pause);
        assertEquals(0, earbuds.getEncMode());
        assertEquals(activity.getString(R.string.set_ambient_tips), ShadowToast.getTextOfLatestToast());
    }

    /** The ANC level screen (no settings icon has a listener, so opened by its id) highlights one level. */
    @Test
    public void ancScreenHighlightsTheChosenLevel() {
        // Started without earbuds; the level highlight depends only on clicks.
        activity = start();
        activity.goToFragment(FragmentUtil.SET_ANC_FRAGMENT, true);
        idle();
        assertTrue(current(activity) instanceof AncFragment);
        int yellow = activity.getColor(R.color.yellowColor);
        // Each level click turns its own text yellow and the others the hint color, so only one is
        // highlighted at a time.
        click(R.id.ll_high);
        assertEquals(yellow, ((TextView) view(R.id.tv_high)).getCurrentTextColor());
        click(R.id.ll_low);
        assertEquals(yellow, ((TextView) view(R.id.tv_low)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.hintColor), ((TextView) view(R.id.tv_high)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.hintColor), ((TextView) view(R.id.tv_close)).getCurrentTextColor());
    }

    /** The ANC waves run while the screen shows and stop once it is left; one made in code draws too. */
    @Test
    public void ancWavesStopWithTheScreenAndDrawWhenMadeInCode() {
        activity = start();
        activity.goToFragment(FragmentUtil.SET_ANC_FRAGMENT, true);
        // Pending transactions run without idling the looper, so the waves advance only through
        // the step calls.
        activity.getSupportFragmentManager().executePendingTransactions();
        AncView waves = (AncView) view(R.id.ancView);
        step(10);
        assertNotEquals(-1156, waves.getDeltX());
        view(R.id.iv_back).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Back detaches the wave view; ten more steps leave deltX where it was, which shows the
        // animation stopped.
        assertFalse(waves.isAttachedToWindow());
        int left = waves.getDeltX();
        step(10);
        assertEquals(left, waves.getDeltX());

        // A view made in code and never attached draws into a 100x100 bitmap without throwing.
        new AncView(activity).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
