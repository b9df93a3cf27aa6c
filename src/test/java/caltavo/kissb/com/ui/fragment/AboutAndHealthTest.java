/*
 * Walks through the about, FAQ, registration and health screens of MainActivity after connecting
 * bonded MARK2 earbuds, using the tap, text and view helpers from SettingsAndProfileTest. Each tap
 * is checked against the fragment that current reports. Links are checked either as ACTION_VIEW
 * intents or as the URL loaded into the screen's WebView. The health test waits for the step count
 * to settle, then opens the 14-day history and checks that selecting a day shows its steps, kilo
 * and heart rate. A last test measures the history views made in code.
 */
package caltavo.kissb.com.ui.fragment;

import static caltavo.kissb.com.ui.fragment.SettingsAndProfileTest.tap;
import static caltavo.kissb.com.ui.fragment.SettingsAndProfileTest.text;
import static caltavo.kissb.com.ui.fragment.SettingsAndProfileTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.ui.adapter.DataAdapter;
import caltavo.kissb.com.ui.adapter.HealthData;
import caltavo.kissb.com.ui.widget.HistoryMaskView;
import caltavo.kissb.com.ui.widget.HistoryView;
import caltavo.kissb.com.ui.widget.LocateCenterHorizontalView;
import caltavo.kissb.com.util.StringUtil;
import earbuds.Earbuds;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** J12 (about, FAQ, registration) and J14 (health and its 14-day history). */
public class AboutAndHealthTest extends AppTestBase {

    /**
     * The earbuds are bonded, so startWith must land on the KC331 product screen; both navigation
     * tests start here.
     */
    private MainActivity openKc331() {
        Earbuds earbuds = new Earbuds("TE-D01d mk2", VTProduct.MARK2, LEFT, RIGHT);
        earbuds.setBonded(true);
        MainActivity activity = startWith(earbuds);
        assertTrue(current(activity) instanceof KC331Fragment);
        return activity;
    }

    @Test
    public void aboutLinksAndSupportPagesInWebViews() {
        MainActivity activity = openKc331();
        tap(activity, R.id.iv_about);
        assertTrue(current(activity) instanceof AboutFragment);
        // From the about screen, registration starts an external ACTION_VIEW activity, while from
        // the settings screen below it opens RegFragment in a WebView.
        tap(activity, R.id.rl_product_registration);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://support.brand.example/Registration", link.getDataString());
        tap(activity, R.id.iv_back);
        assertTrue(current(activity) instanceof KC331Fragment);

        tap(activity, R.id.rl_update);
        assertTrue(current(activity) instanceof GernericSettingFragment);
        tap(activity, R.id.rl_faq);
        assertTrue(current(activity) instanceof FAQFragment);
        assertEquals("https://help.vendor.example/TE-D01d-mk2/", shadowOf((WebView) view(activity, R.id.webview)).getLastLoadedUrl());
        tap(activity, R.id.iv_back);
        tap(activity, R.id.rl_product_registration);
        assertTrue(current(activity) instanceof RegFragment);
        assertEquals("https://support.example/Registration", shadowOf((WebView) view(activity, R.id.webview)).getLastLoadedUrl());
        tap(activity, R.id.iv_back);
        assertTrue(current(activity) instanceof GernericSettingFragment);
    }

    @Test
    public void healthCountsUpAndHistorySelectsADay() {
        MainActivity activity = openKc331();
        tap(activity, R.id.iv_setting);
        tap(activity, R.id.rl_health);
        // Advancing two seconds lets the step display finish counting before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1,003,020", text(activity, R.id.atv_steps));

        tap(activity, R.id.tv_history);
        assertTrue(current(activity) instanceof HealthHistoryFragment);
        LocateCenterHorizontalView days = (LocateCenterHorizontalView) view(activity, R.id.lchv);
        List<HealthData> data = ((DataAdapter) days.getAdapter()).getData();
        // Fourteen days with today last, at index 13, and today shown on opening.
        assertEquals(14, data.size());
        assertEquals(StringUtil.formatDate(new Date()), data.get(13).getDay());
        assertShown(activity, data.get(13));
        // The column's day in month must match the data's day for today.
        HistoryView today = days.findViewHolderForAdapterPosition(13).itemView.findViewById(R.id.history_view);
        assertEquals(data.get(13).getDay(), today.getDayInMonth());

        // Clicking column 12 selects the previous day; the idle lets the selection reach the
        // displayed values.
        days.findViewHolderForAdapterPosition(12).itemView.performClick();
        idle();
        assertShown(activity, data.get(12));
        tap(activity, R.id.iv_back);
        assertTrue(current(activity) instanceof HealthFragment);
    }

    /** A day column and its mask made in code take a seventh of the screen by 247dp in a row. */
    @Test
    public void historyColumnsMadeInCodeTakeTheirSizeInARow() {
        LinearLayout row = new LinearLayout(app);
        row.addView(new HistoryView(app));
        row.addView(new HistoryMaskView(app));
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Width is the display width divided by 7 with integer division, and height is 247dp times
        // the density, truncated; at a density of 2.0 that is 494 pixels.
        int width = app.getResources().getDisplayMetrics().widthPixels / 7;
        int height = (int) (247 * app.getResources().getDisplayMetrics().density);
        for (int i = 0; i < 2; i++) {
            assertEquals(width, row.getChildAt(i).getMeasuredWidth());
            assertEquals(height, row.getChildAt(i).getMeasuredHeight());
        }
    }

    /**
     * Steps use formatString2, the grouping seen as "1,003,020" above, while kilo and heart rate
     * use String.valueOf.
     */
    private static void assertShown(MainActivity activity, HealthData day) {
        assertEquals(StringUtil.formatString2(day.getSteps()), text(activity, R.id.atv_steps));
        assertEquals(String.valueOf(day.getKilo()), text(activity, R.id.tv_kilo));
        assertEquals(String.valueOf(day.getHeartrate()), text(activity, R.id.tv_heartrate));
    }
}
