/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth.data;

/** The outcome of starting a Bluetooth operation. */
public enum BluetoothStatus {
    /** The operation started; its result comes later. */
    IN_PROGRESS,
    /** Bluetooth is missing or off. */
    NO_BLUETOOTH,
    /** No device answers at that address, or it offers no GAIA service. */
    DEVICE_NOT_FOUND,
    /** The link to the device could not be opened. */
    CONNECTION_FAILED
}
