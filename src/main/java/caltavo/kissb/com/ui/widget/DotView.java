/*
 * Draws one filled dot whose colour switches between two fixed colours when setChecked is called.
 * initialView sets the dot's position and size once, from the display metrics.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotView extends View {
    private boolean isChecked = false;
    private int paintColor = 0;
    private float centerX;
    private float centerY;
    private float radius;

    public DotView(Context context) {
        super(context);
        initialView();
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView();
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialView();
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialView();
    }

    void initialView() {
        // The x position comes from the screen width, not the view width, using integer division.
        // For example, a 1080px-wide screen gives 135px.
        centerX = getResources().getDisplayMetrics().widthPixels / 8;
        // Centre height (28dp) and radius (4dp) are truncated to whole pixels. At density 2.625,
        // the radius of 10.5 becomes 10.
        centerY = (int) (28 * getResources().getDisplayMetrics().density);
        paintColor = Color.rgb(153, 153, 153);
        radius = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        if (isChecked) {
            paintColor = Color.rgb(243, 134, 41);
        } else {
            paintColor = Color.rgb(153, 153, 153);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A new Paint is made on each draw and takes the current paintColor, which setChecked
        // sets.
        Paint paint = new Paint();
        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
