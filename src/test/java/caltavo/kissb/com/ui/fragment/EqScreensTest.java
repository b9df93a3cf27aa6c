package caltavo.kissb.com.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.EqProSetting;
import caltavo.kissb.com.models.EqSetting;
import caltavo.kissb.com.models.H19EqRecordBean;
import caltavo.kissb.com.ui.widget.EqProView;
import caltavo.kissb.com.ui.widget.EqView;
import caltavo.kissb.com.ui.widget.H12EqProView;
import caltavo.kissb.com.ui.widget.H19EqProView;
import earbuds.Earbuds;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4: the EQ screens, opened from the product screen's EQ menu while music plays. */
public class EqScreensTest extends AppTestBase {
    private MainActivity activity;
    private Earbuds earbuds;

    private void open(String name, int product) {
        earbuds = new Earbuds(name, product, LEFT, RIGHT);
        earbuds.setBonded(true);
        activity = startWith(earbuds);
        earbuds.setA2dpConnected(true);
        earbuds.setA2dpPlaying(true);
        click(R.id.tv_eq);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void pick(int position) {
        RecyclerView grid = activity.findViewById(R.id.rv_eq);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int presets() {
        return ((RecyclerView) activity.findViewById(R.id.rv_eq)).getAdapter().getItemCount();
    }

    /** Drags the thumb of a band, found at height y, to the top of its track. */
    private void dragToTop(int band, float y, int paddingDp) {
        drag(band, y, 0, paddingDp);
    }

    /** Drags the thumb of a band, found at height y, to height to. */
    private void drag(int band, float y, float to, int paddingDp) {
        View eq = activity.findViewById(R.id.eqView);
        float padding = paddingDp * activity.getResources().getDisplayMetrics().density;
        float x = padding + band * (activity.getResources().getDisplayMetrics().widthPixels - 2 * padding) / 9;
        long t = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
            eq.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], x, step[1], 0));
        }
        idle();
    }

    /** Measures and lays out the EQ view again, as any relayout of the screen does. */
    private void relayout() {
        activity.findViewById(R.id.eqView).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Saves the curve under a name through the save bar and its dialog. */
    private void save(String name) {
        click(R.id.tv_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_sure_save).performClick();
        assertEquals(activity.getString(R.string.empty_tips), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_add_name)).setText(name);
        dialog.findViewById(R.id.tv_sure_save).performClick();
        idle();
    }

    private boolean selected(int position) {
        RecyclerView grid = activity.findViewById(R.id.rv_eq);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_eq_name).isSelected();
    }

    /** KB522: defaults from res/raw; a pick and a drag reach the earbuds; a named preset is saved, deleted; reset. */
    @Test
    public void setEqPicksDragsSavesAndDeletesPresets() {
        open("TE-D01g", VTProduct.KB522);
        assertTrue(current(activity) instanceof SetEqFragment);
        assertEquals(6, presets());
        pick(1);
        assertArrayEquals(new int[]{2, 2, 1, 0, -1, -2, -2, -2, -2, -2}, earbuds.getEq());
        EqProView eq = activity.findViewById(R.id.eqView);
        dragToTop(0, eq.dbToPoint(2), 50);
        assertArrayEquals(new int[]{3, 2, 1, 0, -1, -2, -2, -2, -2, -2}, earbuds.getEq());
        assertEquals(activity.getString(R.string.save_eq_tips), text(R.id.tv_save_or_delete_eq));

        save("Mine");
        assertEquals(7, presets());
        assertTrue(SharePreferenHelper.getNewEqRecord(app).contains("\"Mine\""));

        pick(6);
        assertEquals(activity.getString(R.string.delete_custom_eq, "Mine"), text(R.id.tv_save_or_delete_eq));
        click(R.id.tv_save);
        assertEquals(6, presets());
        assertArrayEquals(new int[10], earbuds.getEq());
        assertArrayEquals(new int[10], eq.getData());
        assertTrue(selected(0));

        pick(2);
        click(R.id.tv_reset);
        assertArrayEquals(new int[10], earbuds.getEq());
        assertArrayEquals(new int[10], eq.getData());
        pick(1);
        assertArrayEquals(new int[]{2, 2, 1, 0, -1, -2, -2, -2, -2, -2}, earbuds.getEq());
        dragToTop(0, eq.dbToPoint(2), 50);
        assertArrayEquals(new int[]{3, 2, 1, 0, -1, -2, -2, -2, -2, -2}, earbuds.getEq());
    }

    /** Deleting a custom preset selects Flat, so the earbuds and the bands go flat too; the dragged preset stays as stored and is shown on reopening. */
    @Test
    public void h12DeleteOfCustomPresetFlattensEarbudsAndBands() {
        open("TE-D01i", VTProduct.H12);
        assertTrue(current(activity) instanceof H12EqFragment);
        pick(3);
        assertArrayEquals(new int[]{-3, -2, -1, 1, 2, 2, 1, 0, -1, -2}, earbuds.getEq());
        H12EqProView eq = activity.findViewById(R.id.eqView);
        dragToTop(0, eq.dbToPoint(-3), 40);
        save("Mine");
        pick(0);
        pick(6);
        assertArrayEquals(new int[]{2, -2, -1, 1, 2, 2, 1, 0, -1, -2}, earbuds.getEq());
        click(R.id.tv_save);
        assertEquals(6, presets());
        assertTrue(selected(0));
        assertArrayEquals(new int[10], earbuds.getEq());
        assertArrayEquals(new int[10], eq.getData());
        pick(3);
        assertArrayEquals(new int[]{-3, -2, -1, 1, 2, 2, 1, 0, -1, -2}, earbuds.getEq());
        click(R.id.iv_back);
        click(R.id.tv_eq);
        assertArrayEquals(new int[]{-3, -2, -1, 1, 2, 2, 1, 0, -1, -2}, ((H12EqProView) activity.findViewById(R.id.eqView)).getData());
    }

    /** A band dragged back to a value it had before a pick or a reset still reaches the earbuds. */
    @Test
    public void h12SendsABandDraggedBackAfterAPickOrAReset() {
        open("TE-D01i", VTProduct.H12);
        pick(3);
        H12EqProView eq = activity.findViewById(R.id.eqView);
        drag(0, eq.dbToPoint(-3), eq.dbToPoint(0), 40);
        assertArrayEquals(new int[]{0, -2, -1, 1, 2, 2, 1, 0, -1, -2}, earbuds.getEq());
        dragToTop(0, eq.dbToPoint(0), 40);
        click(R.id.tv_reset);
        dragToTop(0, eq.dbToPoint(0), 40);
        assertArrayEquals(new int[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0}, earbuds.getEq());
    }

    /** H16 earbuds: presets and the custom curve (dragged after a preset) are converted for the product, in the H16 store. */
    @Test
    public void h19EqConvertsForTheProductAndKeepsItsOwnStore() {
        open("TE-BD21j", VTProduct.H16);
        assertTrue(current(activity) instanceof H19EqFragment);
        pick(1);
        assertArrayEquals(new int[]{5, -3, -1, -1, 1, 0, -4, -4, -4, -4}, earbuds.getEq());
        pick(8);
        H19EqProView eq = activity.findViewById(R.id.eqView);
        dragToTop(0, eq.dbToPoint(0), 50);
        assertArrayEquals(new int[]{5, -6, -3, -2, 1, 0, -4, -4, -4, -4}, earbuds.getEq());
        EqProSetting custom = JSON.parseObject(SharePreferenHelper.getH16EqRecord(app), H19EqRecordBean.class).getRecords().get(8);
        assertTrue(custom.isSelected());
        assertEquals(3f, custom.getBands()[0], 0.01f);
        assertTrue(JSON.parseObject(SharePreferenHelper.getH19EqRecord(app), H19EqRecordBean.class).getRecords().get(0).isSelected());
    }

    /** A relayout before any drag keeps the picked preset's bands on each kind of EQ view. */
    @Test
    public void relayoutKeepsThePickedPresetOnTheBands() throws Exception {
        Object[][] screens = {{"TE-D01g", VTProduct.KB522, 1}, {"TE-D01i", VTProduct.H12, 3}, {"TE-BD21j", VTProduct.H16, 1}};
        for (Object[] screen : screens) {
            if (screen != screens[0]) {
                close();
                idle();
                phone();
            }
            open((String) screen[0], (int) screen[1]);
            pick((int) screen[2]);
            String picked = bands();
            assertTrue(picked, picked.matches(".*[1-9].*"));
            relayout();
            assertEquals(picked, bands());
        }
    }

    private String bands() {
        View eq = activity.findViewById(R.id.eqView);
        return eq instanceof EqProView ? Arrays.toString(((EqProView) eq).getData())
                : eq instanceof H12EqProView ? Arrays.toString(((H12EqProView) eq).getData())
                : Arrays.toString(((H19EqProView) eq).getData());
    }

    /** The five-band EqView, made in code, puts its thumbs at a setting's bands; a drag reports the band's dB. */
    @Test
    public void eqViewMadeInCodeShowsTheSettingAndReportsADrag() {
        EqView eq = new EqView(app);
        float[] changed = new float[2];
        eq.setOnBankValueChangeListener((band, db) -> {
            changed[0] = band;
            changed[1] = db;
        });
        EqSetting setting = new EqSetting();
        setting.setData(1, 6);
        eq.setData(setting);
        float padding = 30 * app.getResources().getDisplayMetrics().density;
        float x = padding + (app.getResources().getDisplayMetrics().widthPixels - 2 * padding) / 4;
        long t = SystemClock.uptimeMillis();
        assertTrue(eq.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, eq.dbToPoint(6), 0)));
        eq.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, eq.dbToPoint(6), 0));
        assertArrayEquals(new float[]{1, 6}, changed, 0);
    }

    /** H16E earbuds are never reset: a flat curve is sent through the conversion, as their base curve. */
    @Test
    public void h16eResetSendsTheBaseCurve() {
        open("TE-BD21j-ltd", VTProduct.H16E);
        earbuds.setEq(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        click(R.id.tv_reset);
        assertArrayEquals(new int[]{0, 2, 1, -1, 1, -1, 1, -3, -1, -1}, earbuds.getEq());
    }

    /** H19B earbuds: presets and the custom curve go over the product's base curve; reset flattens. */
    @Test
    public void h19bEqSendsPresetsOverItsBaseCurveAndResets() {
        open("TE-D01m-ela", VTProduct.H19_B);
        assertTrue(current(activity) instanceof H19BEqFragment);
        pick(1);
        assertArrayEquals(new int[]{2, -1, -3, -3, -4, 1, 3, 2, 0, -1}, earbuds.getEq());
        pick(8);
        dragToTop(0, ((H19EqProView) activity.findViewById(R.id.eqView)).dbToPoint(0), 50);
        assertArrayEquals(new int[]{2, -3, -4, -3, -4, 1, 3, 2, 0, -1}, earbuds.getEq());
        assertTrue(JSON.parseObject(SharePreferenHelper.getH19EqRecord(app), H19EqRecordBean.class).getRecords().get(8).isSelected());
        click(R.id.tv_reset);
        assertArrayEquals(new int[10], earbuds.getEq());
    }
}
