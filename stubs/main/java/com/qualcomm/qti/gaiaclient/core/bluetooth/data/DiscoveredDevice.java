/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth.data;

import android.bluetooth.BluetoothDevice;

/** A device found by a discovery. */
public final class DiscoveredDevice {
    private final BluetoothDevice mDevice;

    public DiscoveredDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
