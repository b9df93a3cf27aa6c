/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.data.upgrade;

/** What a device asks the user to confirm during an upgrade; on the link it is its ordinal. */
public enum UpgradeConfirmation {
    BATTERY_LOW_ON_DEVICE, TRANSFER_COMPLETE, WARNING_FILE_IS_DIFFERENT, IN_PROGRESS, COMMIT
}
