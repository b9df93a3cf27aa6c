/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia.data;

/** The voice assistants a device can select. */
public enum VoiceAssistant {
    NONE
}
