/*
 * Runs a legacy Bluetooth LE scan for nearby earbuds and stops at the first acceptable
 * advertisement. startLeScanAndConnect stores the callback, clears hasFound, starts the scan and
 * arms a 16-second timer. onLeScan drops weak or late results and parses the manufacturer-specific
 * advertising structure for a product code, an address and battery levels. From these it builds an
 * EarBud and hands it to the callback after stopLeScan has ended the scan and cancelled the timer.
 * If nothing matches, the timer stops the scan itself and calls onScanedFinished on the Timer
 * thread. The callback, hasFound and scanTimer fields are shared by the scan callback thread, the
 * Timer thread and callers.
 */
package caltavo.kissb.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.kiss.qti.libraries.gaia.GaiaUtils;

import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.util.StringUtil;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BleScannerManager {
    private BluetoothAdapter adapter;
    private Timer scanTimer;
    /**
     * Scan window in milliseconds: 1000 * 16 = 16000, after which onScanedFinished fires if no
     * device was accepted.
     */
    private static final int SCAN_TIME = 1000 * 16;
    public interface OnDeviceFoundCallback {
        void onDeviceFound(EarBud earBud);
        void onScanedFinished();
    }

    private List<String> connectedDevice;
    private static BleScannerManager mInstance;
    private BleScannerManager() {
         adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The single instance is created on the first call and reused afterwards, so scan state
     * carries over between callers.
     */
    public static BleScannerManager getInstance() {
        if (mInstance == null) {
            mInstance = new BleScannerManager();
        }
        return mInstance;
    }

    /**
     * Results must be strictly stronger than this: -65 dBm passes, -70 dBm is dropped.
     */
    private int minRssi = -70;
    private boolean hasFound = false;
    private OnDeviceFoundCallback callback;
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // hasFound blocks further results once one device has been reported, until the next
            // startLeScanAndConnect resets it.
            if (rssi > minRssi && !hasFound) {
                Log.d("scan", "onscaned" + StringUtil.byte2hex(scanRecord));
                // True only when the first manufacturer record carries one of the product codes
                // listed in filterScanRecord.
                if (filterScanRecord(scanRecord)) {
                    String address = getMac(scanRecord);
                    int product = getProduct(scanRecord);
                    // Products in this set are accepted whether or not they are bonded, and are
                    // marked as 3040 models with both sides found; other listed products take the
                    // bonded-only path below.
                    if (product == VTProduct.KB522_3040_COMMON_S || product == VTProduct.KB522_3040_COMMON || product == VTProduct.KB522_3040_GKO || product == VTProduct.H16 || product == VTProduct.KB522_3040_NA || product == VTProduct.H19 || product == VTProduct.H16_TSO || product == VTProduct.H16_PNK || product == VTProduct.H19_B || product == VTProduct.H26E || product == VTProduct.KB522_3040_COMMON_S || product == VTProduct.H16E || product == VTProduct.HSN || product == VTProduct.H16E_PNK || product == VTProduct.H19E) {
                        if (callback != null) {
                            Log.d("DDD", "product" + product);
                            EarBud newBud = new EarBud();
                            newBud.setMacAddress(device.getAddress());
                            newBud.setIs3040(true);
                            newBud.setProduct(product);
                            newBud.setProductName(getNameByProduct(product));
                            newBud.setLeftFound(true);
                            newBud.setRightFound(true);
                            newBud.setLeftBattery(getLeftBattery(scanRecord));
                            newBud.setRightBattery(getRightBattery(scanRecord));
                            // getCaseStatus reads a signed byte, so a status byte of 0xFF gives -1
                            // and keeps both sides marked found. Any other value, including the 0
                            // returned when the field is absent, marks the device as needing an
                            // update with neither side found.
                            if ((product == VTProduct.KB522_3040_GKO || product == VTProduct.KB522_3040_NA) && getCaseStatus(scanRecord) != -1) {
                                newBud.setNeedUpdate(true);
                                newBud.setLeftFound(false);
                                newBud.setRightFound(false);
                            }
                            // Stopping first cancels the pending timer before the callback runs,
                            // and hasFound drops any results already queued.
                            stopLeScan();
                            hasFound = true;
                            callback.onDeviceFound(newBud);
                        }
                    } else {
                        // The bond check uses the address parsed from the advertisement by getMac,
                        // while the EarBud keeps the address the platform reports for the device.
                        if (isDeviceBonded(address)) { // bonded device found
                            if (callback != null) {
                                EarBud newBud = new EarBud();
                                newBud.setMacAddress(device.getAddress());
                                newBud.setProduct(product);
                                newBud.setProductName(getNameByProduct(product));
                                newBud.setLeftBattery(getLeftBattery(scanRecord));
                                newBud.setRightBattery(getRightBattery(scanRecord));
                                newBud.setRssi(rssi);
                                Log.d("add", newBud.getLeftBattery() + ":" + newBud.getRightBattery());
                                stopLeScan();
                                hasFound = true;
                                callback.onDeviceFound(newBud);
                            }
                        }
                    }
                } else { // no manufacturer data: detect 3040 by name or old advertising record
                    Log.d("SCAN", "is 3040" + StringUtil.byte2hex(scanRecord) + device.getName());
                    // && binds tighter than ||, so a device with no name still matches when its
                    // record begins with oldScanRecord.
                    if (device.getName() != null && device.getName().contains("TE-D01gv") || is3040OldScanRecord(scanRecord)) {
                        Log.d("SCAN", "is 3040");
                        EarBud newbud = new EarBud();
                        newbud.setMacAddress(device.getAddress());
                        newbud.setProduct(VTProduct.KB522_3040_COMMON);
                        newbud.setProductName(getNameByProduct(VTProduct.KB522_3040_COMMON));
                        newbud.setLeftFound(false);
                        newbud.setRightFound(false);
                        // Such a device is always reported as the common 3040 product, needing an
                        // update and with neither side found.
                        newbud.setNeedUpdate(true);
                        newbud.setIs3040(true);
                        hasFound = true;
                        stopLeScan();
                        if (callback != null) {
                            callback.onDeviceFound(newbud);
                        }
                    }
                }
            }
        }
    };

    public void stopLeScan() {
        // Safe to call when no scan or timer is active; clearing scanTimer lets the next start arm
        // a fresh timer.
        adapter.stopLeScan(leScanCallback);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public void startLeScanAndConnect(OnDeviceFoundCallback callback, List<String> connectedDevices) {
        // The callback is replaced on every call, so an earlier caller stops receiving results.
        this.callback = callback;
        hasFound = false;
        adapter.startLeScan(leScanCallback);
        // A call made while a timer is pending keeps the first deadline. The task reports to the
        // callback passed in the latest call, on the Timer thread.
        if (scanTimer == null) {
            final Timer timer = new Timer();
            scanTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    adapter.stopLeScan(leScanCallback);
                    // Clearing the field first lets a start made from the callback create a fresh
                    // timer; a field already cleared by stopLeScan or refilled by a new start is left.
                    timer.cancel();
                    if (scanTimer == timer) {
                        scanTimer = null;
                    }
                    if (BleScannerManager.this.callback != null) {
                        BleScannerManager.this.callback.onScanedFinished();
                    }
                }
            }, SCAN_TIME);
        }
        connectedDevice = null;
    }

    boolean isDeviceBonded(String mac) {
        boolean bonded = false;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(mac)) {
                bonded = true;
                break;
            }
        }
        return bonded;
    }

    /**
     * i must be the length byte of an advertising structure, with the structure's type at i+1;
     * 0xFF is the manufacturer-specific data type in the Bluetooth advertising format. lastOffset
     * is the farthest index past i the caller will read, so the bounds check covers that read.
     * Example: getMac passes 12, which covers the fixed byte at i+12 and the address at i+4 to
     * i+9.
     */
    private boolean isManufacturerRecord(byte[] scanRecord, int i, int lastOffset) {
        return i >= 0 && i + lastOffset < scanRecord.length
                && scanRecord[i + 1] == (byte) 0xFF
                && scanRecord[i + 2] == (byte) 0xDC
                && scanRecord[i + 3] == (byte) 0x08
                && scanRecord[i + 12] == (byte) 0x02;
    }

    String getMac(byte[] scanRecord) {
        // Advertising data is a series of length-prefixed structures; the length byte is read
        // unsigned, and the loop moves past it and its payload. Example: a structure at 0 with
        // length 2 puts the next one at 3.
        for (int i = 0; i < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
            if (isManufacturerRecord(scanRecord, i, 12)) {
                byte[] mac = new byte[6];
                System.arraycopy(scanRecord, i + 4, mac, 0, 6);
                return StringUtil.byteToMac(mac);
            }
        }
        return "";
    }

    int getProduct(byte[] scanRecord) {
        // Falls back to 1 when no matching manufacturer record exists.
        int result = 1;
        for (int i = 0; i < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
            if (isManufacturerRecord(scanRecord, i, 14)) {
                // The product code is the two bytes starting at i+13, read by GaiaUtils.
                result = GaiaUtils.extractIntFromByteArray(scanRecord, i + 13, 2, false);

                break;
            }
        }
        return result;
    }

    int getLeftBattery(byte[] scanRecord) {
        int battery = 0;
        for (int i = 0; i < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
            if (isManufacturerRecord(scanRecord, i, 16)) {
                // The byte is signed, so values are clamped into 0..100. Example: 0xFF reads as -1
                // and becomes 0.
                battery = scanRecord[i + 16];
                break;
            }
        }
        if (battery < 0) {
            battery = 0;
        }
        if (battery > 100) battery = 100;
        return battery;
    }

    int getRightBattery(byte[] scanRecord) {
        // Unlike the left level, this value is returned as the raw signed byte, so it can range
        // from -128 to 127.
        byte battery = 0;
        for (int i = 0; i < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
            if (isManufacturerRecord(scanRecord, i, 17)) {
                battery = scanRecord[i + 17];
                break;
            }
        }
        return battery;
    }

    byte[] oldScanRecord = new byte[]{2, 1, 26, 3, 3, 15, 24, 18, 9, 76, 69, 45, 65, 86, 73, 79, 84, 32, 84, 69, 45, 68, 48, 49, 103, 118};

    /**
     * Matches when scanRecord begins with every byte of oldScanRecord; a shorter record cannot
     * match.
     */
    boolean is3040OldScanRecord(byte[] scanRecord) {
        boolean is = true;
        if (scanRecord.length < oldScanRecord.length) {
            return false;
        }
        for (int i = 0; i < oldScanRecord.length; i++) {
            if (scanRecord[i] != oldScanRecord[i]) {
                is = false;
                break;
            }
        }
        return is;
    }

    byte getCaseStatus(byte[] scanRecord) {
        byte state;
        for (int i = 0; i < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
            // A zero length byte marks the end of the used advertising data, so the walk stops
            // there and 0 is returned.
            if (scanRecord[i] == 0) {
                state = 0;
                break;
            }
            if (isManufacturerRecord(scanRecord, i, 19)) {
                // The status is the signed byte at i+19.
                state = scanRecord[i + 19];
                return state;
            }
        }
        return 0;
    }

    boolean filterScanRecord(byte[] scanRecord) {
        boolean is = false;
        for (int i = 0; i < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
            // A zero length byte ends the walk, as in getCaseStatus.
            if (scanRecord[i] == 0) {
                break;
            }
            if (isManufacturerRecord(scanRecord, i, 14)) {
                Log.d("DDDD", "is");
                int product = getProduct(scanRecord);
                switch (product) {
                    case VTProduct.KB522:
                    case VTProduct.MARK2:
                    case VTProduct.H12:
                    case VTProduct.KB522_3040_COMMON:
                    case VTProduct.KB522_3040_GKO:
                    case VTProduct.KB522_3040_NA:
                    case VTProduct.KKC331_YELLOW:
                    case VTProduct.H16:
                    case VTProduct.H19:
                    case VTProduct.H16_PNK:
                    case VTProduct.H16_TSO:
                    case VTProduct.H19_B:
                    case VTProduct.KB522_3040_COMMON_S:
                    case VTProduct.H26E:
                    case VTProduct.H16E:
                    case VTProduct.H19E:
                    case VTProduct.HSN:
                    case VTProduct.H16E_PNK:
                    case VTProduct.KB522_NEW:
                        is = true;
                        break;
                    default:
                        break;
                }
                // Only the first manufacturer record is examined; its product decides the result
                // even if later records exist.
                break;
            }
        }
        return is;
    }

    String getNameByProduct(int product) {
        // Codes not listed below keep this fallback string. KB522_3040_COMMON and
        // KB522_3040_COMMON_S map to the same name.
        String productName = "Unkonwn";
        switch (product) {
            case VTProduct.KB522:
                productName = "TE-D01g";
                break;
            case VTProduct.MARK2:
                productName = "TE-D01d mk2";
                break;
            case VTProduct.H12:
                productName = "TE-D01i";
                break;
            case VTProduct.KB522_3040_COMMON:
                productName = "TE-D01gv";
                break;
            case VTProduct.KB522_3040_GKO:
                productName = "TE-D01gv-gko";
                break;
            case VTProduct.KB522_3040_NA:
                productName = "TE-D01gv-na";
                break;
            case VTProduct.KKC331_YELLOW:
                productName = "TE-D01d mk2-TQ";
                break;
            case VTProduct.H16:
                productName = "TE-BD21j";
                break;
            case VTProduct.H19:
                productName = "TE-D01m";
                break;
            case VTProduct.H16_PNK:
                productName = "TE-BD21j-pnk";
                break;
            case VTProduct.H16_TSO:
                productName = "TE-BD21j-SKA";
                break;
            case VTProduct.H19_B:
                productName = "TE-D01m-ela";
                break;
            case VTProduct.KB522_3040_COMMON_S:
                productName = "TE-D01gv";
                break;
            case VTProduct.H26E:
                productName = "TE-D01p-00";
                break;
            case VTProduct.H16E:
                productName = "TE-BD21j-ltd";
                break;
            case VTProduct.H19E:
                productName = "TE-D01m2";
                break;
            case VTProduct.HSN:
                productName = "TE-BD21j-hsn";
                break;
            case VTProduct.H16E_PNK:
                productName = "TE-BD21j-ltdpnk";
                break;
            case VTProduct.KB522_NEW:
                productName = "TE-D01gs";
                break;

        }
        return productName;
    }

}
