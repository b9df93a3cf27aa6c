/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.data.upgrade;

/** Why an upgrade failed. */
public final class UpgradeFail {
    private final String mMessage;

    public UpgradeFail(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
