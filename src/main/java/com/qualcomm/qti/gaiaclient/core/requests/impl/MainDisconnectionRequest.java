package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * <p>
 * Define a request which asks to disconnect the device, either is it from a BLE or Bluetooth Classic
 * connection.
 * </p>
 */
public class MainDisconnectionRequest extends Request<Void, Void, Void> {

    /**
     * <p>
     * Creates a request which asks to disconnect the device.
     * </p>
     */
    public MainDisconnectionRequest() {
        // No listener is given, so nothing receives the outcome of this request.
        super(RequestType.DISCONNECT_DEVICE, null);
    }

    @Override
    public void run(Context context) {
        TransportManager.getInstance().disconnectMainConnection();
        // Completion is reported right after the disconnect call returns, without waiting for the
        // link to close.
        onComplete(null);
    }

    @Override
    protected void onEnd() {
        //Do nothing.
    }

}
