/*
 * Draws a thin horizontal track with a coloured progress segment over it, and the percentage as
 * text centred on the segment's end. When attributes are given, the progress colour comes from the
 * progressColor attribute; otherwise it comes from the field's default. setProgress stores the
 * percentage and redraws.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import caltavo.kissb.com.R;

public class CustomProgressbar extends View {
    private Paint progressPaint;
    private Paint bgPaint;
    private int paddingLeft;
    private int progress = 0;
    private Paint textPaint;
    /**
     * This default is evaluated before each constructor body runs, and the one-argument
     * constructor keeps it.
     */
    private int progressColor = getResources().getColor(R.color.yellowColor, null);


    public CustomProgressbar(Context context) {
        super(context);
        initialView();
    }

    public CustomProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressbar);
        progressColor = typedArray.getColor(R.styleable.CustomProgressbar_progressColor, getResources().getColor(R.color.yellowColor, null));
        typedArray.recycle();
        // initialView must come after the attribute is read, because progressPaint copies
        // progressColor only once, when it is created.
        initialView();
    }

    public CustomProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressbar);
        progressColor = typedArray.getColor(R.styleable.CustomProgressbar_progressColor, getResources().getColor(R.color.yellowColor, null));
        typedArray.recycle();
        initialView();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return this.progress;
    }

    private void initialView() {
        // Inset in pixels kept at both ends of the track.
        paddingLeft = (int) (25 * getResources().getDisplayMetrics().density);
        bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(R.color.seekbarBgColor));
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.blackAnc));
        textPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Background track at y = 2dp, spanning the view width less paddingLeft on each side.
        canvas.drawLine(paddingLeft, 2 * getResources().getDisplayMetrics().density, getWidth() - paddingLeft, 2 * getResources().getDisplayMetrics().density, bgPaint);

        // Maps progress from 0 to 100 onto the track length. For example, a 1000px view at density
        // 2 has a paddingLeft of 50 and a 900px track, so progress 40 gives 360px and the line
        // ends at x = 410.
        int contentWdith = (int) ((progress) * (getWidth() - 2 * paddingLeft) / 100.0);

        canvas.drawLine(paddingLeft, 2 * getResources().getDisplayMetrics().density, paddingLeft + contentWdith, 2 * getResources().getDisplayMetrics().density, progressPaint);

        //绘制文字
        Paint paint = new Paint();
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float top = fontMetrics.top; //上
        float bottom = fontMetrics.bottom; //下
        // Subtracting the average of the font's top and bottom from 18dp puts the text's vertical
        // centre at 18dp below the top.
        int baseLineY = (int) (18 * getResources().getDisplayMetrics().density - top / 2 - bottom / 2); //基线中间点的y轴计算公式
        // The label is centred horizontally on the end of the progress line, so it moves with the
        // value.
        canvas.drawText(this.progress + "%", paddingLeft + contentWdith, baseLineY, paint);

    }
}
