/*
 * Adds nothing to View: its three constructors hand their arguments to the matching View
 * constructors, so it measures and draws as a plain View.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WheelView extends View {
    public WheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This attribute-set constructor is the one layout inflation calls.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
