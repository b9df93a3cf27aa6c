/*
 * Shows an integer that counts to a new value: setValue shrinks the text for large numbers and
 * animates the steps property, whose setter formats and shows each intermediate number.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import caltavo.kissb.com.util.StringUtil;

/**
 * Text view that animates its displayed number.
 */
public class AnimaTextView extends AppCompatTextView {

    private int steps = 0;

    /**
     * set step
     */
    public void setSteps(int steps) {
        // setValue's animator calls this by name through the "steps" property, so its name and int
        // parameter must stay as they are.
        this.steps = steps;
        setText(StringUtil.formatString2(steps));
        invalidate();
    }

    public AnimaTextView(Context context) {
        super(context);
    }

    public AnimaTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimaTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * animation value
     */
    public void setValue(int value){
        // Values of 1,000,000 or more get 34sp and values of 100,000 or more get 37sp; smaller
        // values leave the size as it was.
        if (value >= 1000000) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP,34);
        } else {
            if (value >= 100000) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP,37);
            }
        }

        // Counts from the last value shown, for example from 500 to 1500 over 1.2 s.
        ObjectAnimator textAni = ObjectAnimator.ofInt(this ,"steps",steps,value);
        textAni.setDuration(1200);
        textAni.start();
    }
}
