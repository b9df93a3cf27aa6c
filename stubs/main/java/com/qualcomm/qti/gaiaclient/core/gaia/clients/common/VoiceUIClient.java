/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia.clients.common;

import com.qualcomm.qti.gaiaclient.core.gaia.data.VoiceAssistant;

/** The voice UI plugin; no device here has the voice UI feature, so getPlugin gives none. */
public interface VoiceUIClient {
    void fetchAll();

    void setSelectedAssistant(VoiceAssistant assistant);
}
