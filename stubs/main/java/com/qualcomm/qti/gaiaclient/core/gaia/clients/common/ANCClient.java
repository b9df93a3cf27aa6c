/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia.clients.common;

import com.qualcomm.qti.gaiaclient.core.ANCInfo;

/** The ANC plugin; no device here has the ANC feature, so getPlugin gives none. */
public interface ANCClient {
    void setANCInfo(ANCInfo info, Object value);

    void fetchAll();
}
