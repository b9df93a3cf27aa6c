/*
 * A singleton that turns GAIA connection requests and connection-state callbacks into Results for
 * one tracked device. prepare must run before connect, because connect uses requestManager;
 * release unsubscribes and clears both managers. connect stores the device and starts a fresh
 * LiveData, so later callbacks for that address reach only the newest caller. Callbacks for any
 * other address are dropped.
 */
package caltavo.kissb.com.repository.connection;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.impl.MainConnectionRequest;
import com.qualcomm.qti.gaiaclient.core.requests.impl.MainDisconnectionRequest;
import com.qualcomm.qti.gaiaclient.core.subscribers.ConnectionSubscriber;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;

import caltavo.kissb.com.repository.Result;
import caltavo.kissb.com.repository.ResultStatus;

/**
 * The V3 path's connection to a device. Each connect gives its own LiveData: IN_PROGRESS while
 * connecting, then SUCCESS with the device's state, or FAIL with the BluetoothStatus.
 */
public class ConnectionRepository implements ConnectionSubscriber {
    private static final ConnectionRepository INSTANCE = new ConnectionRepository();

    private PublisherManager publisherManager;
    private RequestManager requestManager;
    private Device device;
    private MutableLiveData<Result<Device, BluetoothStatus>> connection = new MutableLiveData<>();

    public static ConnectionRepository getInstance() {
        return INSTANCE;
    }

    public static void prepare(PublisherManager publisherManager, RequestManager requestManager) {
        INSTANCE.publisherManager = publisherManager;
        INSTANCE.requestManager = requestManager;
        publisherManager.subscribe(INSTANCE);
    }

    /**
     * A second call does no harm, because the null check skips the unsubscribe once the managers
     * are cleared.
     */
    public static void release() {
        if (INSTANCE.publisherManager != null) {
            INSTANCE.publisherManager.unsubscribe(INSTANCE);
        }
        INSTANCE.publisherManager = null;
        INSTANCE.requestManager = null;
    }

    /**
     * connection is replaced before the first update, so a previous caller's LiveData stops
     * receiving. The IN_PROGRESS value is set synchronously, and LiveData.setValue needs the main
     * thread.
     */
    public LiveData<Result<Device, BluetoothStatus>> connect(Context context, Device device) {
        this.device = device;
        connection = new MutableLiveData<>();
        update(ConnectionState.CONNECTING, null, ResultStatus.IN_PROGRESS);
        requestManager.request(context, new MainConnectionRequest(device.getAddress(),
                new RequestListener<Void, Void, BluetoothStatus>() {
                    @Override
                    public void onComplete(Void result) {
                    }

                    @Override
                    public void onError(BluetoothStatus status) {
                        // The request itself failed, so the result is FAIL with state DISCONNECTED
                        // and the status as the reason.
                        update(ConnectionState.DISCONNECTED, status, ResultStatus.FAIL);
                    }

                    @Override
                    public void onProgress(Void progress) {
                    }
                }));
        return connection;
    }

    public void disconnect(Context context) {
        requestManager.request(context, new MainDisconnectionRequest());
    }

    @Override
    public void onConnectionStateChanged(String address, ConnectionState state) {
        if (device != null && device.getAddress().equals(address)) {
            // Every state other than CONNECTING counts as SUCCESS, DISCONNECTED included, so a
            // dropped link arrives as SUCCESS with state DISCONNECTED; observers have to read the
            // device state.
            update(state, null, state == ConnectionState.CONNECTING
                    ? ResultStatus.IN_PROGRESS : ResultStatus.SUCCESS);
        }
    }

    @Override
    public void onConnectionError(String address, BluetoothStatus reason) {
        if (device != null && device.getAddress().equals(address)) {
            update(ConnectionState.DISCONNECTED, reason, ResultStatus.FAIL);
        }
    }

    /**
     * Builds a new Device each time instead of changing the stored one, so values already emitted
     * keep their state. device must be set, and connect sets it before its first update.
     */
    private void update(ConnectionState state, BluetoothStatus reason, ResultStatus status) {
        connection.setValue(new Result<>(new Device(device.getName(), device.getAddress(), state),
                reason, status));
    }
}
