/*
 * Draws a circular-arc volume slider: a 240-degree track that is open at the bottom, a filled part
 * whose sweep in degrees equals progress, a bitmap thumb at the end of that sweep, and volume
 * icons below both ends. Dragging the thumb turns touch angles into progress in onMotionMoved,
 * which reports each accepted value to the one registered listener. From outside, setVolume
 * animates progress through setProgress. While an attached MainActivity reports no A2DP playback,
 * touches are refused with onProgressNotEnable. The constructors and the theme setters build
 * paints, thumb sizes and bitmaps through initialView.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;

public class ArcSeekBar extends View {

    private Paint bgPaint;

    private Paint progressPaint;

    private Paint thumbPaint;

    private Paint grayPaint;

    private Paint thumbShadowPaint;

    private Rect thumbRect;

    private Bitmap thumbBitmap;

    private Rect volumeMinusRect;

    private Rect volumePlusRect;

    private Bitmap volumeMinusBitmap;

    private Bitmap volumePlusBitmap;

    /**
     * Arc sweep in degrees, measured clockwise from the lower-left end. onMotionMoved keeps it
     * within 0 to 240; setProgress and setVolume store whatever they are given.
     */
    private int progress = 0;

    /**
     * Current thumb half-size in pixels. Touch handling swaps it between the normal and the
     * enlarged radius, and isTouched compares it to tell whether a drag is under way.
     */
    private float thumbRadius;

    private float thumbClickedRadius;

    private float thumbNormalRadius;

    private float lastX;

    private float lastY;

    /**
     * Arc radius in pixels. initialView takes it from the screen width, not from the measured view
     * size.
     */
    private float radius;

    private float padding;

    private boolean needInitial = true;

    private boolean isH12Theme = false;

    /**
     * While this is null, playback state never blocks touch.
     */
    private MainActivity mainActivity;

    private OnProgressChangedListener mProgressListener;
    public ArcSeekBar(Context context) {
        super(context);
        initialView();
    }

    public ArcSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialView();
    }

    public ArcSeekBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initialView();
    }

    public void setMainActivity(MainActivity activity){
        this.mainActivity = activity;
    }


    public void setThemeH12(){
        isH12Theme = true;
        initialView();
        invalidate();
    }

    public void setThemeNormal(){
        isH12Theme = false;
        initialView();
        invalidate();
    }

    /**
     * Receives each progress value accepted during a drag, and a notice when a touch is refused
     * because playback is not active.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
        void onProgressNotEnable();
    }

    /**
     * ObjectAnimator in setVolume reaches this by the property name progress, so the method must
     * stay public, keep this name and take an int.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Forces a square view: width follows height when width is unconstrained, takes the smaller
     * side when both are constrained, and keeps the width when only height is unconstrained.
     * Example: width AT_MOST 1080 with height EXACTLY 900 gives 900 by 900.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int min = Math.min(size, heightSize);
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            size = heightSize;
        } else if (heightMode != MeasureSpec.UNSPECIFIED) {
            size = min;
        }
        setMeasuredDimension(size, size);
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Rebuilds every paint, thumb radius and bitmap for the current isH12Theme value and resets
     * the thumb to its normal size. The H12 theme uses a 12/17 dp thumb instead of 15/20 dp.
     */
    private void initialView() {

        padding = 20 * getResources().getDisplayMetrics().density;

        bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(isH12Theme?R.color.h12_green:R.color.seekbarBgColor));
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);

        // Example: a 1080 px wide screen at density 3 gives padding 60 and radius (1080 - 240) / 2
        // = 420 px.
        radius = (getResources().getDisplayMetrics().widthPixels - 4 * padding) / 2;

        if(isH12Theme){
            thumbNormalRadius = getResources().getDisplayMetrics().density * 12;
            thumbClickedRadius = getResources().getDisplayMetrics().density * 17;
            thumbRadius = thumbNormalRadius;
        }else {
            thumbNormalRadius = getResources().getDisplayMetrics().density * 15;
            thumbClickedRadius = getResources().getDisplayMetrics().density * 20;
            thumbRadius = thumbNormalRadius;
        }

        grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(getResources().getColor(R.color.gray));
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1);

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(isH12Theme?R.color.h12_red:R.color.yellowColor));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        thumbShadowPaint = new Paint();
        thumbShadowPaint.setAntiAlias(true);
        thumbShadowPaint.setColor(Color.rgb(138, 64, 0));
        thumbShadowPaint.setStyle(Paint.Style.FILL);
        thumbShadowPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStyle(Paint.Style.FILL);

        thumbBitmap = ((BitmapDrawable) getResources().getDrawable(isH12Theme?R.mipmap.ic_thumb_h12:R.mipmap.ic_thumb)).getBitmap();
        volumeMinusBitmap = ((BitmapDrawable) getResources().getDrawable(isH12Theme?R.mipmap.ic_volume_down_h12:R.mipmap.ic_volume_down)).getBitmap();
        volumePlusBitmap = ((BitmapDrawable) getResources().getDrawable(isH12Theme?R.mipmap.ic_volume_up_h12:R.mipmap.ic_volume_up)).getBitmap();
    }

    public void addListener(OnProgressChangedListener onProgressChangedListener) {
        this.mProgressListener = onProgressChangedListener;
    }

    /**
     * Animates progress from its current value to the target, and each frame's setProgress
     * triggers a redraw. Nothing happens while the view has focus. The target is used directly as
     * a sweep in degrees.
     */
    public void setVolume(int volume) {
        if (!isFocused()) {
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", this.progress, volume);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Android arc angles run clockwise from three o'clock. Starting at -210 (lower left) and
        // sweeping 240 passes over the top and ends at 30 degrees (lower right), leaving a
        // 120-degree gap at the bottom.
        canvas.drawArc(getWidth() / 2 - radius, getHeight() / 2 - radius,
                getWidth() / 2 + radius, getHeight() / 2 + radius, -210, 240, false, bgPaint);
        // Uses the same start as the track with progress as the sweep, so the filled part grows
        // clockwise from the lower-left end.
        canvas.drawArc(getWidth() / 2 - radius, getHeight() / 2 - radius,
                getWidth() / 2 + radius, getHeight() / 2 + radius, -210, progress, false, progressPaint);
        float thumbCenterX = caculateThumbCenterX();
        float thumbCenterY = caculateThumbCenterY();
        // Scales the thumb bitmap into a square of side 2 * thumbRadius, so the drawn thumb grows
        // while it is pressed.
        Rect rect = new Rect();
        rect.left = (int) (thumbCenterX - thumbRadius);
        rect.right = (int) (thumbCenterX + thumbRadius);
        rect.top = (int) (thumbCenterY - thumbRadius);
        rect.bottom = (int) (thumbCenterY + thumbRadius);
        canvas.drawBitmap(this.thumbBitmap, this.thumbRect, rect, this.thumbPaint);
        // volume-down icon sits at -120 degrees on the arc
        if (this.volumeMinusRect == null) {
            this.volumeMinusRect = new Rect();
            this.volumeMinusRect.left = (int) ((float) (getWidth() / 2 + Math.sin(-Math.PI * 2 / 3) * radius)
                    - this.volumeMinusBitmap.getWidth() / 2);
            this.volumeMinusRect.right = (int) ((float) (getWidth() / 2 + Math.sin(-Math.PI * 2 / 3) * radius)
                    + this.volumeMinusBitmap.getWidth() / 2);
            this.volumeMinusRect.top = (int) ((float) (getHeight() / 2 - Math.cos(-Math.PI * 2 / 3) * radius)
                    - this.volumeMinusBitmap.getHeight() / 2
                    + getResources().getDisplayMetrics().density * 25);
            this.volumeMinusRect.bottom = (int) ((float) (getHeight() / 2 - Math.cos(-Math.PI * 2 / 3) * radius)
                    + this.volumeMinusBitmap.getHeight() / 2
                    + getResources().getDisplayMetrics().density * 25);
        }
        // volume-up icon sits at +120 degrees on the arc
        if (this.volumePlusRect == null) {
            this.volumePlusRect = new Rect();
            this.volumePlusRect.left = (int) ((float) (getWidth() / 2 + Math.sin(Math.PI * 2 / 3) * radius)
                    - this.volumePlusBitmap.getWidth() / 2);
            this.volumePlusRect.right = (int) ((float) (getWidth() / 2 + Math.sin(Math.PI * 2 / 3) * radius)
                    + this.volumePlusBitmap.getWidth() / 2);
            this.volumePlusRect.top = (int) ((float) (getHeight() / 2 - Math.cos(Math.PI * 2 / 3) * radius)
                    - this.volumePlusBitmap.getHeight() / 2
                    + getResources().getDisplayMetrics().density * 25);
            this.volumePlusRect.bottom = (int) ((float) (getHeight() / 2 - Math.cos(Math.PI * 2 / 3) * radius)
                    + this.volumePlusBitmap.getHeight() / 2
                    + getResources().getDisplayMetrics().density * 25);
        }

        // Both icon rects are computed on the first draw and cached, so they keep the view size
        // and radius of that moment.
        canvas.drawBitmap(this.volumeMinusBitmap, this.thumbRect, this.volumeMinusRect, this.thumbPaint);
        canvas.drawBitmap(this.volumePlusBitmap, this.thumbRect, this.volumePlusRect, this.thumbPaint);
    }

    /**
     * Angle progress - 120 is measured clockwise from straight up. Sin gives the x offset, and
     * minus cos gives the y offset because screen y grows downward. Example: progress 120 puts the
     * thumb at top centre; progress 0 gives -120 degrees, so x = centre - 0.866 * radius and y =
     * centre + 0.5 * radius, the lower-left end.
     */
    float caculateThumbCenterX() {
        return (float) (getWidth() / 2
                + Math.sin((this.progress - 120) * Math.PI / 180.0d) * radius);
    }

    float caculateThumbCenterY() {
        return (float) (getHeight() / 2
                - Math.cos((this.progress - 120) * Math.PI / 180.0d) * radius);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Returning false, even on ACTION_DOWN, means this view gets no further events of the
        // gesture.
        if(mainActivity != null && !mainActivity.isA2dpPlaying()){
            if(mProgressListener != null){
                mProgressListener.onProgressNotEnable();
            }
            return false;
        }

        lastX = motionEvent.getX();
        lastY = motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.thumbRadius = this.thumbNormalRadius;
                invalidate();
                return true;
            case MotionEvent.ACTION_DOWN:
                // A drag can only start on the thumb's bounding square. Returning false anywhere
                // else means no ACTION_MOVE of that gesture reaches onMotionMoved.
                if (isInThumbRect(lastX, lastY)) {
                    this.thumbRadius = this.thumbClickedRadius;
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                onMotionMoved(lastX, lastY);
                return true;
            default:
                return true;
        }
    }

    /**
     * True only between a DOWN on the thumb and the next UP or CANCEL, since only then does
     * thumbRadius differ from the normal radius.
     */
    public boolean isTouched() {
        return this.thumbRadius != this.thumbNormalRadius;
    }

    /**
     * Turns a touch point into progress by its angle around the view centre. It accepts the value
     * only when it lies within 20 degrees of the current progress, so the thumb cannot jump across
     * the arc or through the bottom gap.
     */
    void onMotionMoved(float x, float y) {
        int newProgress = -1;
        // atan2 gives -180..180 degrees clockwise from three o'clock. Adding 180 shifts that to
        // 0..360 with 0 at nine o'clock, so progress = angle + 30 modulo 360. Example: a touch
        // straight above centre gives -90, so angle 90 and progress 120.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(y - getHeight() / 2, x - getWidth() / 2))) + 180;
        // Bottom-gap points just past the lower-left end snap to 0, and those just past the
        // lower-right end snap to 240. The progress checks stop a snap to the opposite end. Angles
        // 240 to 300 leave -1 and are ignored.
        if (angle <= 330 && angle > 300 && this.progress != 240) {
            newProgress = 0;
        }
        if (angle >= 210 && angle < 240 && this.progress != 0) {
            newProgress = 240;
        }
        // Nine o'clock: 360 names the same direction as 0, and both give progress 30.
        if (angle == 360) {
            newProgress = 30;
        }
        if (angle >= 0 && angle < 210) {
            newProgress = angle + 30;
        }
        // This is the wrap-around side: angle 330 is the lower-left end (progress 0), and 345
        // gives 15.
        if (angle >= 330 && angle <= 360) {
            newProgress = angle - 330;
        }
        // Example: at progress 100, a touch mapping to 115 is accepted, while one mapping to 130
        // is ignored until the finger comes back nearer.
        if (newProgress != -1 && Math.abs(this.progress - newProgress) < 20) {
            int oldStep = this.progress / 15;
            angle = newProgress / 15;
            this.progress = newProgress;
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(this.progress);
            }
            invalidate();
        }
    }

    /**
     * Hit-tests the thumb's square bounds at its current size, not a circle.
     */
    boolean isInThumbRect(float x, float y) {
        RectF rectF = new RectF();
        float thumbCenterX = caculateThumbCenterX();
        float thumbCenterY = caculateThumbCenterY();
        rectF.left = thumbCenterX - thumbRadius;
        rectF.right = thumbCenterX + thumbRadius;
        rectF.top = thumbCenterY - thumbRadius;
        rectF.bottom = thumbCenterY + thumbRadius;
        return rectF.contains(x, y);
    }

    /**
     * Y just below the arc's ends: centre plus radius * sin 30 degrees (half the radius, how far
     * the ends sit below centre), plus 30 dp.
     */
    float caculateBaseY() {
        return (float) (getHeight() / 2
                + radius * Math.sin(Math.PI / 6) + getResources().getDisplayMetrics().density * 30);
    }

    /**
     * Horizontal distance from the centre to either arc end, radius * cos 30 degrees, without the
     * centre x added.
     */
    float caculateBaseX() {
        return (float) (radius * Math.cos(Math.PI / 6));
    }
}
