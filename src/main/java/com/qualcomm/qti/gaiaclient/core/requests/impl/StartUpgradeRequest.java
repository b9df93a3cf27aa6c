package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;
import android.net.Uri;

import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.UpgradeClient;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * <p>
 * Define a request which asks to the DFU plugin to start an upgrade with the given file URI.
 * </p>
 */
public class StartUpgradeRequest extends Request<Void, Void, Void> {

    /** The URI of the file to use to start an upgrade. */
    private Uri mUri;

    /**
     * <p>
     * Creates a request which asks to the DFU plugin to start an upgrade with the given file URI.
     * </p>
     *
     * @param fileUri the URI of the file to load.
     * @param listener the listener which will react to the request.
     */
    public StartUpgradeRequest(Uri fileUri, RequestListener<Void, Void, Void> listener) {
        super(RequestType.START_UPGRADE, listener);
        // The URI is stored as given and is only read when the request runs.
        mUri = fileUri;
    }

    @Override
    public void run(Context context) {
        // Without a DFU plugin no upgrade is started, and the request fails with a null error.
        UpgradeClient upgradeClient = (UpgradeClient) GaiaProtocolClient.getPlugin(Feature.DFU);
        if (upgradeClient != null) {
            // The context is passed with the URI so the plugin receives both to start the upgrade.
            upgradeClient.startUpgrade(context, mUri);
            // Completion means only that the start was handed to the plugin; this request reports
            // no upgrade progress.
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
