/*
 * A circular volume control that draws a 240-degree arc. The progress value is both the sweep of
 * the filled part in degrees and the thumb's position along the arc. initialView sets the sizes,
 * paints and theme bitmaps, and the theme setters run it again. onDraw places the thumb and the
 * two end icons from progress and radius. A touch must press on the thumb first; after that,
 * onMotionMoved turns each move into a new progress and reports it to the single listener, while
 * setVolume animates progress from outside, but only when the view is not focused.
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

public class AlientArcSeekBar extends View {
    /**
     * Runs from 0 to 240 when set by touch: 0 is the lower-left end of the arc, 120 is the top and
     * 240 is the lower-right end.
     */
    private int progress = 0;
    private float padding;
    private Paint bgPaint;
    private Paint progressPaint;
    private float thumbNormalRadius;
    private float thumbClickedRadius;
    /**
     * Half the side of the thumb's square. It holds thumbClickedRadius while a drag is in progress
     * and thumbNormalRadius otherwise, and isTouched tells the two apart.
     */
    private float thumbRadius;
    /**
     * Comes from the screen width, not from the view's measured size, so the arc can reach past a
     * view that is smaller than the screen.
     */
    private float radius;
    private Paint thumbShadowPaint;
    private Paint thumbPaint;
    private Bitmap thumbBitmap;
    /**
     * Used as the source rectangle in every drawBitmap call. While it is null, Canvas scales the
     * whole bitmap into the destination.
     */
    private Rect thumbRect;
    private OnProgressChangedListener mProgressListener;
    private Bitmap volumeMinusBitmap;
    private Bitmap volumePlusBitmap;
    /**
     * Both icon rectangles are worked out on the first onDraw and then reused, so later size
     * changes do not move the icons.
     */
    private Rect volumeMinusRect;
    private Rect volumePlusRect;
    private MainActivity mainActivity;
    private Paint grayPaint;
    private boolean needInitial = true;
    private float lastX;
    private float lastY;
    private boolean isH12Theme = false;

    public AlientArcSeekBar(Context context) {
        super(context);
        initialView();
    }

    public AlientArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView();
    }

    public AlientArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialView();
    }

    /**
     * While no activity is set, onTouchEvent skips the playback check and always accepts touches.
     */
    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * Builds the paints, radii and bitmaps again so the red H12 colour and icons replace the
     * yellow ones. The thumb also goes back to its normal size.
     */
    public void setThemeH12() {
        isH12Theme = true;
        initialView();
        invalidate();
    }

    public void setThemeNormal() {
        isH12Theme = false;
        initialView();
        invalidate();
    }

    /**
     * ObjectAnimator in setVolume calls this setter by reflection for the "progress" property, so
     * the name and the int parameter must stay as they are.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width;
        int height;
        // Forces a square. For example, an AT_MOST 600 by EXACTLY 400 measures as 400 by 400, and
        // an UNSPECIFIED width takes the height's size.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = heightSize;
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            width = widthSize;
        } else {
            width = Math.min(widthSize, heightSize);

        }
        height = width;

        setMeasuredDimension(width, height);
    }

    public int getProgress() {
        return progress;
    }

    private void initialView() {

        // Twenty density-independent pixels. It is used only to shrink radius by four paddings.
        padding = getResources().getDisplayMetrics().density * 20;

        bgPaint = new Paint();
        bgPaint.setColor(Color.rgb(24, 20, 14));
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        // Example: a screen 1080 px wide at density 3 gives padding 60, so radius is (1080 - 240)
        // / 2 = 420 px.
        radius = (getResources().getDisplayMetrics().widthPixels - 4 * padding) / 2;

        if (isH12Theme) {
            thumbNormalRadius = 12 * getResources().getDisplayMetrics().density;
            thumbClickedRadius = 17 * getResources().getDisplayMetrics().density;
            thumbRadius = thumbNormalRadius;
        } else {
            thumbNormalRadius = 15 * getResources().getDisplayMetrics().density;
            thumbClickedRadius = 20 * getResources().getDisplayMetrics().density;
            thumbRadius = thumbNormalRadius;
        }

        grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(getResources().getColor(R.color.gray));
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(isH12Theme ? R.color.h12_red : R.color.alient_yellow));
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

        // The casts need these resources to be bitmap drawables; any other drawable type throws
        // ClassCastException.
        thumbBitmap = ((BitmapDrawable) getResources().getDrawable(isH12Theme ? R.mipmap.ic_thumb_h12 : R.mipmap.ic_ufo)).getBitmap();
        volumeMinusBitmap = ((BitmapDrawable) getResources().getDrawable(isH12Theme ? R.mipmap.ic_volume_down_h12 : R.mipmap.ic_yellow_vd)).getBitmap();
        volumePlusBitmap = ((BitmapDrawable) getResources().getDrawable(isH12Theme ? R.mipmap.ic_volume_up_h12 : R.mipmap.ic_yellow_vu)).getBitmap();

    }

    public void addListener(OnProgressChangedListener listener) {
        this.mProgressListener = listener;
    }

    /**
     * The volume is used directly as the target progress, in the same 0..240 degree units. It is
     * ignored while the view has focus.
     */
    public void setVolume(int volume) {
        if (!isFocused()) {


            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", progress, volume);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas angles run clockwise from three o'clock, so a start of -210 is the lower-left
        // point. The 240-degree sweep passes over the top to the lower-right, and the progress arc
        // uses the same start with progress as its sweep.
        canvas.drawArc(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius, -210, 240, false, bgPaint);
        canvas.drawArc(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius, -210, progress, false, progressPaint);
        float centerX = caculateThumbCenterX();
        float centerY = caculateThumbCenterY();
        Rect rect = new Rect();
        rect.left = (int) (centerX - thumbRadius);
        rect.right = (int) (centerX + thumbRadius);
        rect.top = (int) (centerY - thumbRadius);
        rect.bottom = (int) (centerY + thumbRadius);
        canvas.drawBitmap(thumbBitmap, thumbRect, rect, thumbPaint);
        // The minus icon is centred on the point where progress 0 sits, at -120 degrees from the
        // top, then moved down by 25 dp. The plus icon mirrors it at +120 degrees, the 240 end.
        if (volumeMinusRect == null) {
            volumeMinusRect = new Rect();
            volumeMinusRect.left = (int) ((float) (getWidth() / 2 + Math.sin(-Math.PI * 2 / 3) * radius) - volumeMinusBitmap.getWidth() / 2);
            volumeMinusRect.right = (int) ((float) (getWidth() / 2 + Math.sin(-Math.PI * 2 / 3) * radius) + volumeMinusBitmap.getWidth() / 2);
            volumeMinusRect.top = (int) ((float) (getHeight() / 2 - Math.cos(-Math.PI * 2 / 3) * radius) - volumeMinusBitmap.getHeight() / 2 + 25 * getResources().getDisplayMetrics().density);
            volumeMinusRect.bottom = (int) ((float) (getHeight() / 2 - Math.cos(-Math.PI * 2 / 3) * radius) + volumeMinusBitmap.getHeight() / 2 + 25 * getResources().getDisplayMetrics().density);
        }
        if (volumePlusRect == null) {
            volumePlusRect = new Rect();
            volumePlusRect.left = (int) ((float) (getWidth() / 2 + Math.sin(Math.PI * 2 / 3) * radius) - volumePlusBitmap.getWidth() / 2);
            volumePlusRect.right = (int) ((float) (getWidth() / 2 + Math.sin(Math.PI * 2 / 3) * radius) + volumePlusBitmap.getWidth() / 2);
            volumePlusRect.top = (int) ((float) (getHeight() / 2 - Math.cos(Math.PI * 2 / 3) * radius) - volumePlusBitmap.getHeight() / 2 + 25 * getResources().getDisplayMetrics().density);
            volumePlusRect.bottom = (int) ((float) (getHeight() / 2 - Math.cos(Math.PI * 2 / 3) * radius) + volumePlusBitmap.getHeight() / 2 + 25 * getResources().getDisplayMetrics().density);
        }
        canvas.drawBitmap(volumeMinusBitmap, thumbRect, volumeMinusRect, thumbPaint);
        canvas.drawBitmap(volumePlusBitmap, thumbRect, volumePlusRect, thumbPaint);


    }

    /**
     * The thumb angle is measured from twelve o'clock. Example: progress 30 gives -90 degrees, so
     * sin is -1 and x lands at centre minus radius, which is the left edge at mid-height.
     */
    float caculateThumbCenterX() {
        return (float) (getWidth() / 2 + Math.sin((progress - 120) * Math.PI / 180) * radius);
    }

    float caculateThumbCenterY() {
        return (float) (getHeight() / 2 - Math.cos((progress - 120) * Math.PI / 180) * radius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the activity reports no A2DP playback, every touch event notifies the listener and
        // returns false, so the gesture is not consumed.
        if (mainActivity != null && !mainActivity.isA2dpPlaying()) {
            if (mProgressListener != null) {
                mProgressListener.onProgressNotEnable();
            }
            return false;
        }
        lastX = event.getX();
        lastY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down press away from the thumb means this view receives no
                // further events for that gesture, so dragging can only start on the thumb.
                if (isInThumbRect(lastX, lastY)) {
                    thumbRadius = thumbClickedRadius;
                    invalidate();
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMotionMoved(lastX, lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no break here, so this case falls into default and then returns true.
                thumbRadius = thumbNormalRadius;
                invalidate();
            default:
                break;
        }
        return true;
    }

    /**
     * True only between a down press on the thumb and the next up or cancel event.
     */
    public boolean isTouched() {
        return thumbRadius != thumbNormalRadius;
    }

    // Maps the touch angle around the center onto the 0..240 arc, ignoring jumps of 20 or more.
    void onMotionMoved(float eventX, float eventY) {
        int tempProgress = -1;
        // atan2 gives -180..180 in screen coordinates, where y points down. Adding 180 gives
        // 0..360 measured clockwise from nine o'clock: left is 0 or 360, top is 90, right is 180
        // and bottom is 270.
        int angle = (int) (Math.round(Math.toDegrees(Math.atan2(eventY - getHeight() / 2, eventX - getWidth() / 2))) + 180);
        // These two checks snap a finger just outside the ends to 0 or 240. Angles from 240 to
        // 300, the gap under the arc, set nothing, so they are ignored.
        if (angle <= 330 && angle > 300 && progress != 240) {
            tempProgress = 0;
        }
        if (angle >= 210 && angle < 240 && progress != 0) {
            tempProgress = 240;

        }
        if (angle == 360) {
            tempProgress = 30;
        }
        // Example: a touch straight above the centre gives angle 90, which becomes progress 120,
        // the top of the arc.
        if (angle >= 0 && angle < 210) {
            tempProgress = angle + 30;
        }
        // Covers the lower-left stretch of the arc: angle 330 becomes 0 and 360 becomes 30. It
        // also sets the same results as the earlier checks for 330 and 360.
        if (angle >= 330 && angle <= 360) {
            tempProgress = angle - 330;
        }
        // Rejects jumps of 20 or more. Moving across the gap from 240 to 0 is dropped, and a touch
        // at progress 120 is accepted only while progress is between 101 and 139.
        if (tempProgress != -1 && Math.abs(progress - tempProgress) < 20) {
            int old = progress / 15;
            int now = tempProgress / 15;
            progress = tempProgress;
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(progress);
            }
            invalidate();
        }
    }

    /**
     * Tests against the thumb's square bounding box at its current size, not a circle, so the
     * corners also count as hits.
     */
    boolean isInThumbRect(float x, float y) {
        RectF rectF = new RectF();
        float centerX = caculateThumbCenterX();
        float centerY = caculateThumbCenterY();
        rectF.left = centerX - thumbRadius;
        rectF.right = centerX + thumbRadius;
        rectF.top = centerY - thumbRadius;
        rectF.bottom = centerY + thumbRadius;
        return rectF.contains(x, y);
    }

    /**
     * Gives the y of the arc's ends (centre y plus radius times sin 30°, which is half the radius)
     * plus another 30 dp.
     */
    float caculateBaseY() {
        return (float) (getHeight() / 2 + radius * Math.sin(Math.PI / 6) + 30 * getResources().getDisplayMetrics().density);
    }


    /**
     * Returns only the horizontal offset of the arc's ends from the centre, about 0.866 times
     * radius, not an absolute x coordinate.
     */
    float caculateBaseX() {
        return (float) (radius * Math.cos(Math.PI / 6));
    }

    /**
     * onProgressNotEnable fires on every touch event that the playback check rejects.
     * onProgressChanged fires on each accepted drag step, but not for changes made by setProgress
     * or setVolume.
     */
    public interface OnProgressChangedListener {
        public void onProgressNotEnable();

        void onProgressChanged(int progress);
    }

}
