/*
 * Draws five thin vertical bars whose heights follow a sine pattern, grey when unchecked and
 * orange when checked. Checking animates a phase value from π/2 to 0 through setRadiant. On each
 * redraw, a bar's height comes from its fixed phase offset plus that value. The level attribute
 * lowers the bars' maximum extra height.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import caltavo.kissb.com.R;

public class BarView extends View {
    /**
     * These fields start as dp counts, and initialView converts them to pixels.
     */
    private int interval = 5;
    private int lineMinHeight = 3;
    private int lineWidth;
    private int lineStart;
    private int center;
    private int maxHeight;
    private int level;
    private int paddingBottom = 5;
    private boolean isChecked = false;
    private float radiant = 0.0f;
    /**
     * Fixed phase per bar. At radiant 0 the sine factors are 0, 1, 0.71, 1, 0, so the inner bars
     * stand taller than the outer ones.
     */
    private float[] originalRadiants = {0, (float) (Math.PI / 2), (float) (Math.PI / 4), (float) (Math.PI / 2), 0};

    private int paintColor = 0;

    public BarView(Context context) {
        super(context);
        initialView();
    }

    public BarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.barview);
        level = a.getInt(R.styleable.barview_level,0);
        a.recycle();
        initialView();
    }

    public BarView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.barview);
        level = a.getInt(R.styleable.barview_level,0);
        a.recycle();
        initialView();
    }

    public BarView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.barview);
        level = a.getInt(R.styleable.barview_level,0);
        a.recycle();
        initialView();
    }

    /**
     * ObjectAnimator in setChecked drives this public setter by the property name radiant.
     */
    public void setRadiant(float radiant){
        this.radiant = radiant;
        invalidate();
    }

    /**
     * Scales the dp fields in place, so it must run exactly once per instance, as each constructor
     * does; a second call would scale the values again.
     */
    void initialView(){
        interval = (int) (interval * getResources().getDisplayMetrics().density);
        lineMinHeight = (int) (lineMinHeight * getResources().getDisplayMetrics().density);

        lineWidth = (int) (1 * getResources().getDisplayMetrics().density);

        paddingBottom = (int) (paddingBottom * getResources().getDisplayMetrics().density);

        center = (int) (28 * getResources().getDisplayMetrics().density);

        // Each level takes 3 dp off the 9 dp maximum: level 0 gives 9 dp, and level 3 gives 0,
        // leaving only the minimum height.
        maxHeight = (int) (9 * getResources().getDisplayMetrics().density - level * 3 * getResources().getDisplayMetrics().density);

        // The left edge comes from the screen width, not the view width. Example: 1080 px at
        // density 3 gives 135 - 30 = 105 px.
        lineStart = getResources().getDisplayMetrics().widthPixels / 8 - 2 * interval;

        paintColor = Color.rgb(153,153,153);
    }

    public void setChecked(boolean checked){
        isChecked = checked;
        if(checked) {
            paintColor = Color.rgb(243,134,41);
            // Over 800 ms the sine factors move from 1, 0, 0.71, 0, 1 to the resting pattern.
            // Unchecking only recolours, and radiant keeps its last value.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this,"radiant", (float) (Math.PI / 2), 0);
            animator.setDuration(800);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }else {
            paintColor = Color.rgb(153,153,153);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderLines(canvas);
    }

    void renderLines(Canvas canvas){
        Paint paint = new Paint();
        paint.setColor(paintColor);
        for(int i=0;i<5;i++){
            RectF rectF = new RectF();
            // Here height is half the bar's length, since the bar spans center - height to center
            // + height.
            float height = getLineHeight(originalRadiants[i]+radiant, maxHeight);
            rectF.top = center - height;
            rectF.bottom = center + height;
            rectF.left = lineStart + i * interval;
            rectF.right = rectF.left + lineWidth;

            canvas.drawRoundRect(rectF, (float) 1.0, (float) 1.0, paint);
        }
    }

    /**
     * Adds the absolute sine to the minimum, so heights range from lineMinHeight to lineMinHeight
     * + maxHeight.
     */
    float getLineHeight(float radiant, int maxHeight){
        return (float) (lineMinHeight + Math.abs(maxHeight * Math.sin(radiant)));
    }
}
