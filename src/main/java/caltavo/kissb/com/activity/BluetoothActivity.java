package caltavo.kissb.com.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import caltavo.kissb.com.receivers.BluetoothStateReceiver;

/**
 * Base for screens that need Bluetooth on. A resume asks the user to enable it, and
 * onBluetoothEnabled fires once it is on.
 */
public abstract class BluetoothActivity extends PermissionsActivity
        implements BluetoothStateReceiver.BroadcastReceiverListener {
    static final boolean DEBUG = false;
    BluetoothAdapter mBtAdapter;

    private BroadcastReceiver mBluetoothStateReceiver;
    private boolean mEnableDeclined;

    public void onBluetoothEnabled() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 101 is the code checkEnableBt uses, and -1 is RESULT_OK. A declined request is not asked
     * again on the resume that follows it, only on a later one.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 101) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == -1) {
            onBluetoothEnabled();
        } else {
            mEnableDeclined = true;
        }
    }

    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the receiver is live only while the activity
        // is in front. The two calls must stay paired.
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(this.mBluetoothStateReceiver, filter);
        if (mEnableDeclined) {
            mEnableDeclined = false;
        } else {
            checkEnableBt();
        }
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.mBluetoothStateReceiver);
    }

    void displayLongToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    void displayLongToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
    }

    void displayShortToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when there is no adapter or it is off, which is when enabling is requested.
     */
    private boolean isBluetoothEnabled() {
        return this.mBtAdapter == null || !this.mBtAdapter.isEnabled();
    }

    public void onBluetoothDisabled() {
        checkEnableBt();
    }

    private void init() {
        this.mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.mBluetoothStateReceiver = new BluetoothStateReceiver(this);
    }

    /**
     * Runs on each resume but the one right after a declined request, so onBluetoothEnabled can
     * fire repeatedly while the adapter stays on.
     */
    private void checkEnableBt() {
        if (isBluetoothEnabled()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 101);
        } else {
            onBluetoothEnabled();
        }
    }
}
