/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia;

/** The GAIA features a device can have; on the link a feature is its ordinal. */
public enum Feature {
    DFU, ANC, VOICE_UI
}
