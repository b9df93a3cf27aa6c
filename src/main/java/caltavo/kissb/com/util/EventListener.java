package caltavo.kissb.com.util;

import android.view.View;

/** Hands each click on to the listener it wraps. */
public class EventListener implements View.OnClickListener {
    private final View.OnClickListener listener;

    public EventListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }
}
