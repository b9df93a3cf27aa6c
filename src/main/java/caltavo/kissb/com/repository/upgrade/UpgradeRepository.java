/*
 * A singleton bridge between the screens and the GAIA upgrade requests: startUpgrade,
 * confirmUpgrade and abortUpgrade send requests, and the subscriber callbacks feed results into
 * the current LiveData. prepare must come before any request, because requestManager is null
 * before it and after release. end swaps in a new LiveData after posting the final result, so an
 * observer must call getUpgradeData again for each new upgrade.
 */
package caltavo.kissb.com.repository.upgrade;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeInfo;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.impl.AbortUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.requests.impl.ConfirmUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.requests.impl.StartUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;
import com.qualcomm.qti.gaiaclient.core.subscribers.UpgradeSubscriber;

import caltavo.kissb.com.repository.Result;
import caltavo.kissb.com.repository.ResultStatus;

/**
 * The V3 upgrade: IN_PROGRESS results carry the upload progress and the confirmations the device
 * asks for; SUCCESS or FAIL ends an upgrade, and the next one gets a new LiveData. A request that
 * cannot run, and an abort, end it with FAIL and no reason.
 */
public class UpgradeRepository implements UpgradeSubscriber {
    private static final UpgradeRepository INSTANCE = new UpgradeRepository();

    private RequestManager requestManager;
    private MutableLiveData<Result<UpgradeInfo, UpgradeFail>> upgradeData = new MutableLiveData<>();

    /**
     * Shared by the start and confirm requests. Only an error matters here, and it ends the
     * upgrade with FAIL and no reason; completion and progress come through the subscriber
     * callbacks instead.
     */
    private final RequestListener<Void, Void, Void> endOnError = new RequestListener<Void, Void, Void>() {
        @Override
        public void onComplete(Void result) {
        }

        @Override
        public void onError(Void error) {
            end(null, ResultStatus.FAIL);
        }

        @Override
        public void onProgress(Void progress) {
        }
    };

    public static UpgradeRepository getInstance() {
        return INSTANCE;
    }

    public static void prepare(PublisherManager publisherManager, RequestManager requestManager) {
        INSTANCE.requestManager = requestManager;
        publisherManager.subscribe(INSTANCE);
    }

    public static void release(PublisherManager publisherManager) {
        publisherManager.unsubscribe(INSTANCE);
        INSTANCE.requestManager = null;
    }

    public LiveData<Result<UpgradeInfo, UpgradeFail>> getUpgradeData() {
        return upgradeData;
    }

    public void startUpgrade(Context context, Uri uri) {
        requestManager.request(context, new StartUpgradeRequest(uri, endOnError));
    }

    public void confirmUpgrade(Context context, UpgradeConfirmation confirmation, boolean confirmed) {
        requestManager.request(context, new ConfirmUpgradeRequest(confirmation, confirmed, endOnError));
    }

    public void abortUpgrade(Context context) {
        // The abort request is given no listener, and FAIL is posted at once instead of waiting
        // for the device.
        requestManager.request(context, new AbortUpgradeRequest(null));
        end(null, ResultStatus.FAIL);
    }

    @Override
    public void onUpgradeInfo(UpgradeInfo info) {
        // Progress and confirmation requests both arrive here as IN_PROGRESS data, and the same
        // LiveData is kept for the rest of the upgrade.
        upgradeData.setValue(new Result<>(info, null, ResultStatus.IN_PROGRESS));
    }

    @Override
    public void onUpgradeComplete() {
        end(null, ResultStatus.SUCCESS);
    }

    @Override
    public void onUpgradeError(UpgradeFail fail) {
        end(fail, ResultStatus.FAIL);
    }

    /**
     * Sets the final value on the old LiveData first, so its observers see the end. It then
     * replaces the LiveData, so the next upgrade starts with no stale value.
     */
    private void end(UpgradeFail fail, ResultStatus status) {
        upgradeData.setValue(new Result<>(null, fail, status));
        upgradeData = new MutableLiveData<>();
    }
}
