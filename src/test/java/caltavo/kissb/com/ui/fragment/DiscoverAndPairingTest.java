/*
 * Tests device discovery and the pairing dialog inside MainActivity. Scans and links answer on
 * other threads, so await polls the main looper until a condition holds or twenty seconds pass.
 * The discover tests cover an empty first search, a second search that finds earbuds put in range,
 * a tap that connects, and leaving during a search. The pulse test counts radius updates to show
 * that animation stops once the view is removed. The pairing test builds the dialog from arguments
 * and checks that it changes only once the earbuds become bonded.
 */
package caltavo.kissb.com.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.fragment.dialog.DialogPairingFragment;
import caltavo.kissb.com.ui.widget.SearchView;
import caltavo.kissb.com.util.FragmentUtil;
import earbuds.Earbuds;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;

/** J15 (DiscoverFragment, opened by its FragmentUtil id) and J16 (the pairing dialog). */
public class DiscoverAndPairingTest extends AppTestBase {

    /** The scans and the link answer on other threads: idle until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls about every 50 ms, idling the main looper each time so posted results are
        // delivered, and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    @Test
    public void discoverListsFoundEarbudsAndATapOpensTheirScreen() throws Exception {
        // Created out of range, so the first search finds nothing.
        Earbuds earbuds = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        MainActivity activity = start();
        activity.goToFragment(FragmentUtil.DISCOVER_FRAGEMENT, true);
        idle();
        View root = current(activity).getView();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        assertEquals(activity.getString(R.string.searching_earbuds), ((TextView) searching.findViewById(R.id.tv_text)).getText().toString());
        // When the search dialog closes, the not-found row shows and the button is relabelled for
        // another search.
        await(() -> !searching.isShowing());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_not_found).getVisibility());
        assertEquals(activity.getString(R.string.research), ((TextView) root.findViewById(R.id.tv_add_new)).getText().toString());

        root.findViewById(R.id.tv_add_new).performClick();
        // Put in range just after research is tapped, so only the second scan finds them.
        earbuds.setInRange(true);
        RecyclerView grid = root.findViewById(R.id.fm_discover_rv);
        await(() -> grid.getChildCount() == 1);
        View item = grid.getChildAt(0);
        assertEquals("TE-D01gv", ((TextView) item.findViewById(R.id.device_view_tv_name)).getText().toString());
        // These batteries were not set, so 80% and 70% come from the Earbuds defaults.
        assertEquals("80%", ((TextView) item.findViewById(R.id.device_view_tv_l_battery)).getText().toString());
        assertEquals("70%", ((TextView) item.findViewById(R.id.device_view_tv_r_battery)).getText().toString());

        // Tapping the found item connects and opens the KB522 3040 product screen.
        item.performClick();
        await(activity::isBleConnected);
        assertTrue(current(activity) instanceof KB5223040Fragment);
        assertEquals("L:80%", ((TextView) current(activity).getView().findViewById(R.id.tv_battery_left)).getText().toString());
    }

    /** Leaving the screen while it searches closes its dialog; the search's end finds the screen gone. */
    @Test
    public void discoverLeftWhileSearchingClosesItsDialog() throws Exception {
        MainActivity activity = start();
        activity.goToFragment(FragmentUtil.DISCOVER_FRAGEMENT, false);
        idle();
        Dialog searching = ShadowDialog.getLatestDialog();
        // Leaving the screen during the search must close the searching dialog at once.
        activity.goToFragment(FragmentUtil.ABOUT_FRAGMENT, false);
        idle();
        assertFalse(searching.isShowing());
        // Three seconds lets the background search end; its result must not replace the screen
        // that is now shown.
        Thread.sleep(3000);
        idle();
        assertTrue(current(activity) instanceof AboutFragment);
    }

    /** Counts the ring sizes the pulse's animators set. */
    public static class CountedSearchView extends SearchView {
        /**
         * Counts each setBigCircleRadius call made by the pulse animators.
         */
        int frames;

        public CountedSearchView(Context context) {
            super(context);
        }

        @Override
        public void setBigCircleRadius(float radius) {
            frames++;
            super.setBigCircleRadius(radius);
        }
    }

    /** The search pulse, started twice, stops animating once its view is taken off the screen. */
    @Test
    public void searchPulseStopsWhenItsViewIsRemoved() {
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        CountedSearchView pulse = new CountedSearchView(activity);
        content.addView(pulse);
        pulse.startAnimation();
        // Started twice, so removal must stop every animation that was started.
        pulse.startAnimation();
        step(10);
        assertTrue(pulse.frames > 0);
        content.removeView(pulse);
        // Snapshot taken after removal; ten more steps must add no frames.
        int frames = pulse.frames;
        step(10);
        assertEquals(frames, pulse.frames);
    }

    @Test
    public void pairingDialogShowsBatteriesAndIsDoneOnceBonded() {
        Earbuds earbuds = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        MainActivity activity = start();
        DialogPairingFragment pairing = new DialogPairingFragment();
        Bundle args = new Bundle();
        args.putString(DialogPairingFragment.MAC, LEFT);
        args.putInt(DialogPairingFragment.EARBUDS_BATTERY, 75);
        args.putInt(DialogPairingFragment.CASE_BATTERY, 40);
        pairing.setArguments(args);
        pairing.show(activity.getSupportFragmentManager(), DialogPairingFragment.TAG);
        idle();
        View root = pairing.getView();
        assertEquals("75%", ((TextView) root.findViewById(R.id.tv_ear_battery)).getText().toString());
        assertEquals("40%", ((TextView) root.findViewById(R.id.tv_case_battery)).getText().toString());
        // The open, earbuds and closed-case images must all be GIF drawables.
        for (int id : new int[]{R.id.iv_open, R.id.giv_earbuds, R.id.giv_case_closed}) {
            assertTrue(((ImageView) root.findViewById(id)).getDrawable() instanceof GifDrawable);
        }

        TextView button = root.findViewById(R.id.tv_connect);
        String bond = button.getText().toString();
        // Before bonding, a tap on connect leaves the label unchanged and the dialog open.
        root.findViewById(R.id.btn_connect).performClick();
        idle();
        assertEquals(bond, button.getText().toString());
        assertTrue(pairing.getDialog().isShowing());

        // Bonding alone, with no tap, hides the open image and switches the button to the label
        // the test expects.
        earbuds.setBonded(true);
        idle();
        assertEquals(View.GONE, root.findViewById(R.id.iv_open).getVisibility());
        assertEquals("完成", button.getText().toString());
        // Once bonded, the tap dismisses the dialog, so it is no longer added.
        root.findViewById(R.id.btn_connect).performClick();
        idle();
        assertFalse(pairing.isAdded());
    }
}
