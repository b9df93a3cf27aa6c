/*
 * Draws one day's column: the date and weekday centred near the top, and two bars rising from the
 * bottom, steps on the left and heart rate on the right. Bar heights scale against 12000 steps and
 * 120 bpm and are capped at full height. The setters only store values and request no redraw, so a
 * change shows on the next draw.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import caltavo.kissb.com.R;

public class HistoryView extends View {
    private float width, totalHeight;
    private Paint stepPaint, heartPaint;
    private float margin;
    private float barWidth;
    private float dataHeight;
    private String dayInWeek = "THU";
    private String dayInMonth = "5/4";
    private int steps = 8000;
    private int heartrate = 60;

    public HistoryView(Context context) {
        super(context);
        initial();
    }

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    public HistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial();
    }

    public HistoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initial();
    }

    public String getDayInWeek() {
        return dayInWeek;
    }

    public void setDayInWeek(String dayInWeek) {
        this.dayInWeek = dayInWeek;
    }

    public String getDayInMonth() {
        return dayInMonth;
    }

    public void setDayInMonth(String dayInMonth) {
        this.dayInMonth = dayInMonth;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(int heartrate) {
        this.heartrate = heartrate;
    }

    /**
     * Fixes the view at one seventh of the screen width, using integer division, by 247dp tall.
     * The bars may use 210dp of that height, which leaves the top 37dp for the text.
     */
    void initial() {
        stepPaint = new Paint();
        stepPaint.setColor(getResources().getColor(R.color.stepPurple));
        stepPaint.setAntiAlias(true);
        stepPaint.setStyle(Paint.Style.FILL);

        heartPaint = new Paint();
        heartPaint.setColor(getResources().getColor(R.color.heartred2));
        heartPaint.setAntiAlias(true);
        heartPaint.setStyle(Paint.Style.FILL);

        margin = getResources().getDisplayMetrics().density * 10;
        barWidth = getResources().getDisplayMetrics().density * 12;
        width = getResources().getDisplayMetrics().widthPixels / 7;
        totalHeight = getResources().getDisplayMetrics().density * 247;
        dataHeight = getResources().getDisplayMetrics().density * 210;
        // width and total height
        setLayoutParams(new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels / 7
                , (int) totalHeight));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderBar(canvas);
        renderText(canvas);
    }

    void renderText(Canvas canvas) {
        TextPaint dayPaint = new TextPaint();
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 18);
        dayPaint.setColor(Color.WHITE);
        Paint.FontMetrics dayFontMetrics = dayPaint.getFontMetrics();
        float dayTop = dayFontMetrics.top;              //基线到字体上边框的距离
        float dayBottom = dayFontMetrics.bottom;    //基线到字体下边框的距离
        // The date is centred vertically at 20dp: top is negative, so subtracting half of top plus
        // bottom puts the baseline below that centre.
        int dayBaseLineY = (int) (20 *getResources().getDisplayMetrics().density  - dayTop / 2 - dayBottom / 2);//基线中间点的y轴计算公式
        canvas.drawText(dayInMonth, width / 2, dayBaseLineY, dayPaint);

        TextPaint textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
        textPaint.setColor(Color.rgb(96, 93, 109));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;              //基线到字体上边框的距离
        float bottom = fontMetrics.bottom;    //基线到字体下边框的距离
        // The weekday is centred at 38dp, just under the date.
        int baseLineY = (int) (38 *getResources().getDisplayMetrics().density - top / 2 - bottom / 2);//基线中间点的y轴计算公式
        canvas.drawText(dayInWeek, width / 2, baseLineY, textPaint);
    }

    void renderBar(Canvas canvas) {
        RectF stepRect = new RectF();
        stepRect.left = margin;
        stepRect.right = margin + barWidth;
        // Dividing by the float 12000f keeps fractions; with integer division any count below
        // 12000 would give 0. For example, 6000 steps fill half of dataHeight, 105dp, and counts
        // above 12000 fill all of it.
        stepRect.top = totalHeight - dataHeight * (steps > 12000 ? 1 : (steps / 12000f));
        stepRect.bottom = totalHeight;
        canvas.drawRect(stepRect, stepPaint);
        RectF heartRect = new RectF();
        // The heart bar mirrors the step bar, set in by margin from the column's right edge.
        heartRect.left = width - margin - barWidth;
        heartRect.right = heartRect.left + barWidth;
        // Heart rate fills dataHeight in proportion to 120: 60 gives half, 105dp, and anything
        // above 120 fills it.
        heartRect.top = totalHeight - dataHeight * (heartrate <= 120 ? heartrate / 120f : 1);
        heartRect.bottom = totalHeight;
        canvas.drawRect(heartRect, heartPaint);


    }

    /**
     * Adds nothing to View's default touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }
}
