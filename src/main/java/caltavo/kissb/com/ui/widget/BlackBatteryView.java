/*
 * Draws a smaller battery icon on a fixed dp layout: a stroked outline, a right-hand terminal, and
 * a fill whose width follows progress as a percentage. All parts share one colour, black by
 * default or the H12 grey after setH12Them(true). Unlike BatteryView, the colour never depends on
 * charge level.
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

public class BlackBatteryView extends View {

    private Paint roundRectPaint;
    private Paint batteryPaint;

    private Paint linePaint;

    private int progress = 0;

    private boolean isH12Theme = false;

    /**
     * initialPaint sets only the second and third x/y pairs to 1 dp, so only the terminal's
     * top-right and bottom-right corners are rounded.
     */
    private float[] rids = {0,0,0,0,0,0,0,0};

    public BlackBatteryView(Context context) {
        super(context);
        initialPaint();
    }

    public BlackBatteryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialPaint();
    }

    public BlackBatteryView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initialPaint();
    }

    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

    /**
     * Recolours all three paints together and redraws. The two-argument getColor needs API level
     * 23 or later.
     */
    public void setH12Them(boolean h12Theme){
        isH12Theme = h12Theme;
        if(isH12Theme){
            roundRectPaint.setColor(getResources().getColor(R.color.h12_gray, null));
            batteryPaint.setColor(getResources().getColor(R.color.h12_gray, null));
            linePaint.setColor(getResources().getColor(R.color.h12_gray, null));
        }else {
            roundRectPaint.setColor(Color.BLACK);
            batteryPaint.setColor(Color.BLACK);
            linePaint.setColor(Color.BLACK);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Paints start black, and setH12Them later changes their colours without recreating them.
     */
    void initialPaint(){
        roundRectPaint = new Paint();
        roundRectPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        roundRectPaint.setStyle(Paint.Style.STROKE);
        roundRectPaint.setColor(Color.BLACK);
        roundRectPaint.setAntiAlias(true);

        rids[2] = 1 * getResources().getDisplayMetrics().density;
        rids[3] = 1 * getResources().getDisplayMetrics().density;
        rids[4] = 1 * getResources().getDisplayMetrics().density;
        rids[5] = 1 * getResources().getDisplayMetrics().density;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);

        batteryPaint = new Paint();
        batteryPaint.setColor(Color.BLACK);
        batteryPaint.setAntiAlias(true);

        linePaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The outline spans 2 to 22 dp across and 7 to 18 dp down.
        canvas.drawRoundRect(2 * getResources().getDisplayMetrics().density, 7 * getResources().getDisplayMetrics().density,22 * getResources().getDisplayMetrics().density,18 * getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics().density * 1, getResources().getDisplayMetrics().density * 1, roundRectPaint);

        Path path = new Path();
        // The terminal is 1 dp wide and 10 to 15 dp down, just right of the outline and centred on
        // its height.
        path.addRoundRect(new RectF(23 * getResources().getDisplayMetrics().density,10f * getResources().getDisplayMetrics().density,24 * getResources().getDisplayMetrics().density,15f * getResources().getDisplayMetrics().density),
                rids, Path.Direction.CW);

        canvas.drawPath(path, linePaint);

        // Up to 16 dp of extra width. Example: progress 25 gives 4 dp, so the fill runs from 3 to
        // 9 dp. At 100 it reaches 21 dp, 1 dp inside the outline; at 0 a 2 dp sliver remains.
        float extraWidth = (float) 16 * progress / 100;

        float extra = getResources().getDisplayMetrics().density * extraWidth;

        // The fill sits 1 dp inside the outline on the left, top and bottom, spanning 8 to 17 dp
        // down.
        canvas.drawRoundRect(3 * getResources().getDisplayMetrics().density, 8 * getResources().getDisplayMetrics().density,5 * getResources().getDisplayMetrics().density + extra,17f * getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics().density * 1, getResources().getDisplayMetrics().density * 1, batteryPaint);
    }
}
