/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth.data;

import java.util.List;

/** The transport the main connection uses. */
public enum Transport {
    /** Bluetooth classic: an RFCOMM socket to the GAIA service. */
    BR_EDR;

    /** The transport the services call for, or null when the device offers no GAIA service. */
    public static Transport getMainTransport(List<UUIDServices> uuidServices) {
        return uuidServices.contains(UUIDServices.GAIA) ? BR_EDR : null;
    }
}
