/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.subscribers;

import com.qualcomm.qti.gaiaclient.core.gaia.data.ApiVersion;

/** Learns the connected device's API version, or that the device refused to give it. */
public interface DeviceInformationSubscriber {
    void onApiVersion(ApiVersion version);

    void onApiVersionError();
}
