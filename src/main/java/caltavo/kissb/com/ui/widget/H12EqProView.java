/*
 * Draws a ten-band equalizer as vertical tracks with a draggable knob on each, where a knob's
 * height maps linearly to whole decibels from +2 at the top of the track to -8 at the bottom.
 * Measuring computes all geometry from the display density and the screen width and builds the
 * shared point list that drawing, touch handling and getData all read. setData turns band values
 * into knob heights and keeps the setting so later measure passes rebuild from it. A drag picks a
 * knob on press, moves only its height, shows a dB bubble while held, and reports the band and its
 * dB to the listener on release; touches are ignored until setEnabled(true).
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import caltavo.kissb.com.R;
import caltavo.kissb.com.models.EqSetting;

import java.util.ArrayList;
import java.util.List;

public class H12EqProView extends View {
    /**
     * One point per band: x is the fixed track position and y the knob height. Stays null until
     * the first measure, and onDraw draws nothing while it is null.
     */
    private List<PointF> mPointList = null;
    private OnBankValueChangeListener mOnBankValueChangeListener;
    private float slideWidth;
    /**
     * interval spaces the ten tracks so the first and last sit exactly padding in from the screen
     * edges, since nine gaps span the display width minus both paddings.
     */
    private float width, interval;
    private float topPadding;
    private float height;
    private float thumbRadius;
    private float originalValue;
    private LinearGradient dataLinearGradient;
    private float padding;
    private int rectHeight;
    private int rectLength;
    private boolean isEnabled = false;
    private float circleRadius;

    private float longDashWidth;
    private float longDashInterval;
    private float shortDashWidth;
    private float shortDashInterval;
    /**
     * Cleared by the first drag, so later measure passes stop rebuilding the points and keep the
     * user's changes.
     */
    private boolean needInitial = true;
    /**
     * Remembered so a measure pass can re-apply the bands once the real height is known; reset
     * clears it.
     */
    private EqSetting setting;

    public H12EqProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public H12EqProView(Context context) {
        super(context);
    }

    void initial(){

        // Runs on every measure pass until the first drag, so until then a re-measure also puts
        // all ten points back at 0 dB, or at the bands last given to setData.
        float contentHeight = getMeasuredHeight();
        slideWidth = 3 * getResources().getDisplayMetrics().density;
        topPadding = 50 * getResources().getDisplayMetrics().density;
        height = contentHeight - topPadding - 30 * getResources().getDisplayMetrics().density;
        width = getResources().getDisplayMetrics().widthPixels;

        padding = 40 * getResources().getDisplayMetrics().density;

        interval = (getResources().getDisplayMetrics().widthPixels - padding * 2) / 9;

        rectLength = (int) (35 * getResources().getDisplayMetrics().density);
        rectHeight = (int) (20 * getResources().getDisplayMetrics().density);
        thumbRadius = 15 * getResources().getDisplayMetrics().density;
        // 0 dB sits two tenths of the track below its top; with topPadding 150 and height 300 it
        // is at y 210.
        originalValue = topPadding + 2 * height / 10;


        circleRadius = 6 * getResources().getDisplayMetrics().density;

        // Dash plus gap adds up to interval for both the long and short patterns, so each pattern
        // repeats once per band.
        longDashWidth = interval - 8 * getResources().getDisplayMetrics().density - slideWidth;
        longDashInterval = slideWidth + 8 * getResources().getDisplayMetrics().density;

        shortDashWidth = longDashWidth / 2;
        shortDashInterval = longDashInterval + longDashWidth / 2;
        mPointList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            mPointList.add(new PointF(i * interval + padding, originalValue));
        }
        // setData may have run before any measure, when height and topPadding were still 0, so it
        // is applied again here with the real geometry.
        if (setting != null) setData(setting);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("DDDD","on measure");
        if(needInitial){
            initial();
        }

    }

    /**
     * Maps a whole dB value to a knob y, one dB per tenth of the track height. Example with
     * topPadding 150 and height 300: 1 dB becomes 1.1, then 0.9, then y 177, and getDb(177) gives
     * back 1.
     */
    public float dbToPoint(int dbValue) {
        float result = 0;
        float value = dbValue;
        // The 0.1 nudge away from zero keeps the later truncation in getDb from landing one step
        // short through float rounding.
        if (value >= 0) {
            value += 0.1f;
        } else {
            value -= 0.1f;
        }

        // Both branches reduce to 2 minus value; the sign test changes nothing.
        if (value >= 0) {
            result = 2 - value;
        } else {
            result = 2 + Math.abs(value);
        }

        result = result * height / 10 + topPadding;
        return result;
    }

    /**
     * Puts every knob back at 0 dB using the geometry from the last measure, and drops the stored
     * setting so a later measure pass will not restore it.
     */
    public void reset() {
        setting = null;
        mPointList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            mPointList.add(new PointF(i * interval + padding, originalValue));
        }
        invalidate();
    }

    public void setData(EqSetting setting) {
        this.setting = setting;
        ArrayList<PointF> points = new ArrayList<>();
        // Needs at least ten bands. The x values are truncated to whole pixels, unlike those built
        // in initial.
        points.add(new PointF((int) padding, dbToPoint(setting.getBands()[0])));
        points.add(new PointF((int) (padding + interval * 1), dbToPoint(setting.getBands()[1])));
        points.add(new PointF((int) (padding + interval * 2), dbToPoint(setting.getBands()[2])));
        points.add(new PointF((int) (padding + interval * 3), dbToPoint(setting.getBands()[3])));
        points.add(new PointF((int) (padding + interval * 4), dbToPoint(setting.getBands()[4])));

        points.add(new PointF((int) (padding + interval * 5), dbToPoint(setting.getBands()[5])));
        points.add(new PointF((int) (padding + interval * 6), dbToPoint(setting.getBands()[6])));
        points.add(new PointF((int) (padding + interval * 7), dbToPoint(setting.getBands()[7])));
        points.add(new PointF((int) (padding + interval * 8), dbToPoint(setting.getBands()[8])));
        points.add(new PointF((int) (padding + interval * 9), dbToPoint(setting.getBands()[9])));
        setPointList(points);
    }


    private void setPointList(List<PointF> pointList) {
        mPointList = pointList;
        invalidate();
    }

    public void setOnBankValueChangeListener(OnBankValueChangeListener listener) {
        this.mOnBankValueChangeListener = listener;
    }


    /**
     * Draws labels, then tracks, then knobs, then the value bubble, so each later layer covers the
     * earlier ones.
     */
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
        slidePaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        slidePaint.setColor(Color.rgb(189, 220, 210));
        for (int i = 0; i < mPointList.size(); i++) {
            // Each track reaches 4 dp past both ends of the knob range, so a knob at +2 or -8 dB
            // still sits over the track.
            canvas.drawRoundRect(mPointList.get(i).x - slideWidth / 2, topPadding - 4 * getResources().getDisplayMetrics().density, mPointList.get(i).x + slideWidth / 2, topPadding + height + 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, slidePaint);

        }
        drawPoint(canvas);

        renderData(canvas);

    }

    void drawDashLines(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        Paint longLinePaint = new Paint();
        longLinePaint.setStyle(Paint.Style.STROKE);
        longLinePaint.setColor(Color.BLACK);
        longLinePaint.setStrokeWidth(1.5f * density);
        longLinePaint.setPathEffect(new DashPathEffect(new float[]{longDashWidth, longDashInterval}, 0));

        Paint longGrayPaint = new Paint();
        longGrayPaint.setStyle(Paint.Style.STROKE);
        longGrayPaint.setColor(Color.rgb(113, 113, 113));
        longGrayPaint.setStrokeWidth(1f * density);
        longGrayPaint.setPathEffect(new DashPathEffect(new float[]{longDashWidth, longDashInterval}, 0));


        Paint shortPaint = new Paint();
        shortPaint.setStyle(Paint.Style.STROKE);
        shortPaint.setColor(Color.BLACK);
        shortPaint.setStrokeWidth(1.5f * density);
        shortPaint.setPathEffect(new DashPathEffect(new float[]{shortDashWidth, shortDashInterval}, 0));

        Paint shortGrayPaint = new Paint();
        shortGrayPaint.setStyle(Paint.Style.STROKE);
        shortGrayPaint.setColor(Color.rgb(73, 73, 73));
        shortGrayPaint.setStrokeWidth(1f * density);
        shortGrayPaint.setPathEffect(new DashPathEffect(new float[]{shortDashWidth, shortDashInterval}, 0));


    }

    /**
     * Draws only during a drag: a rounded bubble 20 dp tall, 25 to 45 dp above the held knob,
     * showing its current dB.
     */
    void renderData(Canvas canvas) {
        if (currentSeekPosition == -1) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(mPointList.get(currentSeekPosition).x - rectLength / 2,
                (int) (mPointList.get(currentSeekPosition).y - 45 * getResources().getDisplayMetrics().density),
                mPointList.get(currentSeekPosition).x + rectLength / 2,
                (int) (mPointList.get(currentSeekPosition).y - 25 * getResources().getDisplayMetrics().density));
        canvas.drawRoundRect(rect, 5 * getResources().getDisplayMetrics().density, 5 * getResources().getDisplayMetrics().density, paint);

        Paint textPaint = new Paint();
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.rgb(153, 152, 153));
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics textfontMetrics = textPaint.getFontMetrics();
        float top = textfontMetrics.top;
        float bottom = textfontMetrics.bottom;

        // The 10 dp offset is half the bubble height; subtracting the mean of the font's top and
        // bottom centers the text on that line.
        int baseLineY = (int) (rect.top + 10 * getResources().getDisplayMetrics().density - top / 2 - bottom / 2);
        canvas.drawText(caculateDb() + "db", mPointList.get(currentSeekPosition).x, baseLineY, textPaint);

    }

    int currentSeekPosition = -1;

    /**
     * Same mapping as getDb for the held knob, with the multiply done before the divide.
     */
    int caculateDb() {
        return (int) (2 - ((mPointList.get(currentSeekPosition).y - topPadding) * 10 / height));
    }

    /**
     * Inverts dbToPoint and truncates toward zero, so any y on the track yields an integer from -8
     * at the bottom to +2 at the top.
     */
    int getDb(float y) {
        return (int) (2 - ((y - topPadding) / (height / 10)));
    }

    private void drawThumb(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_eq_thumb);
        for (int i = 0; i < mPointList.size(); i++) {
            PointF thumbPoint = mPointList.get(i);
            canvas.drawCircle(thumbPoint.x, thumbPoint.y, circleRadius,paint);
            canvas.drawBitmap(bitmap, thumbPoint.x - bitmap.getWidth() / 2, thumbPoint.y - bitmap.getHeight() / 2, paint);
        }

    }

    private void drawPoint(Canvas canvas) {
        Paint circlePointPaint = new Paint();
        circlePointPaint.setColor(Color.rgb(229, 199, 200));
        circlePointPaint.setStyle(Paint.Style.STROKE);
        circlePointPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        circlePointPaint.setAntiAlias(true);

        Paint pointPaint = new Paint();
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);

        for (int i = 0; i < mPointList.size(); i++) {
            PointF pointF = mPointList.get(i);

            canvas.drawCircle(pointF.x, pointF.y, 10 * getResources().getDisplayMetrics().density, pointPaint);
            canvas.drawCircle(pointF.x, pointF.y, 10 * getResources().getDisplayMetrics().density, circlePointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled every event is consumed with no change to the knobs.
        if (!isEnabled) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isInThumbRect(x, y)) {
                    return true;
                } else {
                    currentSeekPosition = -1;
                    // Returning false on a missed press means the view gets no more events from
                    // that gesture, so release only arrives after a knob was picked.
                    return false;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnBankValueChangeListener != null) {
                    // Reports the band index and its truncated whole dB before the selection is
                    // cleared and the bubble disappears.
                    mOnBankValueChangeListener.onBankValueChanged(currentSeekPosition, getDb(mPointList.get(currentSeekPosition).y));
                }
                currentSeekPosition = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentSeekPosition != -1)
                    onMotionMoved(y, currentSeekPosition);
                break;
        }
        return true;
    }

    /**
     * The touch handler reads this flag; it starts false, so dragging is off until this is called
     * with true.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Tests a square of half-side thumbRadius around each knob in band order; the first hit wins
     * where squares overlap, and it is stored as the selected band.
     */
    boolean isInThumbRect(float x, float y) {
        for (int index = 0; index < 10; index++) {
            RectF pressRect = new RectF();
            float centerX = mPointList.get(index).x;
            float centerY = mPointList.get(index).y;
            pressRect.left = centerX - thumbRadius;
            pressRect.right = centerX + thumbRadius;
            pressRect.top = centerY - thumbRadius;
            pressRect.bottom = centerY + thumbRadius;
            if (pressRect.contains(x, y)) {
                currentSeekPosition = index;
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the current knob heights back as ten whole dB values, each from -8 to 2.
     */
    public int[] getData() {
        int[] values = new int[10];
        for (int i = 0; i < 10; i++) {
            values[i] = getDb(mPointList.get(i).y);
        }
        return values;
    }

    /**
     * Draws the ten band labels centered under their tracks, 20 dp below the bottom of the knob
     * range.
     */
    void renderText(Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.rgb(150, 150, 150));
        textPaint.setTextAlign(Paint.Align.CENTER);
        String[] items = {"30", "60", "125", "250", "500", "1K", "2K", "4K", "8K", "16K"};
        for (int i = 0; i < items.length; i++) {
            Paint.FontMetrics textfontMetrics = textPaint.getFontMetrics();
            float top = textfontMetrics.top;
            float bottom = textfontMetrics.bottom;
            int baseLineY = (int) (topPadding + height + 20 * getResources().getDisplayMetrics().density - top / 2 - bottom / 2);
            canvas.drawText(items[i], padding + interval * i, baseLineY, textPaint);
        }
    }


    /**
     * Clamps the touch to the track so the knob stays between +2 and -8 dB, and updates the point
     * in place before redrawing.
     */
    void onMotionMoved(float touchY, int index) {
        Log.d("DDDDDDDDDDDD","on motion changed:"+touchY);
        // Set here so a later measure pass does not throw away this drag.
        needInitial = false;
        float y = touchY;
        if (y < topPadding) {
            y = topPadding;
        }
        if (y > topPadding + height) {
            y = topPadding + height;
        }

        PointF point = mPointList.get(index);
        point.y = y;
        mPointList.set(index, point);
        invalidate();
    }


    /**
     * bankPos is the band index from 0 to 9; dbValue is always a whole number produced by getDb.
     */
    public interface OnBankValueChangeListener {
        void onBankValueChanged(int bankPos, float dbValue);
    }

}
