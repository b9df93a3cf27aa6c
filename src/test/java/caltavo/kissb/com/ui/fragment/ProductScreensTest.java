/*
 * Drives the main activity against simulated earbuds and checks what each product screen shows and
 * does: which fragment an advertised name and product open, the battery text, the update badge,
 * the disconnected popup that blocks the menu until a tap reconnects, the exit back to Home and
 * its new search, battery polling, and the volume arc. Tests that loop over several products
 * restart between cases. Most tests open the activity through open(), which waits for the link
 * before any check. The helpers at the end send A2DP state broadcasts and turn an arc progress
 * into touch coordinates.
 */
package caltavo.kissb.com.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.widget.ArcSeekBar;
import earbuds.Earbuds;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J3: the product screens, from the advert to a ready link, and the rules they share. */
public class ProductScreensTest extends AppTestBase {

    /** Closes the activity and its link, as a new process would start. */
    private void restart() throws Exception {
        // Order matters: the activity and its link close first, and pending main-thread work is
        // drained, before phone() is called for the next case.
        close();
        idle();
        phone();
    }

    /** The app connects on another thread: wait for the link to be ready. */
    private MainActivity open(Earbuds earbuds) throws Exception {
        MainActivity activity = startWith(earbuds);
        // Without this wait the assertions would run against the screen before the link is ready.
        DiscoverAndPairingTest.await(activity::isBleConnected);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        // Reads the text of a view in the fragment on screen; a wrong id gives a null view and so
        // a NullPointerException, and a view that is not a TextView gives a ClassCastException.
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void everyScreenOpensFromItsAdvertWithBatteriesAndSavesThePair() throws Exception {
        // Each row is a product id, an advertised name and the fragment class that this name and
        // product must open.
        Object[][] screens = {
                {VTProduct.KB522, "TE-D01g", KB522Fragment.class},
                {VTProduct.MARK2, "TE-D01d mk2", KC331Fragment.class},
                {VTProduct.KB522_3040_COMMON, "TE-D01gv", KB5223040Fragment.class},
                {VTProduct.KB522_3040_GKO, "TE-D01gv-gko", KB5223040GkoFragment.class},
                {VTProduct.KB522_3040_NA, "TE-D01gv-na", KB5223040NAFragment.class},
                {VTProduct.H12, "TE-D01i", H12Fragment.class},
                {VTProduct.H16, "TE-BD21j", H16Fragment.class},
                {VTProduct.H19, "TE-D01m", H19Fragment.class},
                {VTProduct.H19_B, "TE-D01m-ela", H19BFragment.class},
                {VTProduct.H26E, "TE-D01p-00", H26EFragment.class},
        };
        for (Object[] screen : screens) {
            // The first case runs on the state the test starts with; every later one restarts, so
            // the earlier earbuds and activity do not carry over.
            if (screen != screens[0]) restart();
            int product = (int) screen[0];
            // Each product gets its own addresses, with the product id written as two hex digits:
            // a product of 26 would give 11:22:33:AA:1A:0C for the left earbud and
            // 11:22:33:AA:1A:0D for the right, so the saved pair checked below belongs to this
            // case.
            String mac = String.format("11:22:33:AA:%02X:", product);
            Earbuds earbuds = new Earbuds((String) screen[1], product, mac + "0C", mac + "0D");
            // The left level differs per product, so a stale screen would fail; the right level is
            // never set here, and every case expects R:70%.
            earbuds.setLeftBattery(60 + product);
            earbuds.setBonded(true);
            MainActivity activity = open(earbuds);
            // The class's toString is the failure message, naming the screen that failed.
            String name = screen[2].toString();
            assertTrue(name, ((Class<?>) screen[2]).isInstance(current(activity)));
            assertTrue(name, earbuds.isConnected());
            assertEquals(name, "L:" + (60 + product) + "%", text(activity, R.id.tv_battery_left));
            assertEquals(name, "R:70%", text(activity, R.id.tv_battery_right));
            // The saved pair must hold the right earbud's address.
            assertTrue(name, SharePreferenHelper.getPairedDevice(activity).contains(mac + "0D"));
        }
    }

    /** Each screen decides from basic info's versions (and for some, the product) whether to badge. */
    @Test
    public void updateBadgeFollowsTheVersionsInBasicInfo() throws Exception {
        // Each row: product, advertised name, right earbud version, the icon view to read and the
        // drawable resource it must show. Only the right version is set.
        Object[][] cases = {
                {VTProduct.KB522_3040_COMMON, "TE-D01gv", 3, R.id.iv_about, R.mipmap.ic_has_update},
                {VTProduct.H16_TSO, "TE-BD21j-SKA", 1, R.id.iv_about, R.mipmap.ic_general_settings},
                {VTProduct.H12, "TE-D01i", 0x2002, R.id.iv_upgrade, R.mipmap.ic_has_update_h12},
        };
        for (Object[] c : cases) {
            if (c != cases[0]) restart();
            Earbuds earbuds = new Earbuds((String) c[1], (int) c[0], LEFT, RIGHT);
            earbuds.setRightVersion((int) c[2]);
            earbuds.setBonded(true);
            MainActivity activity = open(earbuds);
            ImageView badge = current(activity).getView().findViewById((int) c[3]);
            // Robolectric's shadow records which resource the drawable was loaded from, so the
            // badge is compared by resource id rather than by pixels.
            assertEquals(c[1].toString(), (int) c[4], shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void droppedLinkShowsDisconnectedPopupLocksTheMenuAndATapReconnects() throws Exception {
        Earbuds earbuds = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        MainActivity activity = open(earbuds);
        // The popup already exists once the link is up, but it must stay hidden.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertFalse(popup.isShowing());

        earbuds.dropLink();
        // Lets the main thread handle the dropped link before the popup is checked.
        idle();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.disconnected),
                ((TextView) popup.getContentView().findViewById(R.id.tv)).getText().toString());

        // While disconnected, tapping the about icon must give the connecting toast.
        activity.findViewById(R.id.iv_about).performClick();
        assertEquals(activity.getString(R.string.connecting), ShadowToast.getTextOfLatestToast());

        // Tapping the popup's content is what starts the reconnect; after it, the popup hides and
        // the same icon opens the general settings screen.
        popup.getContentView().performClick();
        idle();
        assertTrue(earbuds.isConnected());
        assertFalse(popup.isShowing());
        activity.findViewById(R.id.iv_about).performClick();
        idle();
        assertTrue(current(activity) instanceof GernericSettingFragment);
    }

    /** Exit drops the link and goes Home, which searches again once the link has gone. */
    @Test
    public void exitGoesBackHomeDropsTheLinkAndSearchesAgain() throws Exception {
        Earbuds first = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        MainActivity activity = open(first);
        exit(activity, first);
        Earbuds next = new Earbuds("TE-D01i", VTProduct.H12, "11:22:33:AA:BB:1C", "11:22:33:AA:BB:1D");
        next.setBonded(true);
        // Bonded and in range, these earbuds must be found by Home's new search with no tap, so
        // waiting for the link is enough.
        next.setInRange(true);
        DiscoverAndPairingTest.await(activity::isBleConnected);
        assertTrue(current(activity) instanceof H12Fragment);
        exit(activity, next);
    }

    private static void exit(MainActivity activity, Earbuds earbuds) throws Exception {
        activity.findViewById(R.id.iv_exit).performClick();
        idle();
        assertTrue(current(activity) instanceof HomeFragment);
        // Waits for both conditions: the earbuds report no connection, and Home's tips view is
        // visible.
        DiscoverAndPairingTest.await(() -> !earbuds.isConnected() && activity.findViewById(R.id.tv_tips).isShown());
    }

    @Test
    public void batteriesArePolledWhileConnected() throws Exception {
        Earbuds earbuds = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        MainActivity activity = open(earbuds);
        earbuds.setLeftBattery(40);
        // The level changes after connecting, so the text can only follow it if the screen keeps
        // asking; await fails if it never does.
        DiscoverAndPairingTest.await(() -> text(activity, R.id.tv_battery_left).equals("L:40%"));
    }

    @Test
    public void volumeArcOnlyWhileA2dpIsConnectedAndItsChangeReachesTheEarbuds() throws Exception {
        Earbuds earbuds = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        MainActivity activity = open(earbuds);
        ArcSeekBar arc = current(activity).getView().findViewById(R.id.asb_volume);
        // The arc stays hidden until an A2DP connection is reported.
        assertEquals(View.INVISIBLE, arc.getVisibility());

        a2dp(earbuds, true);
        assertEquals(View.VISIBLE, arc.getVisibility());
        // Connected but not playing: a drag must give the play-music tip.
        drag(arc);
        assertEquals(activity.getString(R.string.play_music_tips), ShadowToast.getTextOfLatestToast());

        earbuds.setA2dpPlaying(true);
        // Progress runs 16 steps per volume level, so the aimed-at progress divided by 16, rounded
        // down, is the level the earbuds must get: from progress 112, 17 steps up is 129, which is
        // level 8.
        int level = drag(arc) / 16;
        idle();
        assertEquals(level, earbuds.getVolume());

        a2dp(earbuds, false);
        assertEquals(View.INVISIBLE, arc.getVisibility());
    }

    /** The level the earbuds report on connecting moves the arc, 16 steps a level. */
    @Test
    public void earbudsVolumeMovesTheArc() throws Exception {
        Earbuds earbuds = new Earbuds("TE-D01gv", VTProduct.KB522_3040_COMMON, LEFT, RIGHT);
        earbuds.setVolume(7);
        MainActivity activity = open(earbuds);
        // Advances the main looper a full second, so posted and delayed work after connecting runs
        // before the arc is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Level 7 at 16 steps a level gives progress 112.
        assertEquals(112, ((ArcSeekBar) current(activity).getView().findViewById(R.id.asb_volume)).getProgress());
    }

    private void a2dp(Earbuds earbuds, boolean connected) {
        earbuds.setA2dpConnected(connected);
        // Sets the earbuds' state first, then sends the system's A2DP state broadcast, so both
        // agree when the screen reacts.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE,
                connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
        idle();
    }

    /** Presses the thumb and moves it 17 steps up the arc; returns the progress aimed at. */
    private static int drag(ArcSeekBar arc) {
        // 17 steps is more than one level of 16, so the drag always crosses at least one level
        // boundary.
        int from = arc.getProgress(), to = from + 17;
        float[] down = point(arc, from), move = point(arc, to);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp: down at the current thumb position, then a move to
        // the target and an up there, as a single drag.
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, down[0], down[1], 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, move[0], move[1], 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, move[0], move[1], 0));
        return to;
    }

    private static float[] point(ArcSeekBar arc, int progress) {
        float density = arc.getResources().getDisplayMetrics().density;
        // The radius is taken as half of the screen width less 80 dp, so the helper assumes the
        // arc spans the screen with 40 dp on each side.
        float radius = (arc.getResources().getDisplayMetrics().widthPixels - 80 * density) / 2;
        // One progress step is one degree, with progress 120 at the top: progress 120 gives angle
        // 0 and the point straight above the centre; progress 30 gives -90 degrees and the point
        // left of the centre, at the radius.
        double angle = Math.toRadians(progress - 120);
        // Sine gives the horizontal offset and minus cosine the vertical one, since screen y grows
        // downward.
        return new float[]{(float) (arc.getWidth() / 2 + Math.sin(angle) * radius),
                (float) (arc.getHeight() / 2 - Math.cos(angle) * radius)};
    }
}
