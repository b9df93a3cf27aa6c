/*
 * Draws a ten-band equalizer: a vertical track with a draggable thumb for each band, dashed guide
 * lines on an 11-step scale from +3 db to -8 db, frequency and db labels, and a value bubble over
 * the thumb being dragged. initial() works out the geometry from the measured height, the screen
 * width and the display density, and every drawing and hit-test method reads those fields along
 * with mPointList, whose y values hold the band levels. setData turns band values into y positions
 * through dbToPoint, drags move a point's y directly, and getDb and getData turn y back into db. A
 * drag starts when ACTION_DOWN lands inside a thumb, which records currentSeekPosition, and ends
 * on ACTION_UP or ACTION_CANCEL, which reports the band and its db to the listener.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import caltavo.kissb.com.R;
import caltavo.kissb.com.models.EqSetting;

import java.util.ArrayList;
import java.util.List;

public class EqProView extends View {
    private float shortDashWidth;
    private float longDashInterval;
    private float shortDashInterval;
    private float longDashWidth;

    private float height;
    private float thumbRadius;
    private float width;
    private float slideWidth;
    /**
     * Bubble size: rectHeight matches the 20dp between the bubble's top offset (45dp) and bottom
     * offset (25dp) above the thumb in renderData, and rectLength is its width.
     */
    private int rectHeight;
    private int rectLength;
    private float topPadding;
    private float interval;
    private float padding;
    private LinearGradient dataLinearGradient;
    private float circleRadius;
    /**
     * Y of the 0 db line, three of the eleven steps below the top of the track; new and reset
     * points start here.
     */
    private float originalValue;
    private OnBankValueChangeListener mOnBankValueChangeListener;
    /**
     * Stays null until the first measure pass runs initial(), and onDraw draws nothing while it is
     * null.
     */
    private List<PointF> mPointList = null;
    /**
     * Starts false, so touches are swallowed without effect until setEnabled(true) is called.
     */
    private boolean isEnabled = false;
    /**
     * Cleared by the first drag, so later measure passes no longer rebuild the points and erase
     * what the user dragged.
     */
    private boolean needInitial = true;
    /**
     * Kept so that initial() can place these bands again once padding, interval and height are
     * known.
     */
    private EqSetting setting;

    public EqProView(Context context) {
        super(context);
    }

    public EqProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML inflation constructor switches the view to a software layer; the
        // one-argument constructor keeps the default.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Index of the thumb being dragged, or -1 when there is none; renderData shows the bubble only
     * while it is not -1.
     */
    int currentSeekPosition = -1;



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("DDDD", "on measure");
        // initial() rebuilds mPointList on every measure pass before the first drag sets
        // needInitial to false: at 0 db, or at the bands last given to setData.
        if (needInitial) {
            initial();
        }
    }

    void initial() {

        int measuredHeight = getMeasuredHeight();
        slideWidth = 8 * getResources().getDisplayMetrics().density;
        topPadding = getResources().getDisplayMetrics().density * 50;

        // Height of the track area: the view height minus 50dp above and 40dp below for the
        // labels. For example, 600px at density 3 gives 600 - 150 - 120 = 330px, so each of the 11
        // steps is 30px.
        height = (measuredHeight - topPadding) - getResources().getDisplayMetrics().density * 40;
        width = getResources().getDisplayMetrics().widthPixels;
        padding = 50 * getResources().getDisplayMetrics().density;
        // Spacing comes from the screen width, not the view's width: 1080px at density 3 gives
        // padding 150 and interval (1080 - 300) / 9 ≈ 86.7px between the ten tracks.
        interval = (getResources().getDisplayMetrics().widthPixels - padding * 2) / 9;
        rectLength = (int) (35 * getResources().getDisplayMetrics().density);
        rectHeight = (int) (20 * getResources().getDisplayMetrics().density);
        thumbRadius = 15 * getResources().getDisplayMetrics().density;
        // With height 330 and topPadding 150, this gives 150 + 90 = 240, the 0 db line.
        originalValue = topPadding + (3f / (3 + 5 + 3)) * height;
        circleRadius = 6 * getResources().getDisplayMetrics().density;
        // A long dash plus its gap add up to exactly one interval, so the dash pattern repeats
        // once per track spacing.
        longDashWidth = interval - 8 * getResources().getDisplayMetrics().density - slideWidth;
        shortDashWidth = longDashWidth / 2;
        longDashInterval = 8 * getResources().getDisplayMetrics().density + slideWidth;
        // Short dash plus gap is longDashWidth / 2 + longDashInterval + longDashWidth / 2, again
        // one interval.
        shortDashInterval = (longDashInterval + longDashWidth / 2);
        mPointList = new ArrayList<PointF>();
        for (int i = 0; i < 10; i++) {
            mPointList.add(new PointF(i * interval + padding, originalValue));
        }
        if (setting != null) setData(setting);
    }

    // The vertical scale has 11 steps, from +3 db at the top to -8 db at the bottom
    public float dbToPoint(int db) {
        int steps = 0;
        if (db >= 0) {
            steps = 3 - db;
        } else {
            steps = 3 + Math.abs(db);
        }
        // Both branches give 3 - db steps down from the top. For example, -5 db is 8 steps, or 150
        // + 8 * 30 = 390 with the sizes above. Values above 3 or below -8 land outside the track,
        // since nothing clamps them.
        return topPadding + steps * (height / (3 + 5 + 3));
    }

    public void reset() {
        setting = null;
        // Setting is cleared first so that a later initial() does not bring the old bands back.
        mPointList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            mPointList.add(new PointF(i * interval + padding, originalValue));
        }
        invalidate();
    }

    public void setData(EqSetting setting) {
        this.setting = setting;
        List<PointF> list = new ArrayList<>();
        // Assumes getBands() has at least ten entries. Before initial() has set padding, interval
        // and height the points are placed again by it. The x values are cut to whole pixels here,
        // but not in initial().
        list.add(new PointF((int) (padding), dbToPoint(setting.getBands()[0])));
        list.add(new PointF((int) (1 * interval + padding), dbToPoint(setting.getBands()[1])));
        list.add(new PointF((int) (2 * interval + padding), dbToPoint(setting.getBands()[2])));
        list.add(new PointF((int) (3 * interval + padding), dbToPoint(setting.getBands()[3])));
        list.add(new PointF((int) (4 * interval + padding), dbToPoint(setting.getBands()[4])));
        list.add(new PointF((int) (5 * interval + padding), dbToPoint(setting.getBands()[5])));
        list.add(new PointF((int) (6 * interval + padding), dbToPoint(setting.getBands()[6])));
        list.add(new PointF((int) (7 * interval + padding), dbToPoint(setting.getBands()[7])));
        list.add(new PointF((int) (8 * interval + padding), dbToPoint(setting.getBands()[8])));
        list.add(new PointF((int) (9 * interval + padding), dbToPoint(setting.getBands()[9])));
        setPointList(list);
    }

    private void setPointList(List<PointF> list) {
        mPointList = list;
        invalidate();
    }

    public void setOnBankValueChangeListener(OnBankValueChangeListener onBankValueChangeListener) {
        this.mOnBankValueChangeListener = onBankValueChangeListener;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mPointList == null)
            return;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        renderText(canvas);
        Paint slidePaint = new Paint();
        slidePaint.setAntiAlias(true);
        slidePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        slidePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1);
        slidePaint.setColor(Color.rgb(18, 18, 18));
        for (int i = 0; i < mPointList.size(); i++) {
            // Each track is slideWidth wide, centered on its band's x, and reaches 4dp past both
            // ends of the scale.
            canvas.drawRoundRect(mPointList.get(i).x - slideWidth / 2, topPadding - 4 * getResources().getDisplayMetrics().density,
                    mPointList.get(i).x + slideWidth / 2, height + topPadding + 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, slidePaint);
        }

        // Later draws cover earlier ones: guide lines go over the tracks, thumbs over the lines,
        // and the bubble on top.
        drawDashLines(canvas);
        drawThumb(canvas);
        renderData(canvas);

    }

    void drawDashLines(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        Paint paintOnDash = new Paint();
        paintOnDash.setStyle(Paint.Style.STROKE);
        paintOnDash.setColor(Color.BLACK);
        paintOnDash.setStrokeWidth(1.5f * density);
        // The line starts at padding + slideWidth. With slideWidth 8dp, each dash runs from 8dp
        // right of one track center to 8dp left of the next, leaving 4dp clear beside each
        // 8dp-wide track.
        paintOnDash.setPathEffect(new DashPathEffect(new float[]{longDashWidth, longDashInterval}, 0));

        Paint paintOnShadow = new Paint();
        paintOnShadow.setStyle(Paint.Style.STROKE);
        paintOnShadow.setColor(Color.rgb(113, 113, 113));
        paintOnShadow.setStrokeWidth(1f * density);
        paintOnShadow.setPathEffect(new DashPathEffect(new float[]{longDashWidth, longDashInterval}, 0));

        Paint paintShortDash = new Paint();
        paintShortDash.setStyle(Paint.Style.STROKE);
        paintShortDash.setColor(Color.BLACK);
        paintShortDash.setStrokeWidth(1.5f * density);
        // Starting longDashWidth / 4 further right, each half-length dash lands centered in the
        // same gap as a long dash.
        paintShortDash.setPathEffect(new DashPathEffect(new float[]{shortDashWidth, shortDashInterval}, 0));

        Paint paintShortShadow = new Paint();
        paintShortShadow.setStyle(Paint.Style.STROKE);
        paintShortShadow.setColor(Color.rgb(73, 73, 73));
        paintShortShadow.setStrokeWidth(1 * density);
        paintShortShadow.setPathEffect(new DashPathEffect(new float[]{shortDashWidth, shortDashInterval}, 0));

        for (int i = 0; i <= 3 + 5 + 3; i++) {
            if (i == 0 || i == 3 || i == 8 || i == 11) {
                canvas.drawLine(padding + slideWidth, topPadding + i * (height / (3 + 5 + 3)) - 1.5f * density, padding + interval * 9, topPadding + i * (height / (3 + 5 + 3)) - 1.5f * density, paintOnDash);
                canvas.drawLine(padding + slideWidth, topPadding + i * (height / (3 + 5 + 3)), padding + interval * 9, topPadding + i * (height / (3 + 5 + 3)), paintOnShadow);
            } else {
                canvas.drawLine(padding + slideWidth + longDashWidth / 4, topPadding + i * (height / (3 + 5 + 3)) - 1.5f * density, padding + interval * 9, topPadding + i * (height / (3 + 5 + 3)) - 1.5f * density, paintShortDash);
                canvas.drawLine(padding + slideWidth + longDashWidth / 4, topPadding + i * (height / (3 + 5 + 3)), padding + interval * 9, topPadding + i * (height / (3 + 5 + 3)), paintShortShadow);
            }

        }
    }

    void renderData(Canvas canvas) {
        if (currentSeekPosition != -1) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // The vertical gradient runs from light grey at the bubble's top (45dp above the
            // thumb) to dark grey at its bottom (25dp above).
            dataLinearGradient = new LinearGradient(0, mPointList.get(currentSeekPosition).y - rectHeight - 25 * getResources().getDisplayMetrics().density, 0, mPointList.get(currentSeekPosition).y - 25 * getResources().getDisplayMetrics().density, Color.rgb(241, 241, 241), Color.rgb(103, 103, 103), Shader.TileMode.CLAMP);
            paint.setShader(dataLinearGradient);
            RectF rectF = new RectF(mPointList.get(currentSeekPosition).x - rectLength / 2, (int) (mPointList.get(currentSeekPosition).y - 45 * getResources().getDisplayMetrics().density),
                    mPointList.get(currentSeekPosition).x + rectLength / 2, (int) (mPointList.get(currentSeekPosition).y - 25 * getResources().getDisplayMetrics().density));
            canvas.drawRoundRect(rectF, 5 * getResources().getDisplayMetrics().density, 5 * getResources().getDisplayMetrics().density, paint);

            paint = new Paint();
            paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // The baseline is placed 10dp below the bubble top, the middle of the 20dp box, and
            // -(top + bottom) / 2 shifts it so the text is centered vertically on that point.
            int baseLineY = (int) (rectF.top + 10 * getResources().getDisplayMetrics().density - top / 2 - bottom / 2);
            canvas.drawText(caculateDb() + "db", mPointList.get(currentSeekPosition).x, baseLineY, paint);
        }
    }

    int caculateDb() {
        // Needs currentSeekPosition to be a valid index. The cast truncates toward zero: a thumb
        // 4.5 steps down gives 3 - 4.5 = -1.5, shown as -1.
        return (int) (3 - (mPointList.get(currentSeekPosition).y - topPadding) * (3 + 5 + 3) / height);
    }

    int getDb(float y) {
        // Inverse of dbToPoint, truncated toward zero in the same way; a y clamped to the track
        // gives a value from 3 to -8.
        return (int) (3 - (y - topPadding) * (3 + 5 + 3) / height);
    }

    private void drawThumb(Canvas canvas) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The thumb image is decoded from resources again on every draw.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_eq_thumb);
        for (int i = 0; i < mPointList.size(); i++) {
            PointF pointF = mPointList.get(i);
            // A new Paint is black by default, so a filled black circle sits under the thumb image
            // centered on the same point.
            canvas.drawCircle(pointF.x, pointF.y, circleRadius, paint);
            canvas.drawBitmap(bitmap, pointF.x - bitmap.getWidth() / 2, pointF.y - bitmap.getHeight() / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled) {

            return true;
        }
        // Keeps parents such as scroll containers from taking over the vertical drag once this
        // enabled view gets the event.
        getParent().requestDisallowInterceptTouchEvent(true);
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture so that MOVE and UP follow; returning false
                // when no thumb was hit gives up the rest of the gesture.
                if (isInThumbRect(eventX, eventY)) {
                    return true;
                } else {
                    currentSeekPosition = -1;
                }

                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reached after a DOWN that hit a thumb, so currentSeekPosition names the dragged
                // band. The listener gets the truncated db of its final y.
                if (mOnBankValueChangeListener != null)
                    mOnBankValueChangeListener.onBankValueChanged(currentSeekPosition, getDb(mPointList.get(currentSeekPosition).y));
                // Clearing the index and redrawing hides the bubble.
                currentSeekPosition = -1;
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (currentSeekPosition != -1)
                    onMotionMoved(eventY, currentSeekPosition);

                return true;
            default:
                break;
        }


        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Sets only this class's own flag, which onTouchEvent checks.
        this.isEnabled = enabled;
    }

    boolean isInThumbRect(float x, float y) {
        for (int i = 0; i < 10; i++) {
            RectF rect = new RectF();

            float centerX = mPointList.get(i).x;
            float centerY = mPointList.get(i).y;

            // The hit area is a square of 2 * thumbRadius (30dp) around each point. Bands are
            // tested from index 0 up, so where squares overlap the lower band wins.
            rect.left = centerX - thumbRadius;
            rect.right = centerX + thumbRadius;
            rect.top = centerY - thumbRadius;
            rect.bottom = centerY + thumbRadius;
            if (rect.contains(x, y)) {
                // Hit testing also sets the drag index that MOVE and UP rely on.
                currentSeekPosition = i;
                return true;
            }
        }
        return false;
    }

    public int[] getData() {
        int dbs[] = new int[10];
        for (int i = 0; i < 10; i++) {
            // For example, with the sizes above, a point at y 390 is 8 steps down and becomes 3 -
            // 8 = -5.
            dbs[i] = getDb(mPointList.get(i).y);
        }
        return dbs;
    }

    void renderText(Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.rgb(150, 150, 150));
        textPaint.setTextAlign(Paint.Align.CENTER);
        String[] frequencies = new String[]{"30", "60", "125", "250", "500", "1K", "2K", "4K", "8K", "16K"};
        for (int i = 0; i < 10; i++) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // Frequency labels are centered 30dp below the bottom of the track, one under each
            // band's x.
            int baseLineY = (int) (height + topPadding + 30 * getResources().getDisplayMetrics().density - top / 2 - bottom / 2);
            canvas.drawText(frequencies[i], padding + interval * i, baseLineY, textPaint);
        }
        String[] db = new String[]{"3", "0", "-5", "-8"};
        int[] dbLocation = new int[]{0, 3, 8, 11};
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // Db labels sit 30dp left of the first track, centered on rows 0, 3, 8 and 11.
            int baseLineY = (int) (topPadding + dbLocation[i] * (height / (3 + 5 + 3)) - top / 2 - bottom / 2);
            canvas.drawText(db[i], padding - 30 * density, baseLineY, textPaint);

        }
        for (int i = 0; i < 4; i++) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // The "(db)" unit is placed 14dp below each db label.
            int baseLineY = (int) (topPadding + dbLocation[i] * (height / (3 + 5 + 3)) + 14 * density - top / 2 - bottom / 2);
            canvas.drawText("(db)", padding - 30 * density, baseLineY, textPaint);

        }

    }

    void onMotionMoved(float touchY, int index) {
        Log.d("DDDDDDDDDDDD", "on motion changed:" + touchY);
        // After the first drag, measure passes leave mPointList alone, so layout changes no longer
        // reset the thumbs.
        needInitial = false ;
        float y = touchY;
        // The touch y is clamped to the track, so getDb gives a value from 3 to -8 for every point
        // set by dragging.
        if (y < topPadding) {
            y = topPadding;
        }
        if (y > topPadding + height) {
            y = topPadding + height;
        }
        PointF point = mPointList.get(index);
        // The PointF is changed in place; its x is never touched, so the thumb moves only
        // vertically.
        point.y = y;
        mPointList.set(index, point);
        invalidate();


    }

    public interface OnBankValueChangeListener {
        /**
         * Position is the band index from 0 to 9. BankValue carries the whole-number db from
         * getDb, passed as a float.
         */
        void onBankValueChanged(int position, float bankValue);
    }
}
