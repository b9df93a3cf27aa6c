package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager;
import com.qualcomm.qti.gaiaclient.core.bluetooth.UuidFetcher;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Transport;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.UUIDServices;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.utils.Logger;

import java.util.List;

/**
 * <p>
 * Define a request which aim is to connect to a device when the client does not already know what
 * to use to connect to the device (BLE, or Bluetooth classic).
 * </p>
 */
public class MainConnectionRequest extends ConnectionRequest {

    /** Logic TAG. */
    private static final String TAG = "MainConnectionRequest";

    /** Whether the methods of this class are logged. */
    private static final boolean LOG_METHODS = false;

    /**
     * <p>
     * Creates a request which aim is to connect to a device.
     * </p>
     *
     * @param address the address of the device to connect to.
     * @param listener the listener which will receive the result of the request.
     */
    public MainConnectionRequest(
            String address, RequestListener<Void, Void, BluetoothStatus> listener) {
        super(address, listener);
    }

    @Override
    public void run(Context context) {
        // The connection takes two steps: the device UUID services are fetched first to choose a
        // transport, then the inherited connection runs.
        Logger.log(LOG_METHODS, TAG, "run", "address", getAddress());
        TransportManager transportManager = TransportManager.getInstance();
        BluetoothStatus bluetoothStatus =
                transportManager.fetchUuidServices(context, getAddress(),
                        buildFetcherListener(context));
        // Only IN_PROGRESS means the UUID fetch started; any other status ends the request
        // immediately with that status.
        if (bluetoothStatus != BluetoothStatus.IN_PROGRESS) {
            onError(bluetoothStatus);
        } else {
            // A null progress update marks that the UUID fetch is pending and the connection has
            // not started yet.
            onProgress(null);
        }
    }

    /**
     * <p>
     * Build a {@link UuidFetcher.UuidFetcherListener} which will deal with the result of the UUID
     * fetcher.
     * </p>
     *
     * @param context the context to communicate with the Bluetooth API.
     *
     * @return the listener build.
     */
    private UuidFetcher.UuidFetcherListener buildFetcherListener(final Context context) {
        // The listener keeps the context so that the connection can start once the UUIDs arrive.
        return new UuidFetcher.UuidFetcherListener() {
            @Override
            public void onUuidFetched(List<UUIDServices> uuidServices) {
                Logger.log(LOG_METHODS, TAG, "UuidFetcherListener->onUuidFetched");
                // The transport is chosen from the fetched services rather than from the caller.
                Transport transport = Transport.getMainTransport(uuidServices);
                runConnection(context, transport);
            }

            @Override
            public void onFailed(BluetoothStatus bluetoothStatus) {
                Logger.log(LOG_METHODS, TAG, "UuidFetcherListener->onFailed",
                        "reason", bluetoothStatus);
                // A failed UUID fetch ends this request with the fetcher's status, and no
                // connection is attempted.
                MainConnectionRequest.this.onError(bluetoothStatus);
            }
        };
    }

    /**
     * <p>
     * Runs the connection to the device with the preferred transport to use.
     * </p>
     *
     * @param context the context to access to the Bluetooth API.
     * @param transport the preferred transport to use.
     */
    private void runConnection(Context context, Transport transport) {
        Logger.log(LOG_METHODS, TAG, "runConnection", "transport", transport);
        // The transport is stored before the inherited run so that it is in place when the
        // connection starts.
        setTransport(transport);
        // The parent's run is called, not this class's run, which would start another UUID fetch.
        super.run(context);
    }

}
