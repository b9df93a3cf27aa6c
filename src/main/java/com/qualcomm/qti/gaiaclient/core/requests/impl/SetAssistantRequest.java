package com.qualcomm.qti.gaiaclient.core.requests.impl;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.gaia.Feature;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.VoiceUIClient;
import com.qualcomm.qti.gaiaclient.core.gaia.data.VoiceAssistant;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.common.RequestType;
import com.qualcomm.qti.gaiaclient.core.requests.common.SetRequest;

/**
 * <p>
 * Define a request which aim is to select the voice assistant.
 * </p>
 */
public class SetAssistantRequest extends SetRequest<VoiceAssistant> {

    /**
     * <p>
     * Creates a request which aim is to select the voice assistant among the installed assistants
     * on the device.
     * </p>
     *
     * @param assistant the assistant to select.
     * @param listener the listener which will receive the result of the request.
     */
    public SetAssistantRequest(
            VoiceAssistant assistant, RequestListener<VoiceAssistant, Void, Void> listener) {
        // The assistant is kept as the value to set and is read back in run.
        super(RequestType.SET_ASSISTANT, listener, assistant);
    }

    @Override
    public void run(Context context) {
        // getPlugin can return null for the voice UI feature; the request then fails with a null
        // error.
        VoiceUIClient voiceUIClient = (VoiceUIClient) GaiaProtocolClient.getPlugin(Feature.VOICE_UI);
        if (voiceUIClient != null) {
            voiceUIClient.setSelectedAssistant(getValue());
            // This calls the one-argument completion with null, so the listener receives null here
            // and not the stored assistant.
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
