/*
 * Draws an editable five-band equalizer curve and reports band changes while a thumb is dragged.
 * Band values in dB map to y pixels on a 48-unit scale spanning the chart height, with +12 at the
 * top and -36 at the bottom, and the five points sit at fixed, evenly spaced x positions. Every
 * change to mPointList, whether from reset, setData or a drag, is followed by measurePath,
 * caculateHighest and invalidate, so the cached paths and the overlay's top match the points
 * before onDraw runs. A touch down inside a thumb selects that band, move events drag it and
 * report to the listener, and up or cancel clears the selection and hides the value badge.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import caltavo.kissb.com.models.EqSetting;

import java.util.ArrayList;
import java.util.List;

public class EqView extends View{
    /**
     * Chart height in pixels, 300dp; it spans 48 dB units, so one dB is height/48 pixels.
     */
    private float height;//区域总高度
    private float width;//区域宽度
    private float padding;
    private float interval;//间隔宽度
    private float topPadding;//上边距
    /**
     * Y pixel of 0 dB: topPadding plus 12 of the 48 units; used for the initial and reset points.
     */
    private int originalValue;//初始高度
    /**
     * Five points are expected, since measurePath, caculateHighest, isInThumbRect and onDraw index
     * 0 to 4 directly.
     */
    private List<Point> mPointList;
    private Path mPath;//绘制路径
    private float lineSmoothness = 0.2f;//连线平滑度
    private float thumbRadius;
    /**
     * Width of the value badge drawn in renderData, 35dp.
     */
    private int rectLength;//矩形长度
    private LinearGradient dataLinearGradient;
    /**
     * Not a point's y but the smallest point y minus topPadding; onDraw uses it as the top of the
     * white gradient overlay.
     */
    private int highestPointY;//最高点seekbar
    /**
     * Closed copy of the curve extended down to the chart bottom, filled under the curve in
     * onDraw.
     */
    private Path fillPaht;
    public EqView(Context context) {
        this(context, null);
    }
    /**
     * Index of the band being dragged, or -1 when none; set by isInThumbRect on touch down and
     * cleared on up or cancel.
     */
    int currentSeekPosition = -1;
    public EqView(Context context, AttributeSet attrs) {
        super(context, attrs);
        height = 300*getResources().getDisplayMetrics().density;
        topPadding =70*getResources().getDisplayMetrics().density;
        // Sizes come from display metrics rather than view measurement, so width is the full
        // screen width. Example at density 2 on a 1080-pixel screen: padding 60, interval
        // (1080-120)/4 = 240, so bands sit at x 60, 300, 540, 780, 1020.
        width = getResources().getDisplayMetrics().widthPixels;
        padding = 30*getResources().getDisplayMetrics().density;
        interval = (getResources().getDisplayMetrics().widthPixels -2*padding)/4;
        rectLength = (int)(35*getResources().getDisplayMetrics().density);
        thumbRadius = 15* getResources().getDisplayMetrics().density;
        originalValue = (int) (topPadding+12*height/48f);

        // The initial curve is flat at 0 dB; the paths must be built here because onDraw draws
        // them without a null check.
        mPointList = new ArrayList<>();
        mPointList.add(new Point((int) padding, originalValue));
        mPointList.add(new Point((int) (padding + interval), originalValue));
        mPointList.add(new Point((int) (padding + interval * 2), originalValue));
        mPointList.add(new Point((int) (padding + interval * 3), originalValue));
        mPointList.add(new Point((int) (padding + interval * 4), originalValue));
        caculateHighest();
        measurePath();
    }
    /**
     * Both branches give 12 - db, so -6 dB gives 18 units, and at density 2 (topPadding 140,
     * height 600) y = 140 + 18*600/48 = 365. Values above +12 land above topPadding and are not
     * clamped.
     */
    public int dbToPoint(int db){
        int value=0;
        if(db>0){
             value=12-db;
        }else{
            value=12+Math.abs(db);
        }
        return (int)(topPadding+value*height/48);
    }

    /**
     * Replaces the list with a fresh flat 0 dB curve, rebuilds derived state and redraws; the
     * listener is not called.
     */
    public void reset() {
        mPointList= new ArrayList<>();
        mPointList.add(new Point((int) padding, originalValue));
        mPointList.add(new Point((int) (padding + interval), originalValue));
        mPointList.add(new Point((int) (padding + interval * 2), originalValue));
        mPointList.add(new Point((int) (padding + interval * 3), originalValue));
        mPointList.add(new Point((int) (padding + interval * 4), originalValue));
        caculateHighest();
        measurePath();
        invalidate();
    }

    /**
     * Scans the five points for the smallest y, which is the highest on screen.
     */
    void caculateHighest(){
        highestPointY=mPointList.get(0).y;
        for(int i=1;i<5;i++){
            if(mPointList.get(i).y<highestPointY){
                highestPointY=mPointList.get(i).y;
            }
        }
        // Example at density 2 with all bands at 0 dB: smallest y 290 minus topPadding 140 gives
        // 150.
        highestPointY-=topPadding;
    }


    /**
     * Reads bands 0 to 4 from getBands, so the array must hold at least five values; x positions
     * repeat the constructor's layout.
     */
    public void setData(EqSetting eqSetting) {
        List<Point> pointList=new ArrayList<>();
        for(int i=0;i<5;i++){
            pointList.add(new Point((int) (padding + interval * i), dbToPoint(eqSetting.getBands()[i])));
        }
        setPointList(pointList);

    }
    private void setPointList(List<Point> pointList) {
        this.mPointList = pointList;
        measurePath();
        caculateHighest();
        invalidate();
    }
    private OnBankValueChangeListener mOnBankValueChangeListener;

    public void setOnBankValueChangeListener(OnBankValueChangeListener mOnBankValueChangeListener) {
        this.mOnBankValueChangeListener = mOnBankValueChangeListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mPointList==null){
            return;
        }
        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeWidth( 3  * getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // Layers are painted in order: the orange fill under the curve, a white vertical gradient
        // over it, then the curve, labels, guides, dots and the drag badge, so later layers cover
        // earlier ones.
        fillPaint.setShader(new LinearGradient(padding, 0, getWidth() - padding, 0,
                Color.argb(0x4a, 0xff, 0x9c, 0x00),
                Color.argb(0xa0, 0xee, 0x33, 0x00), Shader.TileMode.CLAMP));
        canvas.drawPath(fillPaht,fillPaint);

        Paint linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
        linePaint.setShader(new LinearGradient(0, 0, 0, height+topPadding/2,
                Color.argb(0x20, 0xff, 0xff, 0xff),
                Color.argb(0xff,0xff,0xff,0xff), Shader.TileMode.CLAMP));
        // The overlay runs across the screen width from highestPointY down to height plus twice
        // topPadding, becoming more opaque toward the bottom.
        canvas.drawRect(new RectF(0,highestPointY,width,height+topPadding*2),linePaint);

        Paint curvePaint = new Paint();
        curvePaint.setColor(Color.rgb(249,  118,  0));
        curvePaint.setStrokeWidth( 3 * getResources().getDisplayMetrics().density);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);
        curvePaint.setShader(new LinearGradient(padding, 0, getWidth() - padding, 0,
                Color.rgb(0xff, 0x9c, 0x00),
                Color.rgb(0xee, 0x33, 0x00), Shader.TileMode.CLAMP));
        canvas.drawPath(mPath, curvePaint);
        renderText(canvas);

        Paint guideLinePaint = new Paint();
        guideLinePaint.setAntiAlias(true);
        guideLinePaint.setStrokeWidth(1*getResources().getDisplayMetrics().density);
        guideLinePaint.setColor(Color.argb(149,237,237,237));
        // One vertical guide per band, from the +12 dB top to the -36 dB bottom.
        canvas.drawLine(mPointList.get(0).x, topPadding , mPointList.get(0).x,topPadding+height, guideLinePaint);
        canvas.drawLine(mPointList.get(1).x, topPadding, mPointList.get(1).x,topPadding+height, guideLinePaint);
        canvas.drawLine(mPointList.get(2).x, topPadding , mPointList.get(2).x,topPadding+height, guideLinePaint);
        canvas.drawLine(mPointList.get(3).x, topPadding , mPointList.get(3).x,topPadding+height, guideLinePaint);
        canvas.drawLine(mPointList.get(4).x, topPadding , mPointList.get(4).x,topPadding+height, guideLinePaint);
        drawPoint(canvas);
        renderData(canvas);
    }

    /**
     * Draws only while a band is selected: a gradient rounded badge from 45dp to 25dp above the
     * point, with the point's dB value centered in it.
     */
    void renderData(Canvas canvas) {
        Paint rectPaint;
        if(currentSeekPosition!=-1){
            rectPaint = new Paint();
            rectPaint.setAntiAlias(true);
            rectPaint.setColor(Color.WHITE);
            rectPaint.setStyle(Paint.Style.FILL);
            dataLinearGradient= new LinearGradient( mPointList.get(currentSeekPosition).x-rectLength/2,0,  mPointList.get(currentSeekPosition).x+rectLength/2,0,
                    Color.argb(0xff, 0xff, 0x9c, 0x00),
                    Color.argb(0xff, 0xee, 0x32, 0x00), Shader.TileMode.CLAMP);
            rectPaint.setShader(dataLinearGradient);
            RectF rect=new RectF( mPointList.get(currentSeekPosition).x-rectLength/2, (int) ( mPointList.get(currentSeekPosition).y-45*getResources().getDisplayMetrics().density), mPointList.get(currentSeekPosition).x+rectLength/2,(int) ( mPointList.get(currentSeekPosition).y-25*getResources().getDisplayMetrics().density));
            canvas.drawRoundRect(rect, 5*getResources().getDisplayMetrics().density, 5*getResources().getDisplayMetrics().density, rectPaint);

            Paint textPaint = new Paint();
            textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // rect.top plus 10dp is the badge's vertical center, since the badge is 20dp tall;
            // subtracting the mean of the font's top and bottom centers the text there.
            int textTop = (int)(rect.top+10*getResources().getDisplayMetrics().density-top/2-bottom/2);//基线中间点的y轴计算公式
            canvas.drawText(caculateDb()+"db",  mPointList.get(currentSeekPosition).x, textTop, textPaint);
        }
    }
    /**
     * Inverse of dbToPoint for the selected point, truncated toward zero by the int cast: y 365
     * with topPadding 140 and height 600 gives 225*48/600 = 18, so 12 - 18 = -6.
     */
    int caculateDb(){
       return (int) (12-(mPointList.get(currentSeekPosition).y-topPadding) * 48f / height);
    }
    /**
     * Same conversion for any y; onMotionMoved passes the clamped touch y, so the result stays
     * between -36 and 12.
     */
    int getDb(float y){
        return (int) (12-(y-topPadding) * 48f / height);
    }
    /**
     * Each point gets a 6dp filled disc, orange for bands 0 and 1 and red for the rest, ringed by
     * a 2dp white stroke of the same radius.
     */
    private void drawPoint(Canvas canvas) {
        Paint dotPaint = new Paint();
        dotPaint.setColor(Color.rgb(0xee, 0x32, 0x00));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.rgb( 0xff, 0x9c, 0x00));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2  * getResources().getDisplayMetrics().density);
        circlePaint.setAntiAlias(true);

        for (int i = 0; i < mPointList.size(); i++) {
            Point point = mPointList.get(i);
            canvas.drawCircle(point.x, point.y, 6  * getResources().getDisplayMetrics().density,
                    i>=2 ? dotPaint : fillPaint);
            canvas.drawCircle(point.x, point.y, 6  * getResources().getDisplayMetrics().density, circlePaint);
        }
    }

    //计算贝塞尔曲线路径
    private void measurePath() {
        // Both paths are rebuilt from scratch on every call and trace the same cubic segments, so
        // the fill matches the stroked curve.
        mPath = new Path();
        fillPaht = new Path();
        mPath.moveTo(mPointList.get(0).x, mPointList.get(0).y);
        fillPaht.moveTo(mPointList.get(0).x, mPointList.get(0).y);
        Point startPoint = mPointList.get(0);
        Point prevPoint = startPoint;
        int pointCount = 5;
        int nodeCount = -1;

        Point endPoint = startPoint;
        Point nextPoint = startPoint;


        float x;
        float y;
        float x2;
        float y2;
        float ctrx1;
        float ctry1;
        float ctrx2;
        float ctry2;
        // Each pass adds one segment from startPoint to endPoint, then shifts prevPoint,
        // startPoint and endPoint one point along.
        for (int i = 1; i < pointCount; i++) {
            if (nodeCount != i) {
                endPoint = mPointList.get(i);
            }
            nodeCount = i;
            // nextPoint is the point after endPoint; on the last segment there is none, so
            // nodeCount stays 4 and nextPoint becomes the last point itself.
            if (i + 1 < pointCount) {
                nodeCount = i + 1;
                nextPoint = mPointList.get(nodeCount);
            } else {
                nextPoint = mPointList.get(nodeCount);
            }

            //控制点的坐标
            x = startPoint.x + (endPoint.x - prevPoint.x) * lineSmoothness;
            // Control points follow the direction between neighbouring points scaled by
            // lineSmoothness; on the first segment prevPoint equals startPoint, so at density 2 on
            // a flat curve from x 60 to 300 the first control point sits at x 108.
            y = startPoint.y + (endPoint.y - prevPoint.y) * lineSmoothness;
            x2 = endPoint.x - (nextPoint.x - startPoint.x) * lineSmoothness;
            y2 = endPoint.y - (nextPoint.y - startPoint.y) * lineSmoothness;
            mPath.cubicTo(x, y, x2, y2, endPoint.x, endPoint.y);

            ctrx1 = startPoint.x + (endPoint.x - prevPoint.x) * lineSmoothness;
            ctry1 = startPoint.y + (endPoint.y - prevPoint.y) * lineSmoothness;
            ctrx2 = endPoint.x - (nextPoint.x - startPoint.x) * lineSmoothness;
            ctry2 = endPoint.y - (nextPoint.y - startPoint.y) * lineSmoothness;
            fillPaht.cubicTo(ctrx1, ctry1, ctrx2, ctry2, endPoint.x, endPoint.y);
            prevPoint = startPoint;
            startPoint = endPoint;
            endPoint = nextPoint;

        }
        // Drops from the last point to the chart bottom, runs back to the first band's x and
        // closes, enclosing the area under the curve.
        fillPaht.lineTo(mPointList.get(4).x, height+topPadding);
        fillPaht.lineTo(mPointList.get(0).x, height+topPadding);
        fillPaht.close();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Moves change a band only after a down landed on a thumb.
                if (currentSeekPosition != -1) {
                  onMotionMoved(y,currentSeekPosition);
                }
                return true;

            case MotionEvent.ACTION_DOWN:
                // A hit keeps the index isInThumbRect stored and falls through to return true, so
                // this gesture's moves and up keep arriving here.
                if (isInThumbRect(x, y)) {
                    break;
                }
                // Returning false on a miss declines the gesture, so its later events do not reach
                // this view.
                currentSeekPosition = -1;
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the index and redrawing hides the value badge.
                currentSeekPosition = -1;
                invalidate();
                break;
        }
        return true;
    }
    /**
     * Tests a 2*thumbRadius (30dp) square around each point in index order; the first hit wins and
     * its index is stored in currentSeekPosition as a side effect.
     */
    boolean isInThumbRect(float eventX, float eventY) {
        boolean touched = false;
        for (int i = 0; i <5; i++) {
            RectF touchBounds = new RectF();
            final float x = mPointList.get(i).x;
            final float y = mPointList.get(i).y;
            touchBounds.left = x - thumbRadius;
            touchBounds.right = x + thumbRadius;
            touchBounds.top = y - thumbRadius;
            touchBounds.bottom = y + thumbRadius;
            if (touchBounds.contains(eventX, eventY)) {
                currentSeekPosition = i;
                touched = true;
                break;
            }
       }
              return touched ;
    }
    /**
     * Labels sit under each band; the baseline formula centers them on height plus 100dp, 30dp
     * below the chart bottom at height plus topPadding.
     */
    void renderText(Canvas canvas){
        Paint textPaint = new Paint();
        textPaint.setTextSize(17 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.rgb( 0x33,  0x33,  0x33));
        textPaint.setTextAlign(Paint.Align.CENTER);
        String frequencies[]=new String[]{"30", "80", "120","2K","6K"};
        for(int i=0;i<5;i++){
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            int baseLineY = (int)(height+100*getResources().getDisplayMetrics().density-top/2-bottom/2);//基线中间点的y轴计算公式
            canvas.drawText(frequencies[i], padding+interval*i, baseLineY, textPaint);
        }


    }
    // 滑块当前位置，低于最小，高于最大恢复至最小最大处.
    void onMotionMoved(float eventY,int currentSeekPosition) {
        // Clamping keeps y within the chart: topPadding is +12 dB and height plus topPadding is
        // -36 dB.
        if(eventY<topPadding){
            eventY=topPadding;
        }
        if(eventY>(height+topPadding)){
            eventY=height+topPadding;
        }
        // The stored Point is changed in place; the listener gets the dB of the clamped y before
        // the paths are rebuilt.
        Point point=mPointList.get(currentSeekPosition);
        point.y = (int) eventY;
        mPointList.set(currentSeekPosition,point);
        if (mOnBankValueChangeListener != null) {
            mOnBankValueChangeListener.onBankValueChanged(currentSeekPosition, (getDb(eventY)));
        }
        measurePath();
        caculateHighest();
        invalidate();

    }

    /**
     * Receives the dragged band's index, 0 to 4, and its dB value, a whole number passed as a
     * float.
     */
    public interface OnBankValueChangeListener {
        void onBankValueChanged(int bankIndex, float value);
    }
}
