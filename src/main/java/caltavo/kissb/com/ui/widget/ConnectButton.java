/*
 * Draws a grey rounded rectangle that can animate into a small spinning ring, with all geometry
 * held in pixel fields that onDraw reads on each frame. initialPaint builds the paints, the
 * starting sizes and one AnimatorSet. startAnimation plays that set, and reset cancels it and
 * restores every animated field. Each setter calls invalidate, so every animation step redraws.
 * onDraw centres the rectangle, circle and arc on the view's centre, so the shape stays centred
 * while it shrinks and while the view rotates.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ConnectButton extends View {
    private Paint mPaint;
    /**
     * Rectangle size in pixels. It starts at 280dp by 48dp and both sides shrink to 24dp.
     */
    private float width;
    private float height;
    /**
     * Corner radius in pixels, animated from 10dp to 12dp. Once both sides reach 24dp, a 12dp
     * radius turns the rectangle into a full circle.
     */
    private float radius;
    /**
     * onDraw recomputes both of these on each frame, so the values set in initialPaint and reset
     * are overwritten before use.
     */
    private float startX;
    private float startY;
    private Paint textPaint;
    private AnimatorSet set;
    /**
     * Filled white circle at the centre, growing from 0 to 10dp after the shrink.
     */
    private float circleRadius;
    private Paint circlePaint;
    private Paint archPaint;
    private int textStartX;
    private int textStartY;
    private float archDegree;

    /**
     * The animators find this setter and the others below by the property names given to
     * ObjectAnimator, so renaming a setter stops its animation without a compile error.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setArchDegree(float archDegree) {
        this.archDegree = archDegree;
        invalidate();
    }

    public void setHeight(float height) {
        this.height = height;
        invalidate();
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
        invalidate();
    }
    public void setWidth(float width) {
        this.width = width;
        invalidate();
    }
    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialPaint();

    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialPaint();
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialPaint();
    }

    public ConnectButton(Context context) {
        super(context);
        initialPaint();
    }

    void initialPaint() {

        mPaint = new Paint();
        mPaint.setColor(Color.rgb(211, 212, 218));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        archPaint = new Paint();
        archPaint.setColor(Color.WHITE);
        archPaint.setAntiAlias(true);
        archPaint.setStrokeWidth(2*getResources().getDisplayMetrics().density);
        archPaint.setStyle(Paint.Style.STROKE);

        width = 280*getResources().getDisplayMetrics().density;
        height = 48*getResources().getDisplayMetrics().density;

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        // Text size uses scaledDensity, so it follows the user's font scale.
        textPaint.setTextSize(17 * getResources().getDisplayMetrics().scaledDensity);

        radius = 10 * getResources().getDisplayMetrics().density;

        circleRadius = 0;

        startX = 5*getResources().getDisplayMetrics().density;
        startY = 5*getResources().getDisplayMetrics().density;

        ObjectAnimator radiusAnimator =
                ObjectAnimator.ofFloat(this, "radius", 10f * getResources().getDisplayMetrics().density, 12f * getResources().getDisplayMetrics().density);

        radiusAnimator.setDuration(500);

        ObjectAnimator widthAnimator =
                ObjectAnimator.ofFloat(this, "width", 280f * getResources().getDisplayMetrics().density, 24f * getResources().getDisplayMetrics().density);

        widthAnimator.setDuration(500);

        ObjectAnimator heightAnimator =
                ObjectAnimator.ofFloat(this, "height", 48f * getResources().getDisplayMetrics().density, 24f * getResources().getDisplayMetrics().density);

        heightAnimator.setDuration(500);

        ObjectAnimator circleRadiusAnimator =
                ObjectAnimator.ofFloat(this, "circleRadius", 0f, 10f * getResources().getDisplayMetrics().density);
        circleRadiusAnimator.setDuration(200);

        ObjectAnimator archDegreeAnimator =
                ObjectAnimator.ofFloat(this, "archDegree", 0f, 30f * getResources().getDisplayMetrics().density);
        archDegreeAnimator.setDuration(100);

        // Rotates the whole view about its pivot, which defaults to its centre. It repeats at
        // 600ms per turn with no end, so only reset's cancel stops it.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        rotationAnimator.setInterpolator(new LinearInterpolator());//匀速
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setDuration(600);
        rotationAnimator.setStartDelay(200);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

        set = new AnimatorSet();
        // Radius, width and height run together for 500ms. Circle, arc and rotation all start only
        // when that group ends: the circle grows over 200ms, the arc sweeps over 100ms, and after
        // its 200ms delay the rotation starts at 700ms.
        set.play(radiusAnimator).with(widthAnimator).with(heightAnimator).before(circleRadiusAnimator).before(archDegreeAnimator).before(rotationAnimator);



    }

    public void startAnimation() {
        set.start();
    }

    public void reset() {
        // Cancel first so that no running animator, including the endless rotation, writes over
        // the values restored below.
        set.cancel();
        this.radius = 10 * getResources().getDisplayMetrics().density;
        this.circleRadius = 0;
        this.startX = 5*getResources().getDisplayMetrics().density;
        this.startY = 5*getResources().getDisplayMetrics().density;

        // The finished animation leaves width and height at 24dp, so they must be restored as
        // well.
        width = 280*getResources().getDisplayMetrics().density;
        height = 48*getResources().getDisplayMetrics().density;
        this.archDegree = 0;
        this.setRotation(0);
        invalidate();


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Centres the rectangle in the view. For example, a 600px-wide view with a 560px rectangle
        // gives startX = 20.
        startX = (getWidth() - width) / 2;
        startY = (getHeight() - height) / 2;

        canvas.drawRoundRect(startX, startY, startX + width, startY + height, radius, radius, mPaint);

        canvas.drawCircle(getWidth()/2, getHeight()/2, circleRadius, circlePaint);

        RectF rect = new RectF();

        // The arc's bounds are a fixed 22dp square around the centre. Its 2dp stroke therefore
        // spans 10dp to 12dp from the centre, ringing the white circle within the 24dp final
        // shape.
        rect.left = getWidth()/2 - 11 * getResources().getDisplayMetrics().density;
        rect.right = getWidth()/2 + 11 * getResources().getDisplayMetrics().density;
        rect.top = getHeight()/2 - 11 * getResources().getDisplayMetrics().density;
        rect.bottom = getHeight()/2 + 11 * getResources().getDisplayMetrics().density;

        // Sweeps clockwise from the 3 o'clock position by archDegree. With useCenter false, only
        // the curve is drawn.
        canvas.drawArc(rect, 0, archDegree, false, archPaint);

    }
}
