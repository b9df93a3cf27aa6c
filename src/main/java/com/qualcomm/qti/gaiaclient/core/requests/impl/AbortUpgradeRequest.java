package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.UpgradeClient;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * <p>
 * Define a request which aim is to abort a DFU session.
 * </p>
 */
public class AbortUpgradeRequest extends Request<Void, Void, Void> {

    /**
     * <p>
     * Creates a request which aim is to abort a DFU session.
     * </p>
     *
     * @param listener the listener which will react to the request.
     */
    public AbortUpgradeRequest(RequestListener<Void, Void, Void> listener) {
        // The abort is filed under the upgrade request type, the same type the other DFU requests
        // here use.
        super(RequestType.START_UPGRADE, listener);
    }

    @Override
    public void run(Context context) {
        UpgradeClient upgradeClient = (UpgradeClient) GaiaProtocolClient.getPlugin(Feature.DFU);
        // getPlugin can return null for the DFU feature; the request then fails with a null error,
        // since the error type is Void.
        if (upgradeClient != null) {
            upgradeClient.abort();
            // Completion is reported as soon as abort() returns.
            onComplete(null);
        } else {
            onError(null);
        }
    }

    @Override
    protected void onEnd() {
        //Do nothing.
    }

}
