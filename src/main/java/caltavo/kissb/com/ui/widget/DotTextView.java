/*
 * A text view whose setWidth changes its layout width, not TextView's own width setting.
 */
package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class DotTextView extends androidx.appcompat.widget.AppCompatTextView {
    private int width;

    public DotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Layout params must already exist, for example from being added to a parent, because p is
     * used without a null check. setLayoutParams then requests a new layout.
     */
    @Override
    public void setWidth(int pixels) {
        this.width = pixels;
        ViewGroup.LayoutParams p = this.getLayoutParams();
        p.width = width;
        this.setLayoutParams(p);
        invalidate();
    }

    public DotTextView(Context context) {
        super(context);
    }

    public DotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
