/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.subscribers;

import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeInfo;

/** Learns the steps and the end of an upgrade. */
public interface UpgradeSubscriber {
    void onUpgradeInfo(UpgradeInfo info);

    /** The device committed the new image. */
    void onUpgradeComplete();

    void onUpgradeError(UpgradeFail fail);
}
