/*
 * Adds nothing to View: its two constructors pass their arguments straight to the matching View
 * constructors.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TabDot extends View {
    public TabDot(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TabDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
