/*
 * Draws an animated search indicator: a dark center disc with a white arc that grows clockwise
 * from the top, ringed by four translucent filled circles that keep moving outward. startAnimation
 * runs progress from 0 to 361 twice, 8 s each time, through setProgress, which invalidates the
 * view. Each onDraw first pushes every ring outward by the progress gained since the previous
 * frame. Any ring past the outer border wraps back by four intervals, and rings beyond the third
 * ring's starting radius fade. The disc and arc are drawn last. The ring radii and lastProgress
 * carry over from frame to frame.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SearchCircleView extends View implements Animator.AnimatorListener {

    private Paint centerArcPaint;
    private Paint strokePaint;
    private Paint secondPaint;
    private Paint thirdPaint;
    private Paint fourthPaint;

    /**
     * Degrees of arc drawn on the center disc, and what drives the rings outward; the animator
     * sets it from 0 to 361.
     */
    private float progress = 0.0f;
    private ObjectAnimator animator1;
    private ObjectAnimator progressAnimator;

    private float space;

    /**
     * The "progress" animator binds to this setter by name. lastProgress keeps the value last
     * drawn, so onDraw moves the rings by the change since then, not the total.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    public SearchCircleView(Context context) {
        super(context);
        initialView();
    }

    public SearchCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView();
    }

    public SearchCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialView();
    }

    public SearchCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialView();
    }

    private Paint circlePaint;
    private float centerCircleRadius;

    private float secondRadius;
    private float firstRadius;
    private float thirdRadius;
    private float fourthRadius;
    private float lastProgress = 0.0f;

    /**
     * Field initializers run right after the super constructor returns and before the constructor
     * body, so interval is already set when initialView builds the radii from it.
     */
    private float interval = 60.0f * getResources().getDisplayMetrics().density;
    /**
     * Rings larger than this start to fade, and rings that pass bigestBorder are moved back
     * inward.
     */
    private float disappearBorder;
    private float bigestBorder;
    /**
     * Alpha for rings inside disappearBorder, and the value the fade starts from beyond it.
     */
    private static final int transparent = 160;


    private Paint firstPaint;


    void initialView() {
        space = 10.0f * getResources().getDisplayMetrics().density;
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.argb(200, 43, 44, 47));

        centerArcPaint = new Paint();
        centerArcPaint.setStyle(Paint.Style.STROKE);
        centerArcPaint.setColor(Color.WHITE);
        centerArcPaint.setAntiAlias(true);
        centerArcPaint.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);

        strokePaint = new Paint();
        strokePaint.setColor(Color.argb(20, 255, 255, 255));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);

        centerCircleRadius = 41.0f * getResources().getDisplayMetrics().density;


        // Rings start one interval apart outside the center disc. At density 1 the radii are 101,
        // 161, 221 and 281 px, so disappearBorder is 221 and bigestBorder is 281.
        firstRadius = centerCircleRadius + interval;
        secondRadius = centerCircleRadius + 2.0f * interval;
        thirdRadius = centerCircleRadius + 3.0f * interval;
        fourthRadius = centerCircleRadius + 4.0f * interval;
        disappearBorder = thirdRadius;
        bigestBorder = fourthRadius;


        firstPaint = new Paint();
        firstPaint.setStyle(Paint.Style.FILL);
        firstPaint.setAntiAlias(true);
        firstPaint.setColor(Color.rgb(32,33,36));
        // These per-ring alphas hold only until the first draw, because drawCircle sets every
        // ring's alpha from its radius.
        firstPaint.setAlpha(200);


        secondPaint = new Paint();
        secondPaint.setStyle(Paint.Style.FILL);
        secondPaint.setAntiAlias(true);
        secondPaint.setColor(Color.rgb(32, 33, 36));
        secondPaint.setAlpha(175);

        thirdPaint = new Paint();
        thirdPaint.setStyle(Paint.Style.FILL);
        thirdPaint.setAntiAlias(true);
        thirdPaint.setColor(Color.rgb(32,33,36));
        thirdPaint.setAlpha(150);

        fourthPaint = new Paint();
        fourthPaint.setStyle(Paint.Style.FILL);
        fourthPaint.setAntiAlias(true);
        fourthPaint.setColor(Color.rgb(32,33,36));
        fourthPaint.setAlpha(125);

    }


    public void startAnimation() {
        // Any running animation is cancelled first, so two animators never drive progress at the
        // same time.
        if(this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }
        // With a repeat count of 1, the run from 0 to 361 plays twice, 16 s in total; a sweep of
        // 361 degrees covers the whole circle.
        progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0.0f, 361.0f);
        progressAnimator.setDuration(8000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.setRepeatCount(1);
         progressAnimator.addListener(this);
        progressAnimator.start();
    }

    /**
     * Cancelling leaves progress and the ring radii at their last values; nothing resets them.
     */
    public void stopAnimation() {
        if(this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

            // Radii are changed here, during drawing, by the progress made since the last draw.
            caculateRadius();
            lastProgress = progress;

            drawCircle(canvas, firstRadius, firstPaint);
            drawCircle(canvas, secondRadius, secondPaint);
            drawCircle(canvas, thirdRadius, thirdPaint);
            drawCircle(canvas, fourthRadius, fourthPaint);

            // The disc and arc are drawn after the rings so they stay on top; the arc starts at
            // -90 degrees, the top, and sweeps progress degrees.
            canvas.drawCircle(getWidth()/2, getHeight()/2, centerCircleRadius, circlePaint);
                canvas.drawArc(getWidth() / 2 - centerCircleRadius, getHeight() / 2 - centerCircleRadius, getWidth() / 2 + centerCircleRadius, getHeight() / 2 + centerCircleRadius,
                        -90, progress, false, centerArcPaint);
    }

    void caculateRadius() {
        firstRadius = increaseRadius(firstRadius);
        secondRadius = increaseRadius(secondRadius);
        thirdRadius = increaseRadius(thirdRadius);
        fourthRadius = increaseRadius(fourthRadius);
    }

    float increaseRadius(float initialRadius) {
        // On a repeat, progress drops back near 0 and the change is negative; returning the radius
        // unchanged keeps the rings from jumping inward, and lastProgress then resets to the new
        // low value.
        if (progress - lastProgress < 0) return initialRadius;
        // A full 360-degree run moves each ring 8 intervals, so every ring wraps twice per run. At
        // density 1, a 4.5-degree step adds 8 * 60 * 4.5 / 360 = 6 px; a ring at 281 becomes 287,
        // which is above 281, so it moves to 47.
        initialRadius += 8.0f * interval * (progress - lastProgress) / 360.0f;
        if (initialRadius > bigestBorder) {
            // Moving a ring back by the four-interval span keeps the rings evenly spaced as they
            // cycle.
            initialRadius -= 4.0f * interval;
        }
        return initialRadius;
    }

    void drawCircle(Canvas canvas, float radius, Paint paint) {
        // Beyond disappearBorder, alpha falls linearly from 160 to 0 over one interval and reaches
        // 0 at bigestBorder. At density 1 a ring at 251 px gets 160 - 30 * 160 / 60 = 80.
        if (radius > disappearBorder) {
            paint.setAlpha((int)(transparent - (radius - disappearBorder) * transparent / interval));
        } else {
            paint.setAlpha(transparent);
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }

    /**
     * startAnimation registers the view as its own listener, but no callback does anything, so
     * when both runs end the rings and arc stay as they were last drawn.
     */
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
