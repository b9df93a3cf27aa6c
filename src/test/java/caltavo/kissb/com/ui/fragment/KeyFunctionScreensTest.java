/*
 * Drives the key-function screens under Robolectric against simulated earbuds. Each test builds
 * earbuds whose key bytes hold chosen function codes and starts the main activity with them. It
 * then opens a key screen and makes picks on the screen or in the "DialogSetKeyFragment" dialog.
 * Finally it reads back what the earbuds hold by wrapping their key bytes in a KeyConfig. Every
 * click idles the main looper, so each step's work ends before the next check.
 */
package caltavo.kissb.com.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.KeyConfig;
import caltavo.kissb.com.util.FragmentUtil;
import earbuds.Earbuds;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J5: the key-function screens, from the product screen's key menu (one by its screen id). */
public class KeyFunctionScreensTest extends AppTestBase {
    /**
     * Each code is a distinct power of two; the same values are written into key bytes and
     * compared with the KeyConfig getters.
     */
    private static final int PAUSE = 1, NEXT = 4, PREVIOUS = 8, UP = 16, DOWN = 32;
    /**
     * Set by each test and shared by the helpers; earbuds(...) must run before sent() or
     * saveAndLeave, which read this field.
     */
    private MainActivity activity;
    private Earbuds earbuds;

    /** Earbuds whose left double, left triple, right double and right triple keys hold these codes. */
    private Earbuds earbuds(String name, int product, int... functions) {
        earbuds = new Earbuds(name, product, LEFT, RIGHT);
        byte[] keys = new byte[16];
        // The four codes go, in order, into byte slots 3, 5, 11 and 13, and every other byte stays
        // zero. For example, (DOWN, UP, NEXT, PREVIOUS) gives keys[3]=32, keys[5]=16, keys[11]=4
        // and keys[13]=8. Fewer than four codes throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) keys[new int[]{3, 5, 11, 13}[i]] = (byte) functions[i];
        earbuds.setKeyConfig(keys);
        earbuds.setBonded(true);
        return earbuds;
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Finds the dialog fragment by its tag, so it must follow a click that opened the dialog;
     * otherwise the lookup returns null and this throws. Call it again after each opening rather
     * than keeping the view.
     */
    private View dialog() {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogSetKeyFragment")).getDialog().getWindow().getDecorView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the earbuds' key bytes afresh on each call, so it reflects only what has reached the
     * earbuds so far.
     */
    private KeyConfig sent() {
        return new KeyConfig(earbuds.getKeyConfig());
    }

    /** Saves and leaves before the earbuds, slow to answer, do: the answer finds the screen closed. */
    private void saveAndLeave(View screen) {
        // The reply waits 1000 ms, so back is clicked while it is still pending; idling the looper
        // for 2 seconds then lets it arrive after the screen is gone.
        earbuds.setAnswerDelay(1000);
        click(screen, R.id.tv_save);
        click(screen, R.id.iv_back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** KB522/KC331/H12 dialog: KC331 yellow earbuds report touch off on the left; a pick is sent at once. */
    @Test
    public void keyDialogShowsTouchStatusAndSendsThePick() {
        earbuds("TE-D01d mk2-TQ", VTProduct.KKC331_YELLOW, DOWN, UP, NEXT, PREVIOUS).setTouchStatus(2);
        // Versions are set before startWith, so the activity sees them from its first read.
        earbuds.setLeftVersion(0x2005);
        earbuds.setRightVersion(0x2005);
        activity = startWith(earbuds);
        click(activity.getWindow().getDecorView(), R.id.tv_key_setting);
        View dialog = dialog();
        assertEquals(activity.getString(R.string.touch_disabled), text(dialog, R.id.tv_touch_status));
        // Switching to the right earbud shows its own touch state, and the pick below goes to the
        // right double click while the left keeps DOWN.
        click(dialog, R.id.tv_right);
        assertEquals(activity.getString(R.string.touch_enabled), text(dialog, R.id.tv_touch_status));
        click(dialog, R.id.tv_double_func);
        click(dialog, R.id.tv_double_1);
        assertEquals(PAUSE, sent().getRightDoubleClick());
        assertEquals(DOWN, sent().getLeftDoubleClick());
    }

    /** KB522 3040: a pick shows the save bar; duplicates are refused, the earbuds' answer is toasted. */
    @Test
    public void setKey3040ChecksDuplicatesAndToastsTheEarbudsAnswer() {
        activity = startWith(earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, DOWN, UP, NEXT, PREVIOUS));
        View screen = activity.getWindow().getDecorView();
        click(screen, R.id.tv_key_setting);
        assertTrue(current(activity) instanceof SetKey3040Fragment);
        assertEquals(activity.getString(R.string.volume_down) + activity.getString(R.string.default_key), text(screen, R.id.tv_left_double_func));
        click(screen, R.id.rl_left_double);
        assertEquals(View.GONE, dialog().findViewById(R.id.tv_play_pause).getVisibility());
        click(dialog(), R.id.tv_next);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_edit).getVisibility());
        // Picking NEXT for the left double duplicates the right double's NEXT, so the save is
        // refused with a toast and nothing is sent: the left double still reads DOWN.
        click(screen, R.id.tv_save);
        assertEquals(activity.getString(R.string.set_key_tips, activity.getString(R.string.double_left),
                activity.getString(R.string.double_right), activity.getString(R.string.previous_song)), ShadowToast.getTextOfLatestToast());
        assertEquals(DOWN, sent().getLeftDoubleClick());

        click(screen, R.id.rl_right_double);
        click(dialog(), R.id.tv_volume_down);
        // With the earbuds refusing, the same picks fail and the edit bar stays up; once refusal
        // is off, they are sent and the bar hides.
        earbuds.setRefuseKeys(true);
        click(screen, R.id.tv_save);
        assertEquals(activity.getString(R.string.set_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_edit).getVisibility());
        earbuds.setRefuseKeys(false);
        click(screen, R.id.tv_save);
        assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_edit).getVisibility());
        assertEquals(NEXT, sent().getLeftDoubleClick());
        assertEquals(DOWN, sent().getRightDoubleClick());

        // The swapped picks are sent by the delayed save; after it, the activity is back on the
        // product screen and the earbuds hold the new left code DOWN.
        click(screen, R.id.rl_left_double);
        click(dialog(), R.id.tv_volume_down);
        click(screen, R.id.rl_right_double);
        click(dialog(), R.id.tv_next);
        saveAndLeave(screen);
        assertTrue(current(activity) instanceof KB5223040Fragment);
        assertEquals(DOWN, sent().getLeftDoubleClick());
    }

    /**
     * H19B: the dialog hides play/pause and a save succeeds; a later pair of picks, saved and left
     * before the answer, still reaches the earbuds.
     */
    @Test
    public void h19bKeysOfferNoPauseAndSave() {
        activity = startWith(earbuds("TE-D01m-ela", VTProduct.H19_B, PAUSE, UP, NEXT, PREVIOUS));
        View screen = activity.getWindow().getDecorView();
        click(screen, R.id.tv_key_setting);
        assertTrue(current(activity) instanceof SetKeyH19B3040Fragment);
        click(screen, R.id.rl_left_double);
        assertEquals(View.GONE, dialog().findViewById(R.id.tv_play_pause).getVisibility());
        click(dialog(), R.id.tv_volume_down);
        click(screen, R.id.tv_save);
        assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(DOWN, sent().getLeftDoubleClick());

        click(screen, R.id.rl_left_double);
        click(dialog(), R.id.tv_volume_up);
        click(screen, R.id.rl_left_triple);
        click(dialog(), R.id.tv_volume_down);
        saveAndLeave(screen);
        assertTrue(current(activity) instanceof H19BFragment);
        assertEquals(UP, sent().getLeftDoubleClick());
    }

    /** Nothing opens screen 44571: a caller opens it by its id over the connected H19 earbuds. */
    @Test
    public void h19KeyScreenByIdSavesTheRightEarbudsPick() {
        activity = startWith(earbuds("TE-D01m", VTProduct.H19, DOWN, UP, PAUSE, PREVIOUS));
        // No menu leads here, so the screen is opened by its id and the looper is idled to finish
        // the transaction.
        activity.goToFragment(FragmentUtil.SET_KEY_H19_H16_FRAGMENT, true);
        idle();
        View screen = activity.getWindow().getDecorView();
        click(screen, R.id.tv_right);
        click(screen, R.id.tv_double_func);
        // The right double starts at PAUSE; this pick sends NEXT, a code no other key holds, so
        // the save is not refused as a duplicate.
        click(screen, R.id.tv_double_3);
        click(screen, R.id.tv_save);
        assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(NEXT, sent().getRightDoubleClick());
        assertEquals(DOWN, sent().getLeftDoubleClick());
    }
}
