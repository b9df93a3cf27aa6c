package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.DiscoveredDevice;
import com.qualcomm.qti.gaiaclient.core.bluetooth.discovery.BondedDevicesFetcher;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

import java.util.List;

/**
 * <p>
 * Define a request which aim is to fetch the Bluetooth bonded devices. Once the request is
 * completed the registered listener will be notified with the list of bonded devices.
 * </p>
 */
public class GetBondedDevicesRequest extends Request<List<DiscoveredDevice>, Void, BluetoothStatus> {

    /**
     * <p>
     * Creates a request which gets the list of the bonded devices.
     * </p>
     *
     * @param listener the listener which will receive the result of the request.
     */
    public GetBondedDevicesRequest(
            RequestListener<List<DiscoveredDevice>, Void, BluetoothStatus>listener) {
        super(RequestType.GET_BONDED_DEVICES, listener);
    }

    @Override
    public void run(Context context) {
        // get() returns a status at once, while the bonded device list arrives later through the
        // callback, which completes the request.
        BluetoothStatus bluetoothStatus = new BondedDevicesFetcher(
                bondedDevices -> GetBondedDevicesRequest.this.onComplete(bondedDevices)).get(context);
        // Any status other than IN_PROGRESS means the fetch did not start, so it is reported as
        // the error.
        if (bluetoothStatus != BluetoothStatus.IN_PROGRESS) {
            onError(bluetoothStatus);
        } else {
            // A null progress update signals that the fetch is running and the callback is still
            // due.
            onProgress(null);
        }
    }

    @Override
    protected void onEnd() {
        //Do nothing.
    }

}
