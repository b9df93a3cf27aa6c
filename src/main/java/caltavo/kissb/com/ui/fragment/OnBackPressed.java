/*
 * Declares a single-method callback that implementers use to react to a back action.
 */
package caltavo.kissb.com.ui.fragment;

public interface OnBackPressed {
    void onBackClick();
}
