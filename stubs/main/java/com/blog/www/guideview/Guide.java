/*
 * Stand-in for the guide-view library's Guide, which no registry serves: an overlay shown over a
 * screen. The app only dismisses guides it holds, so only dismiss() is here.
 */
package com.blog.www.guideview;

import android.view.View;
import android.view.ViewGroup;

public class Guide {
    private View mMaskView;

    /** Takes the overlay off the screen it was shown on. */
    public void dismiss() {
        if (mMaskView != null && mMaskView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mMaskView.getParent()).removeView(mMaskView);
        }
        mMaskView = null;
    }
}
