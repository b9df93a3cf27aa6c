/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.subscribers;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;

/** Learns of the main connection's states and failures. */
public interface ConnectionSubscriber {
    void onConnectionStateChanged(String address, ConnectionState state);

    void onConnectionError(String address, BluetoothStatus reason);
}
