/*
 * Draws a horizontal battery icon on a fixed dp layout: a stroked outline, a small terminal on its
 * right, and a fill whose width grows with progress read as a percentage. The colour of all three
 * parts is picked on every draw: red at 20 or below, green above.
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

public class BatteryView extends View {

    private Paint roundRectPaint;
    private Paint batteryPaint;

    private Paint linePaint;

    private int red;
    private int green;

    private int progress = 0;

    /**
     * Corner radii for the terminal path, as x/y pairs clockwise from top-left. initialPaint sets
     * only the second and third pairs, so only the right-hand corners are rounded.
     */
    private float[] rids = {0,0,0,0,0,0,0,0};

    public BatteryView(Context context) {
        super(context);
        initialPaint();
    }

    public BatteryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialPaint();
    }

    public BatteryView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initialPaint();
    }

    /**
     * Progress is read as a percentage; this setter does no range check.
     */
    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

    void initialPaint(){
        red = Color.rgb(255, 59, 48);
        green = Color.rgb(76, 217, 100);

        roundRectPaint = new Paint();
        roundRectPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        roundRectPaint.setStyle(Paint.Style.STROKE);
        roundRectPaint.setColor(green);
        roundRectPaint.setAntiAlias(true);

        rids[2] = 1 * getResources().getDisplayMetrics().density;
        rids[3] = 1 * getResources().getDisplayMetrics().density;
        rids[4] = 1 * getResources().getDisplayMetrics().density;
        rids[5] = 1 * getResources().getDisplayMetrics().density;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(green);
        linePaint.setAntiAlias(true);

        batteryPaint = new Paint();
        batteryPaint.setColor(green);
        batteryPaint.setAntiAlias(true);

        linePaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Colours are set on every draw, so when progress crosses 20 the new colour shows on the
        // next invalidate.
        if(progress <= 20){
            roundRectPaint.setColor(red);
            linePaint.setColor(red);
            batteryPaint.setColor(red);
        }else {
            roundRectPaint.setColor(green);
            linePaint.setColor(green);
            batteryPaint.setColor(green);
        }

        // The outline spans 2 to 29 dp across and 3 to 16 dp down, with 1 dp corners.
        canvas.drawRoundRect(2 * getResources().getDisplayMetrics().density, 3 * getResources().getDisplayMetrics().density,29 * getResources().getDisplayMetrics().density,16 * getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics().density * 1, getResources().getDisplayMetrics().density * 1, roundRectPaint);

        Path path = new Path();
        // The terminal is 2 dp wide and 6.5 to 12.5 dp down, centred on the outline's height of 3
        // to 16 dp.
        path.addRoundRect(new RectF(31 * getResources().getDisplayMetrics().density,6.5f * getResources().getDisplayMetrics().density,33 * getResources().getDisplayMetrics().density,12.5f * getResources().getDisplayMetrics().density),
                rids, Path.Direction.CW);

        canvas.drawPath(path, linePaint);

        // Extra fill width in dp beyond the 3 dp base, up to 24 dp at 100; the float cast keeps
        // fractions (progress 33 gives 7.92). Example: progress 50 gives 12, so the fill ends at 5
        // + 12 = 17 dp. At 100 it ends at 29 dp, the outline's right edge.
        float extraWidth = (float) 24 * progress / 100;

        float extra = getResources().getDisplayMetrics().density * extraWidth;

        canvas.drawRoundRect(2 * getResources().getDisplayMetrics().density, 3 * getResources().getDisplayMetrics().density,5 * getResources().getDisplayMetrics().density + extra,16.5f * getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics().density * 1, getResources().getDisplayMetrics().density * 1, batteryPaint);
    }
}
