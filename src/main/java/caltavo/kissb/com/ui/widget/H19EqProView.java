/*
 * Draws a ten-band equalizer: one vertical track per band, with a thumb whose height encodes a
 * gain from +3 dB at the top to -3 dB at the bottom. Measuring derives all geometry from screen
 * density and width, then places the points flat at 0 dB or from the last EqProSetting. Later,
 * setData and reset swap in a new point list. onDraw layers axis labels, tracks, a dashed grid and
 * thumbs, in that order. A touch that lands on a thumb picks it, moves drag its y within the
 * track, and lifting the finger reports the band and its dB to the listener; getData reads all ten
 * values back.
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
import caltavo.kissb.com.models.EqProSetting;

import java.util.ArrayList;
import java.util.List;

public class H19EqProView extends View {
    private List<PointF> mPointList = null;
    private float originalValue;         //0db对应的y坐标
    private float interval;                //x轴之间间隔
    /**
     * height is only the track span, the measured height less 90dp; width holds the full screen
     * width rather than the view's own.
     */
    private float width, height;
    private float padding;              //左侧间距
    private float topPadding;
    private LinearGradient dataLinearGradient;
    private int rectLength;
    private int rectHeight;
    private OnBankValueChangeListener mOnBankValueChangeListener;
    /**
     * isEnabled starts false, so every touch is swallowed until setEnabled(true); needInitial
     * stays true until the first drag.
     */
    private boolean isEnabled = false, needInitial = true;
    private EqProSetting setting;
    private float circleRadius;
    private float thumbRadius;
    private float slideWidth;
    /**
     * The track height is split into six steps of 1 dB each, which is why dbToPoint and getDb
     * offset by 3 from the top line.
     */
    private float totalStep = 6.0f;


    private int product;

    public H19EqProView(Context context) {
        super(context);
    }

    public H19EqProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setProduct(int product) {
        this.product = product;
    }

    private String[] H16_FREQ = {"20", "40", "80", "120", "1.2K", "3.2K", "4.8K", "5K", "7.8K", "14.8K"};
    private String[] H16_PNK_FREQ = {"20", "40", "80", "200", "1.2K", "3.2K", "4.8K", "5K", "7.8K", "16K"};

    /**
     * Builds every size from the display metrics rather than from the view's width, so the layout
     * assumes the view spans the screen. It needs a measured height, which is why onMeasure calls
     * it.
     */
    void initial() {
        height = getMeasuredHeight() - getResources().getDisplayMetrics().density * 50 - getResources().getDisplayMetrics().density * 40;
        width = getResources().getDisplayMetrics().widthPixels;
        slideWidth = getResources().getDisplayMetrics().density * 8;
        topPadding = getResources().getDisplayMetrics().density * 50;
        padding = getResources().getDisplayMetrics().density * 50;
        // Ten points run from padding to screen width minus padding, so there are nine gaps. With
        // density 3 and 1080px: padding 150, interval (1080 - 300) / 9 = 86.67.
        interval = (getResources().getDisplayMetrics().widthPixels - 2 * padding) / 9;
        rectLength = (int) (getResources().getDisplayMetrics().density * 35);
        rectHeight = (int) (getResources().getDisplayMetrics().density * 20);
        thumbRadius = getResources().getDisplayMetrics().density * 15;
        // Middle of the track, the same y that dbToPoint(0) returns.
        originalValue = topPadding + 3f * height / totalStep;
        circleRadius = getResources().getDisplayMetrics().density * 6;
        // Each dash plus its gap adds up to exactly one interval, so both grid patterns repeat
        // once per column. With the numbers above: long dash 86.67 - 24 - 24 = 38.67 plus gap 48,
        // and short dash 19.33 plus gap 67.33, both sum to 86.67.
        longDashWidth = interval - getResources().getDisplayMetrics().density * 8 - slideWidth;
        shortDashWidth = longDashWidth / 2f;
        longDashInterval = slideWidth + getResources().getDisplayMetrics().density * 8;
        shortDashInterval = longDashInterval + longDashWidth / 2;
        mPointList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            mPointList.add(new PointF(i * interval + padding, originalValue));
        }
        if (setting != null) setData(setting);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("DDDD", "on measure");
        // Every measure before the first drag rebuilds all ten points, flat at 0 dB or at the bands
        // last given to setData. onMotionMoved clears needInitial to stop this.
        if (needInitial) initial();
    }

    /**
     * Both branches compute topPadding + (3 - db) * height / 6, so +3 lands on the top line and -3
     * on the bottom. Example with topPadding 150 and height 600: db 1.5 gives 150 + 1.5 * 100 =
     * 300. Values beyond ±3 are not clamped and fall outside the track.
     */
    public float dbToPoint(float db) {
        if (db >= 0) {
            return topPadding + (3 - db) * height / totalStep;
        } else {
            return topPadding + (3 + Math.abs(db)) * height / totalStep;
        }
    }

    /**
     * Clearing setting keeps a later initial() from reapplying the old bands. It reuses interval,
     * padding and originalValue from the last measure, so before any measure all ten points sit at
     * the origin.
     */
    public void reset() {
        setting = null;
        mPointList = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            mPointList.add(new PointF(i * interval + padding, originalValue));
        }
        invalidate();
    }


    /*
     * 根据EQ设置中各频段的db值设置每个点的位置
     */

    public void setData(EqProSetting setting) {
        this.setting = setting;
        List<PointF> list = new ArrayList<>();
        // Needs at least ten bands. Before the first measure padding, interval and height are 0,
        // and initial() places the points again. The x values are truncated to whole pixels.
        list.add(new PointF((int) (padding), dbToPoint(setting.getBands()[0])));
        list.add(new PointF((int) (interval * 1 + padding), dbToPoint(setting.getBands()[1])));
        list.add(new PointF((int) (interval * 2 + padding), dbToPoint(setting.getBands()[2])));
        list.add(new PointF((int) (interval * 3 + padding), dbToPoint(setting.getBands()[3])));
        list.add(new PointF((int) (interval * 4 + padding), dbToPoint(setting.getBands()[4])));
        list.add(new PointF((int) (interval * 5 + padding), dbToPoint(setting.getBands()[5])));
        list.add(new PointF((int) (interval * 6 + padding), dbToPoint(setting.getBands()[6])));
        list.add(new PointF((int) (interval * 7 + padding), dbToPoint(setting.getBands()[7])));
        list.add(new PointF((int) (interval * 8 + padding), dbToPoint(setting.getBands()[8])));
        list.add(new PointF((int) (interval * 9 + padding), dbToPoint(setting.getBands()[9])));
        setPointList(list);
    }

    /**
     * Replaces the list outright; a thumb being dragged keeps its index and from then on moves the
     * point in the new list.
     */
    private void setPointList(List<PointF> pointList) {
        this.mPointList = pointList;
        invalidate();
    }

    /*
     * 设置曲线变化的监听器
     */
    public void setOnBankValueChangeListener(OnBankValueChangeListener listener) {
        mOnBankValueChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mPointList is null until initial() or setData() first builds it.
        if (mPointList == null) {
            return;
        }
        Paint pathPaint = new Paint();
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        pathPaint.setStyle(Paint.Style.FILL);
        pathPaint.setAntiAlias(true);

        // Later layers paint over earlier ones, so the thumbs end up above the grid lines and the
        // tracks.
        renderText(canvas);


        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(18, 18, 18));
        for (int i = 0; i < mPointList.size(); i++) {
            // Each track is slideWidth wide, centred on its point's x, and reaches 4dp past the
            // top and bottom lines, with 4dp corner radii.
            canvas.drawRoundRect(mPointList.get(i).x - slideWidth / 2, topPadding - 4 * getResources().getDisplayMetrics().density, mPointList.get(i).x + slideWidth / 2, topPadding + height + 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, paint);
        }


        drawDashLines(canvas);

        drawThumb(canvas);

    }

    /**
     * Draws seven horizontal grid lines, one per dB step. Each is drawn twice: a black line raised
     * by 1.5dp and a grey one at the exact y, with the same dash pattern so the dashes line up.
     * Lines start slideWidth right of the first track's centre and end at the last track's centre.
     */
    void drawDashLines(Canvas canvas) {
        float offsets = 1.5f * getResources().getDisplayMetrics().density;
        Paint paintOnDash = new Paint();
        paintOnDash.setStyle(Paint.Style.STROKE);

        paintOnDash.setColor(Color.BLACK);
        paintOnDash.setStrokeWidth(offsets);
        paintOnDash.setPathEffect(new DashPathEffect(new float[]{longDashWidth, longDashInterval}, 0));


        Paint paintOnShadow = new Paint();
        paintOnShadow.setStyle(Paint.Style.STROKE);
        paintOnShadow.setColor(Color.rgb(113, 113, 113));
        paintOnShadow.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        paintOnShadow.setPathEffect(new DashPathEffect(new float[]{longDashWidth, longDashInterval}, 0));


        Paint paintShortDash = new Paint();
        paintShortDash.setStyle(Paint.Style.STROKE);

        paintShortDash.setColor(Color.BLACK);
        paintShortDash.setStrokeWidth(offsets);
        paintShortDash.setPathEffect(new DashPathEffect(new float[]{shortDashWidth, shortDashInterval}, 0));

        Paint paintShortShadow = new Paint();
        paintShortShadow.setStyle(Paint.Style.STROKE);
        paintShortShadow.setColor(Color.rgb(73, 73, 73));
        paintShortShadow.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        paintShortShadow.setPathEffect(new DashPathEffect(new float[]{shortDashWidth, shortDashInterval}, 0));

        // The int i is compared with the float 6.0, so i runs from 0 through 6.
        for (int i = 0; i <= totalStep; i++) {
            // Step 0 (+3 dB) and step 3 (0 dB) get long dashes; step 6 goes to the next branch,
            // which draws the same long pattern at topPadding + height.
            if (i == 0 || i == totalStep / 2) {
                //long

                canvas.drawLine(padding + slideWidth, topPadding + i * (height / totalStep) - offsets, padding + interval * 9, topPadding + i * (height / totalStep) - offsets, paintOnDash);
                canvas.drawLine(padding + slideWidth, topPadding + i * (height / totalStep), padding + interval * 9, topPadding + i * (height / totalStep), paintOnShadow);
            } else if (i == totalStep) {
                canvas.drawLine(padding + slideWidth, topPadding + height - offsets, padding + interval * 9, topPadding + height - offsets, paintOnDash);
                canvas.drawLine(padding + slideWidth, topPadding + height, padding + interval * 9, topPadding + height, paintOnShadow);
            } else {
                //short
                canvas.drawLine(padding + slideWidth + longDashWidth / 4, topPadding + i * (height / totalStep) - offsets, padding + interval * 9, topPadding + i * (height / totalStep) - offsets, paintShortDash);
                // Short lines start a quarter of a long dash further right, and with half-length
                // dashes and the same period, each short dash is centred where a long dash would
                // be.
                canvas.drawLine(padding + slideWidth + longDashWidth / 4, topPadding + i * (height / totalStep), padding + interval * 9, topPadding + i * (height / totalStep), paintShortShadow);
            }
        }
    }


    void renderData(Canvas canvas) {
        if (currentSeekPosition == -1) return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        dataLinearGradient = new LinearGradient(0, mPointList.get(currentSeekPosition).y - rectHeight - getResources().getDisplayMetrics().density * 25, 0, mPointList.get(currentSeekPosition).y - getResources().getDisplayMetrics().density * 25, Color.rgb(241, 241, 241), Color.rgb(103, 103, 103), Shader.TileMode.CLAMP);
        paint.setShader(dataLinearGradient);

        RectF rectf = new RectF();
        rectf.left = mPointList.get(currentSeekPosition).x - rectLength / 2;
        rectf.right = mPointList.get(currentSeekPosition).x + rectLength / 2;
        rectf.top = (int) (mPointList.get(currentSeekPosition).y - getResources().getDisplayMetrics().density * 45);
        rectf.bottom = (int) (mPointList.get(currentSeekPosition).y - getResources().getDisplayMetrics().density * 25);
        canvas.drawRoundRect(rectf, getResources().getDisplayMetrics().density * 5, getResources().getDisplayMetrics().density * 5, paint);

        Paint textPaint = new Paint();
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;              //基线到字体上边框的距离
        float bottom = fontMetrics.bottom;    //基线到字体下边框的距离
        int baseLineY = (int) (rectf.top + getResources().getDisplayMetrics().density * 10 - top / 2 - bottom / 2);//基线中间点的y轴计算公式
        canvas.drawText(caculateDb() + "db", mPointList.get(currentSeekPosition).x, baseLineY, textPaint);

    }

    String caculateDb() {
        return String.valueOf(3 - (mPointList.get(currentSeekPosition).y - topPadding) * totalStep / height);
    }

    /**
     * Inverse of dbToPoint. With topPadding 150 and height 600, y 300 gives 3 - 150 * 6 / 600 =
     * 1.5 dB. Dragged points are clamped to the track, so their results stay within -3 to +3.
     */
    float getDb(float pointY) {
        return 3 - (pointY - topPadding) * totalStep / height;
    }

    /**
     * Each thumb is a disc of circleRadius in the default Paint colour, black, with the thumb
     * bitmap centred on it; the bitmap is decoded on every draw.
     */
    private void drawThumb(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_eq_thumb);
        for (int i = 0; i < mPointList.size(); i++) {
            PointF point = mPointList.get(i);
            canvas.drawCircle(point.x, point.y, circleRadius, paint);
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight() / 2, paint);
        }
    }

    /**
     * Index of the thumb being dragged, or -1 when none; isInThumbRect sets it on ACTION_DOWN.
     */
    int currentSeekPosition = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while disabled claims the gesture without moving anything.
        if (!isEnabled) {
            return true;
        }
        //这里设置通知父布局不要截获touch事件
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // isInThumbRect also stores the hit index in currentSeekPosition.
                if (isInThumbRect(x, y)) {
                    //按在滑块上，继续处理后续事件
                } else {
                    currentSeekPosition = -1;
                    // Returning false on ACTION_DOWN declines the gesture, so its later MOVE and
                    // UP events are not delivered here.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only y follows the finger; x stays on the band's column.
                if (currentSeekPosition != -1) onMotionMoved(y, currentSeekPosition);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener gets the band index and the dB of the released point; the selection
                // is cleared afterwards.
                if (mOnBankValueChangeListener != null) {
                    mOnBankValueChangeListener.onBankValueChanged(currentSeekPosition, getDb(mPointList.get(currentSeekPosition).y));
                }
                currentSeekPosition = -1;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Only toggles touch handling; the override does not call super, so View's own enabled state
     * is left unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Tests a square hit box of ±thumbRadius around each point and stops at the first hit, so the
     * lower band wins where boxes overlap. With density 3 the boxes are 90px wide while points are
     * 86.67px apart, so neighbours overlap by 3.33px.
     */
    boolean isInThumbRect(float xPos, float yPos) {
        for (int i = 0; i < 10; i++) {
            RectF rectF = new RectF();
            float originPointX = mPointList.get(i).x;
            float originPointY = mPointList.get(i).y;

            rectF.left = originPointX - thumbRadius;

            rectF.right = originPointX + thumbRadius;

            rectF.top = originPointY - thumbRadius;

            rectF.bottom = originPointY + thumbRadius;

            if (rectF.contains(xPos, yPos)) {
                currentSeekPosition = i;
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前所有点对应的db值
     */
    public float[] getData() {
        // Always returns ten values, taken from each point's current y through getDb.
        float[] values = new float[10];
        for (int i = 0; i < 10; i++) {
            values[i] = getDb(mPointList.get(i).y);
        }
        return values;
    }

    /**
     * 曲线参量变化时候触发的监听器
     */
    public interface OnBankValueChangeListener {
        /**
         * 回调函数，提供两个参数
         */
        void onBankValueChanged(int position, float dbValue);
    }


    /**
     * initial() sets these dash lengths and gaps; they stay 0 until the first measure.
     */
    private float shortDashWidth;
    private float longDashWidth;
    private float shortDashInterval;
    private float longDashInterval;

    /**
     * Draws the region labels under the tracks and the +, 0 and - gain marks to the left of them.
     */
    void renderText(Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
        textPaint.setColor(Color.rgb(150, 150, 150));
        textPaint.setTextAlign(Paint.Align.CENTER);

        String[] xAxis = new String[]{"Low", "Mid", "High"};
        for (int i = 0; i < xAxis.length; i++) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;              //基线到字体上边框的距离
            float bottom = fontMetrics.bottom;    //基线到字体下边框的距离
            int baseLineY = (int) (topPadding + height + getResources().getDisplayMetrics().density * 30 - top / 2 - bottom / 2);//基线中间点的y轴计算公式
            // x is padding + 4.5 * interval * i: i 0 falls on the first band, i 1 midway between
            // bands 4 and 5, and i 2 on the last band.
            canvas.drawText(xAxis[i], padding + interval * 4.5f * i, baseLineY, textPaint);
        }

        String[] yAxis = new String[]{"＋", "0", "－"};
        float[] yOrdinale = new float[]{0, 3, 6};
        for (int i = 0; i < yAxis.length; i++) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;              //基线到字体上边框的距离
            float bottom = fontMetrics.bottom;    //基线到字体下边框的距离
            // Steps 0, 3 and 6 are the top line (+3 dB), the 0 dB line and the bottom line; the
            // marks sit 30dp left of the first track.
            int baseLineY = (int) (topPadding + yOrdinale[i] * (height / totalStep) - top / 2 - bottom / 2);//基线中间点的y轴计算公式
            canvas.drawText(yAxis[i], padding - getResources().getDisplayMetrics().density * 30, baseLineY, textPaint);
        }


    }

    void onMotionMoved(float pointY, int position) {
        Log.d("DDDDDDDDDDDD", "on motion changed:" + pointY);
        // Once a thumb has moved, later measures no longer call initial(), which would otherwise
        // rebuild the points and discard the drag.
        needInitial = false;
        float y = pointY;
        // Clamps the finger's y to the track. For example, with topPadding 150 and height 600, a y
        // of 900 becomes 750, which is -3 dB.
        if (pointY < topPadding) {
            y = topPadding;
        }
        if(pointY > topPadding + height){
            y = topPadding + height;
        }
        PointF point = mPointList.get(position);
        // Mutates the PointF held in the list, so the new y is what getData and the release
        // callback read.
        point.y = y;
        mPointList.set(position, point);
        invalidate();
    }

}
