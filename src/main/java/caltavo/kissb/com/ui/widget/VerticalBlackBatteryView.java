/*
 * Draws a small upright battery icon at fixed dp positions, not scaled to the view's size. The
 * icon is a stroked body outline, a cap tab above it, and a fill bar whose height follows
 * progress. setProgress stores the level and invalidates. setH12Theme switches all three paints
 * from black to a gray resource colour and redraws.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import caltavo.kissb.com.R;

public class VerticalBlackBatteryView extends View {

    private Paint roundRectPaint;
    private Paint linePaint;
    private Paint batteryPaint;
    /**
     * onDraw reads this as a percentage; setProgress stores it without clamping.
     */
    private int progress = 0;
    /**
     * Corner radii for Path.addRoundRect, given as x,y pairs for top-left, top-right, bottom-right
     * and bottom-left. initialPaint sets indexes 2 to 5 to 1 dp, so only the two right-hand
     * corners of the cap are rounded.
     */
    private float[] rids = new float[] { 0, 0, 0,0, 0,0, 0,0 };

    public VerticalBlackBatteryView(Context context) {
        super(context);
        initialPaint();
    }

    public VerticalBlackBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialPaint();
    }

    public VerticalBlackBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialPaint();
    }

    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

    public int getProgress(){
        return this.progress;
    }

    void initialPaint(){
        roundRectPaint = new Paint();
        roundRectPaint.setStrokeWidth(1*getResources().getDisplayMetrics().density);
        roundRectPaint.setStyle(Paint.Style.STROKE);
        roundRectPaint.setColor(Color.BLACK);
        roundRectPaint.setAntiAlias(true);

        rids[2] = 1*getResources().getDisplayMetrics().density;
        rids[3] = 1*getResources().getDisplayMetrics().density;
        rids[4] = 1*getResources().getDisplayMetrics().density;
        rids[5] = 1*getResources().getDisplayMetrics().density;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);


        batteryPaint = new Paint();
        batteryPaint.setColor(Color.BLACK);
        batteryPaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
    }

    public void setH12Theme(){
        linePaint.setColor(getResources().getColor(R.color.h12_gray,null));
        batteryPaint.setColor(getResources().getColor(R.color.h12_gray,null));
        roundRectPaint.setColor(getResources().getColor(R.color.h12_gray,null));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The body outline spans 1 to 7 dp across and 4 to 13 dp down, with 1 dp corners.
        canvas.drawRoundRect(1*getResources().getDisplayMetrics().density,4*getResources().getDisplayMetrics().density,7*getResources().getDisplayMetrics().density,13*getResources().getDisplayMetrics().density,1* getResources().getDisplayMetrics().density, 1* getResources().getDisplayMetrics().density,roundRectPaint);
        Path path = new Path();
        // The cap tab is 2.5 to 5 dp across and 2 to 3 dp down, sitting just above the body.
        path.addRoundRect(new RectF(2.5f*getResources().getDisplayMetrics().density, 2* getResources().getDisplayMetrics().density, 5* getResources().getDisplayMetrics().density, 3* getResources().getDisplayMetrics().density), rids, Path.Direction.CW);
        canvas.drawPath(path,linePaint);

        // top edge of the fill, rising with the battery level
        float top = 12* getResources().getDisplayMetrics().density - 7*getResources().getDisplayMetrics().density * progress/100.0f;

        // The fill spans 2 to 6 dp across, with its bottom fixed at 12 dp. For progress 50, top is
        // 12 − 3.5 = 8.5 dp, filling half of the 7 dp range from 5 to 12. Progress 0 gives a
        // zero-height bar.
        canvas.drawRoundRect(2* getResources().getDisplayMetrics().density,top,6* getResources().getDisplayMetrics().density,12* getResources().getDisplayMetrics().density,1* getResources().getDisplayMetrics().density, 1* getResources().getDisplayMetrics().density,batteryPaint);
    }
}
