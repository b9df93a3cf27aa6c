/*
 * A singleton subscriber that reports the API version, or NOT_SUPPORTED when the query fails,
 * through LiveData. It listens to connection changes only to swap in a new LiveData on CONNECTING.
 * Callers must therefore call getApiVersion after connecting starts, because a reference taken
 * earlier keeps the old value and gets no more updates.
 */
package caltavo.kissb.com.repository.deviceinfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.gaia.data.ApiVersion;
import com.qualcomm.qti.gaiaclient.core.subscribers.ConnectionSubscriber;
import com.qualcomm.qti.gaiaclient.core.subscribers.DeviceInformationSubscriber;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;

import caltavo.kissb.com.repository.Resource;

/**
 * The connected device's information: its API version, which it gives on each connection. Each
 * connection gets a new LiveData, so that an observer waits for that device's answer.
 */
public class DeviceInformationRepository implements DeviceInformationSubscriber, ConnectionSubscriber {
    private static final DeviceInformationRepository INSTANCE = new DeviceInformationRepository();

    private MutableLiveData<Resource<ApiVersion, InfoReason>> apiVersion =
            new MutableLiveData<>();

    public static DeviceInformationRepository getInstance() {
        return INSTANCE;
    }

    public static void prepare(PublisherManager publisherManager) {
        publisherManager.subscribe(INSTANCE);
    }

    public static void release(PublisherManager publisherManager) {
        publisherManager.unsubscribe(INSTANCE);
    }

    public LiveData<Resource<ApiVersion, InfoReason>> getApiVersion() {
        return apiVersion;
    }

    @Override
    public void onApiVersion(ApiVersion version) {
        apiVersion.setValue(new Resource<>(version, null));
    }

    @Override
    public void onApiVersionError() {
        // The error carries no detail, so every failure maps to NOT_SUPPORTED.
        apiVersion.setValue(new Resource<>(null, InfoReason.NOT_SUPPORTED));
    }

    @Override
    public void onConnectionStateChanged(String address, ConnectionState state) {
        if (state == ConnectionState.CONNECTING) {
            // No value is set on the new LiveData, so an observer sees nothing until this
            // connection's answer or error arrives.
            apiVersion = new MutableLiveData<>();
        }
    }

    /**
     * Errors need no reset here; the next CONNECTING does it.
     */
    @Override
    public void onConnectionError(String address, BluetoothStatus reason) {
    }
}
