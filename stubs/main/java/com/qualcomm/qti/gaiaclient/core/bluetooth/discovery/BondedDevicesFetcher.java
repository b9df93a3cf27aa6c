/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.DiscoveredDevice;

import java.util.ArrayList;
import java.util.List;

/** Lists the bonded devices; the listener gets them on the main thread. */
public final class BondedDevicesFetcher {

    public interface BondedDevicesListener {
        void onBondedDevices(List<DiscoveredDevice> devices);
    }

    private final BondedDevicesListener mListener;

    public BondedDevicesFetcher(BondedDevicesListener listener) {
        mListener = listener;
    }

    public BluetoothStatus get(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return BluetoothStatus.NO_BLUETOOTH;
        }
        List<DiscoveredDevice> devices = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(new DiscoveredDevice(device));
        }
        new Handler(Looper.getMainLooper()).post(() -> mListener.onBondedDevices(devices));
        return BluetoothStatus.IN_PROGRESS;
    }
}
