/*
 * Callback base class for earbud events. Every method has an empty body, so a subclass overrides
 * only the events it needs and the rest are silently ignored. Since nothing is abstract, a
 * listener built with no overrides compiles and reacts to nothing.
 */
package caltavo.kissb.com.listener;

import android.bluetooth.BluetoothDevice;

import caltavo.kissb.com.models.ANCGain;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.EncMode;

public abstract class MessageListener {
    public void onUpgradeProgress(float progress){}
    public void onUpgradeFinished() {}
    public void onDataTransfored() {}
    public void onA2dpServiceConnected() {}
    /**
     * Both sides arrive in one call as plain ints; no range or validity check happens at this
     * level.
     */
    public void onGetBattery(int left,int right){}
    public void onGetBasicInfo(BasicInfo basicInfo) {}
    public void onGetAncGain(ANCGain gain) {}
    public void onGetVolume(int progress){}
    public void onGetTouchStatus(int touchStatus) {}
    public void onGetEncMode(EncMode encMode){}
    public void onUpgradeFailed() {}
    public void onGetBroadcast() {}
    /**
     * Reports only success or failure; no details about the key that was set travel with it.
     */
    public void onSetKeyCallback(boolean success){}
    public void onKissNotSupported() {}
    public void onEnterDFUMode(boolean success) {};
    public void onDeviceBonded(BluetoothDevice bluetoothDevice) {}
    public void onBleDeviceConnected(String address) {}
    public void onBleDeviceDisconnected() {}
    public void onA2dpStateChanged(boolean connected) {};
}
