/*
 * Draws a pulsing target: a faint filled disc of fixed size with two stroked rings, all centred in
 * the view. startAnimation runs two endless ObjectAnimators that move each ring's radius between
 * its maximum and minimum. The animators reach the radii through the public setters, found by
 * property name. Each setter calls invalidate, so onDraw repaints with the new radius.
 * cancelAnimation stops both animators before a restart and when the view leaves its window.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import caltavo.kissb.com.R;

public class SearchView extends View {

    private Paint bigCirclePaint;
    private Paint smallCirclePaint;
    private Paint bgCirclePaint;

    private float bigCircleRadius;
    private float smallCircleRadius;

    private float bigCirclMaxRadius;
    private float bigCircleMinRadius;

    private float smallCircleMaxRadius;
    private float smallCircleMinRadius;
    private ObjectAnimator bigCircleAnimator, smallCircleAnimator;
    /**
     * ObjectAnimator finds this setter by reflection from the property name "bigCircleRadius", so
     * renaming it breaks the animation with no compile error.
     */
    public void setBigCircleRadius(float radius){
        bigCircleRadius = radius;
        invalidate();
    }
    /**
     * Matched to the property name "smallCircleRadius" in the same way.
     */
    public void setSmallCircleRadius(float radius){

        smallCircleRadius = radius;
        invalidate();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialView();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialView();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView();
    }

    public SearchView(Context context) {
        super(context);
        initialView();
    }

    /**
     * Every size here is in dp times display density, so at density 2 the big ring's 130 becomes
     * 260 px. The starting radii equal the maxima, which are the animators' start values, so the
     * rings show full size before animation begins.
     */
    void initialView(){
        bigCirclePaint = new Paint();
        bigCirclePaint.setStyle(Paint.Style.STROKE);
        bigCirclePaint.setStrokeWidth(3* getResources().getDisplayMetrics().density);
        bigCirclePaint.setAntiAlias(true);
        bigCirclePaint.setColor(getResources().getColor(R.color.circleGray));

        smallCirclePaint = new Paint();
        smallCirclePaint.setAntiAlias(true);
        smallCirclePaint.setStyle(Paint.Style.STROKE);
        smallCirclePaint.setStrokeWidth(7* getResources().getDisplayMetrics().density);
        smallCirclePaint.setColor(getResources().getColor(R.color.circleGray));

        bgCirclePaint = new Paint();
        bgCirclePaint.setAntiAlias(true);
        bgCirclePaint.setStyle(Paint.Style.FILL);
        // An alpha of 25 out of 255 gives white at about ten percent opacity.
        bgCirclePaint.setColor(Color.argb(25,255,255,255));


        bigCircleRadius = 130* getResources().getDisplayMetrics().density;
        smallCircleRadius = 75* getResources().getDisplayMetrics().density;

        bigCirclMaxRadius = 130* getResources().getDisplayMetrics().density;
        bigCircleMinRadius = 100* getResources().getDisplayMetrics().density;

        smallCircleMaxRadius = 75* getResources().getDisplayMetrics().density;
        smallCircleMinRadius = 40* getResources().getDisplayMetrics().density;

    }

    public void startAnimation(){
        cancelAnimation();
        // The big ring moves from 130 to 100 dp in 1000 ms and the small ring from 75 to 40 dp in
        // 1400 ms, each then reversing. Full cycles are 2000 and 2800 ms, so the two rings line up
        // again only every 14000 ms.
        bigCircleAnimator = ObjectAnimator.ofFloat(this,"bigCircleRadius",bigCirclMaxRadius,bigCircleMinRadius);
        bigCircleAnimator.setDuration(1000);
        bigCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bigCircleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bigCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bigCircleAnimator.start();

        smallCircleAnimator = ObjectAnimator.ofFloat(this,"smallCircleRadius",smallCircleMaxRadius,smallCircleMinRadius);
        smallCircleAnimator.setDuration(1400);
        smallCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        smallCircleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        smallCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        smallCircleAnimator.start();


    }

    /**
     * Both rings repeat forever and hold this view, so they are cancelled when it leaves its
     * window and before startAnimation starts new ones.
     */
    private void cancelAnimation(){
        // Only the big animator is tested because startAnimation assigns both together, so a
        // non-null big animator means the small one exists too.
        if(bigCircleAnimator != null){
            bigCircleAnimator.cancel();
            smallCircleAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disc's fixed 100 dp radius equals the big ring's minimum. The centre uses integer
        // division, so a width of 301 puts it at x 150.
        canvas.drawCircle(getWidth()/2,getHeight()/2,100* getResources().getDisplayMetrics().density,bgCirclePaint);
        canvas.drawCircle(getWidth()/2,getHeight()/2,bigCircleRadius,bigCirclePaint);
        canvas.drawCircle(getWidth()/2,getHeight()/2,smallCircleRadius,smallCirclePaint);
    }
}
