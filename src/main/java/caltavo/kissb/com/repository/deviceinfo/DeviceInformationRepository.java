package caltavo.kissb.com.repository.deviceinfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qualcomm.qti.gaiaclient.core.gaia.data.ApiVersion;
import com.qualcomm.qti.gaiaclient.core.subscribers.DeviceInformationSubscriber;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;

import caltavo.kissb.com.repository.Resource;

/** The connected device's information: its API version, which it gives on each connection. */
public class DeviceInformationRepository implements DeviceInformationSubscriber {
    private static final DeviceInformationRepository INSTANCE = new DeviceInformationRepository();

    private final MutableLiveData<Resource<ApiVersion, InfoReason>> apiVersion =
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
        apiVersion.setValue(new Resource<>(null, InfoReason.NOT_SUPPORTED));
    }
}
