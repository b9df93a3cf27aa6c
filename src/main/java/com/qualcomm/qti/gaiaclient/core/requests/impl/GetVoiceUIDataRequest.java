package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.VoiceUIClient;
import com.qualcomm.qti.gaiaclient.core.requests.common.Request;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;

/**
 * <p>
 * Define a request which asks to the voice UI plugin to fetch all the plugin data.
 * </p>
 */
public class GetVoiceUIDataRequest extends Request<Void, Void, Void> {

    /**
     * <p>
     * Creates a request which asks to the voice UI plugin to fetch all the plugin data.
     * </p>
     *
     * @param listener the listener which will react to the request.
     */
    public GetVoiceUIDataRequest(RequestListener<Void, Void, Void> listener) {
        super(RequestType.FETCH_VOICE_UI_DATA, listener);
    }

    @Override
    public void run(Context context) {
        // getPlugin can return null for the voice UI feature; the request then fails with a null
        // error.
        VoiceUIClient plugin = (VoiceUIClient) GaiaProtocolClient.getPlugin(Feature.VOICE_UI);
        if (plugin != null) {
            // fetchAll() is only started here; the voice UI data is not returned through this
            // request.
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
