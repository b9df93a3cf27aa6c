package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.ANCClient;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * <p>
 * Define a request which asks to the ANC plugin to fetch all the plugin data.
 * </p>
 */
public class GetANCDataRequest extends Request<Void, Void, Void> {

    /**
     * <p>
     * Creates a request which asks to the ANC plugin to fetch all the plugin data.
     * </p>
     *
     * @param listener the listener which will react to the request.
     */
    public GetANCDataRequest(RequestListener<Void, Void, Void> listener) {
        super(RequestType.FETCH_ANC_DATA, listener);
    }

    @Override
    public void run(Context context) {
        // getPlugin can return null for the ANC feature; the request then fails with a null error.
        ANCClient plugin = (ANCClient) GaiaProtocolClient.getPlugin(Feature.ANC);
        if (plugin != null) {
            // fetchAll() is only started here; the fetched ANC values are not returned through
            // this request.
            plugin.fetchAll();
            // Completion is reported as soon as fetchAll() returns.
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
