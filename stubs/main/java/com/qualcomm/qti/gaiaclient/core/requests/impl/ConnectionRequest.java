/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Transport;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * Starts the main connection to a device over a transport. It completes once the connection has
 * started; the connection's states come through the PublisherManager.
 */
public class ConnectionRequest extends Request<Void, Void, BluetoothStatus> {
    private final String mAddress;
    private Transport mTransport;

    public ConnectionRequest(String address, RequestListener<Void, Void, BluetoothStatus> listener) {
        super(RequestType.CONNECT_DEVICE, listener);
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setTransport(Transport transport) {
        mTransport = transport;
    }

    @Override
    public void run(Context context) {
        BluetoothStatus status = TransportManager.getInstance().connect(mAddress, mTransport);
        if (status == BluetoothStatus.IN_PROGRESS) {
            onComplete(null);
        } else {
            onError(status);
        }
    }

    @Override
    protected void onEnd() {
        //Do nothing.
    }
}
