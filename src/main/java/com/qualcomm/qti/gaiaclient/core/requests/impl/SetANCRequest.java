package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import androidx.core.util.Pair;

import com.qualcomm.qti.gaiaclient.core.ANCInfo;
import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.ANCClient;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;
import com.qualcomm.qti.gaiaclient.core.requests.common.SetRequest;

/**
 * <p>
 * Define a request which asks to the ANC plugin to set data.
 * </p>
 */
public class SetANCRequest extends SetRequest<Pair<ANCInfo, Object>> {

    /**
     * <p>
     * Creates a request which asks to the ANC plugin to set data.
     * </p>
     *
     * @param listener the listener which will react to the request.
     * @param ancInfo the subfeature to update.
     * @param value the value to set.
     */
    public SetANCRequest(RequestListener<Pair<ANCInfo, Object>, Void, Void> listener,
            ANCInfo ancInfo, Object value) {
        // The sub-feature and its value are packed into one pair so that the base class can store
        // them as a single value.
        super(RequestType.SET_ANC_INFO, listener, new Pair<>(ancInfo, value));
    }

    @Override
    public void run(Context context) {
        ANCClient plugin = (ANCClient) GaiaProtocolClient.getPlugin(Feature.ANC);
        if (plugin != null) {
            Pair<ANCInfo, Object> data = getValue();
            // The value is passed on as an Object, and the plugin gets no type check from this
            // request.
            plugin.setANCInfo(data.first, data.second);
            // The no-argument completion reports the stored pair back to the listener.
            onComplete();
        } else {
            // Without an ANC plugin the request fails with a null error, and nothing is set.
            onError(null);
        }
    }

    @Override
    protected void onEnd() {
        //Do nothing.
    }

}
