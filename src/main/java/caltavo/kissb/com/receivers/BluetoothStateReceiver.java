/*
 * Filters broadcasts down to adapter state changes and turns only the final ON and OFF states into
 * listener calls; the turning-on and turning-off states in between are ignored.
 */
package caltavo.kissb.com.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the adapter's ACTION_STATE_CHANGED broadcasts on to a listener: on when the adapter is
 * on, off when it is off.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    public interface BroadcastReceiverListener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();
    }

    /**
     * Must not be null, because onReceive calls it without a check.
     */
    private final BroadcastReceiverListener mListener;

    public BluetoothStateReceiver(BroadcastReceiverListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing EXTRA_STATE reads as ERROR, which matches neither branch, so the listener
        // hears nothing.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            mListener.onBluetoothEnabled();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            mListener.onBluetoothDisabled();
        }
    }
}
