/*
 * Paints a translucent black overlay on all but one column of a seven-column strip. One rectangle
 * covers the first three columns, and another runs from the fifth column to the screen's right
 * edge. Every constructor calls initial(), which sizes the view to one seventh of the screen width
 * by 247dp.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HistoryMaskView extends View {
    private float width,totalHeight;
    private Paint paint;
    public HistoryMaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initial();
    }

    public HistoryMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial();
    }

    public HistoryMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    public HistoryMaskView(Context context) {
        super(context);
        initial();
    }

    void initial() {
        // widthPixels / 7 is integer division, so a 1080px screen gives 154, and the column left
        // uncovered spans 462 to 616.
        width = getResources().getDisplayMetrics().widthPixels / 7;
        totalHeight = getResources().getDisplayMetrics().density * 247;
        setLayoutParams(new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels / 7
                , (int) totalHeight));
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Alpha 144 of 255 lets about 44% of what lies below show through.
        paint.setColor(Color.argb(144, 0, 0, 0));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderBar(canvas);
    }

    void renderBar(Canvas canvas) {
        RectF leftRect = new RectF();
        leftRect.left = 0;
        leftRect.right = width * 3;
        leftRect.top = 0;
        leftRect.bottom = totalHeight;
        canvas.drawRect(leftRect, paint);

        RectF rightRect = new RectF();
        rightRect.left = width * 4;
        rightRect.right = getResources().getDisplayMetrics().widthPixels;
        rightRect.top = 0;
        rightRect.bottom = totalHeight;
        canvas.drawRect(rightRect, paint);

    }
}
