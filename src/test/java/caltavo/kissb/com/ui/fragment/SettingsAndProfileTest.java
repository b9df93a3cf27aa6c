/*
 * Walks a KB522 product screen's settings icon into the settings list and checks its editors. A
 * saved name shows in the list and again in the editor. The gender choice moves from male to
 * female and marks the chosen option, and the health and ANC rows open their screens. A second
 * test turns off the earbuds' service and checks that the icon then stays on the product screen
 * with a connecting toast. The tap helper idles after each click, so the screen change it causes
 * has happened before the next check.
 */
package caltavo.kissb.com.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import earbuds.Earbuds;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J13: the settings icon of a product screen, name and gender editors, health and ANC rows. */
public class SettingsAndProfileTest extends AppTestBase {

    @Test
    public void settingsIconOpensSettingsWhereNameAndGenderAreSet() {
        Earbuds earbuds = new Earbuds("TE-D01g", VTProduct.KB522, LEFT, RIGHT);
        earbuds.setBonded(true);
        MainActivity activity = startWith(earbuds);
        assertTrue(current(activity) instanceof KB522Fragment);
        tap(activity, R.id.iv_setting);
        assertTrue(current(activity) instanceof SettingFragment);

        tap(activity, R.id.rl_name);
        assertTrue(current(activity) instanceof SetNameFragment);
        ((TextView) view(activity, R.id.et_name)).setText("Alex");
        tap(activity, R.id.tv_save);
        assertTrue(current(activity) instanceof SettingFragment);
        assertEquals("Alex", text(activity, R.id.tv_name));
        tap(activity, R.id.rl_name);
        assertEquals("Alex", text(activity, R.id.et_name));
        tap(activity, R.id.iv_back);

        assertEquals(activity.getString(R.string.setting_male), text(activity, R.id.tv_gender));
        tap(activity, R.id.rl_gender);
        tap(activity, R.id.tv_female);
        assertTrue(current(activity) instanceof SettingFragment);
        assertEquals(activity.getString(R.string.setting_female), text(activity, R.id.tv_gender));
        tap(activity, R.id.rl_gender);
        // Index 2 of the compound drawables is the right-hand one, set on the chosen option when
        // the picker reopens.
        assertNotNull(((TextView) view(activity, R.id.tv_female)).getCompoundDrawables()[2]);
        tap(activity, R.id.iv_back);

        tap(activity, R.id.rl_health);
        assertTrue(current(activity) instanceof HealthFragment);
        tap(activity, R.id.iv_back);
        tap(activity, R.id.rl_anc);
        assertTrue(current(activity) instanceof AncFragment);
    }

    @Test
    public void settingsWaitForTheEarbudsInfo() {
        Earbuds earbuds = new Earbuds("TE-D01g", VTProduct.KB522, LEFT, RIGHT);
        earbuds.setBonded(true);
        // Turning off the earbuds' service is the only difference from the first test, so it alone
        // must keep settings closed.
        earbuds.setKissService(false);
        MainActivity activity = startWith(earbuds);
        tap(activity, R.id.iv_setting);
        assertTrue(current(activity) instanceof KB522Fragment);
        assertEquals(activity.getString(R.string.connecting), ShadowToast.getTextOfLatestToast());
    }

    static android.view.View view(MainActivity activity, int id) {
        // requireView throws if the fragment has no view, where getView would give null.
        return current(activity).requireView().findViewById(id);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static void tap(MainActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }
}
