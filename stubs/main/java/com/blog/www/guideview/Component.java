/*
 * Stand-in for the guide-view library's Component, which no registry serves: a piece of a guide
 * overlay, laid out next to the highlighted view. Only the members this app implements.
 */
package com.blog.www.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
    /** The overlay content, inflated with no parent. */
    View getView(LayoutInflater inflater);

    /** Which side of the highlighted view the content sits on. */
    int getAnchor();

    /** How the content is aligned along that side. */
    int getFitPosition();

    int getXOffset();

    int getYOffset();
}
