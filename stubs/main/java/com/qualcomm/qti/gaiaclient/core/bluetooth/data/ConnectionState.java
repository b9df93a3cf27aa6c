/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth.data;

/** The state of the main connection. */
public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTED
}
