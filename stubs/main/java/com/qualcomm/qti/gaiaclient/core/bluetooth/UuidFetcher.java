/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.UUIDServices;

import java.util.List;

/**
 * Learns the services a device offers from its UUIDs: the ones Android knows, or else the ones an
 * SDP query finds. The listener hears of them on the main thread.
 */
public final class UuidFetcher {

    public interface UuidFetcherListener {
        void onUuidFetched(List<UUIDServices> uuidServices);

        void onFailed(BluetoothStatus bluetoothStatus);
    }

    private final Context mContext;
    private final String mAddress;
    private final UuidFetcherListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || !mAddress.equals(device.getAddress())) {
                return;
            }
            mContext.unregisterReceiver(this);
            Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
            if (uuids == null) {
                mListener.onFailed(BluetoothStatus.DEVICE_NOT_FOUND);
            } else {
                mListener.onUuidFetched(UUIDServices.of(uuids));
            }
        }
    };

    public UuidFetcher(Context context, String address, UuidFetcherListener listener) {
        mContext = context;
        mAddress = address;
        mListener = listener;
    }

    /** Starts the fetch: IN_PROGRESS when the listener is to hear of it, else why not. */
    public BluetoothStatus fetch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return BluetoothStatus.NO_BLUETOOTH;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mAddress)) {
            return BluetoothStatus.DEVICE_NOT_FOUND;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> mListener.onUuidFetched(UUIDServices.of(uuids)));
            return BluetoothStatus.IN_PROGRESS;
        }
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
        if (device.fetchUuidsWithSdp()) {
            return BluetoothStatus.IN_PROGRESS;
        }
        mContext.unregisterReceiver(mReceiver);
        return BluetoothStatus.DEVICE_NOT_FOUND;
    }
}
