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
import caltavo.kissb.com.util.Consts;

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
     * A declined request is not asked again on the resume that follows it, only on a later one.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Consts.ACTION_REQUEST_ENABLE_BLUETOOTH) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK) {
            onBluetoothEnabled();
        } else {
            mEnableDeclined = true;
        }
    }

    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the receiver is live only while the activity
        // is in front. The two calls must stay paired.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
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
    private boolean isBluetoothDisabled() {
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
        if (isBluetoothDisabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Consts.ACTION_REQUEST_ENABLE_BLUETOOTH);
        } else {
            onBluetoothEnabled();
        }
    }
}
