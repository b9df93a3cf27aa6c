package caltavo.kissb.com.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import caltavo.kissb.com.service.BleService;

/**
 * Base for screens that drive the earbuds: binds the BLE service while the activity lives, hands
 * it a Handler on the main looper and passes its messages to handleMessageFromService.
 */
public abstract class ServiceActivity extends BluetoothActivity {
    protected BleService bleService;

    private final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleMessageFromService(msg);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bleService = ((BleService.LocalBinder) binder).getService();
            bleService.setHandler(serviceHandler);
            ServiceActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceActivity.this.onServiceDisconnected();
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, BleService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bleService != null) {
            onServiceDisconnected();
            // Replies to the disconnect that the closing screens post must not reach this activity.
            bleService.setHandler(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    protected abstract void handleMessageFromService(Message msg);

    protected void onServiceConnected() {
    }

    protected void onServiceDisconnected() {
    }
}
