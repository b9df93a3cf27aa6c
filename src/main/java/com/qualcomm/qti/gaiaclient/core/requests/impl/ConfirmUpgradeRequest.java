package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.UpgradeClient;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * <p>
 * Define a request which aim is to confirm to a DFU protocol handler that the UI is ready to
 * continue the DFU or not.
 * </p>
 */
public class ConfirmUpgradeRequest extends Request<Void, Void, Void> {

    /** The confirmation object that contains some information about the current upgrade. */
    private final UpgradeConfirmation mConfirmation;

    /** <code>true</code> to continue the upgrade, <code>false</code> otherwise. */
    private final boolean isConfirmed;

    /**
     * <p>
     * Creates a request which aim is to confirm to a DFU protocol handler that the UI is ready to
     * continue the DFU or not.
     * </p>
     *
     * @param confirmation the confirmation object. Contains some information about the upgrade.
     * @param confirmed <code>true</code> to continue the upgrade, <code>false</code> otherwise.
     * @param listener the listener which will react to the request.
     */
    public ConfirmUpgradeRequest(UpgradeConfirmation confirmation, boolean confirmed,
            RequestListener<Void, Void, Void> listener) {
        // This request shares the upgrade request type with the start and abort requests.
        super(RequestType.START_UPGRADE, listener);
        mConfirmation = confirmation;
        isConfirmed = confirmed;
    }

    @Override
    public void run(Context context) {
        // Without a DFU plugin there is nothing to answer, so the request fails with a null error.
        UpgradeClient upgradeClient = (UpgradeClient) GaiaProtocolClient.getPlugin(Feature.DFU);
        if (upgradeClient != null) {
            // The confirmation object is handed back together with the decision; false asks the
            // plugin not to continue the upgrade.
            upgradeClient.confirm(mConfirmation, isConfirmed);
            // Completion only means the answer was passed to the plugin; the upgrade outcome is
            // not reported here.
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
