/*
 * Scans for nearby earbuds over Bluetooth LE for a fixed window and reports what it found through
 * a callback. startLeScanAndConnect loads the paired-device record from preferences and starts the
 * adapter scan. If no window is open, it also schedules a timer that stops the scan after
 * SCAN_TIME ms and hands a copy of foundDevices to the callback. In between, leScanCallback parses
 * each advertisement with the scan-record helpers and adds or updates EarBud entries in
 * foundDevices. Those helpers all walk to the same manufacturer-data structure and read fixed
 * offsets from it. The fields callback, records, foundDevices and scanTimer are shared by the
 * starting thread, the scan callback and the timer thread.
 */
package caltavo.kissb.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.kiss.qti.libraries.gaia.GaiaUtils;

import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.models.PairdDeviceRecord;
import caltavo.kissb.com.util.StringUtil;
import caltavo.kissb.com.util.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewBleScannerManager {
    /**
     * Latest listener passed to startLeScanAndConnect. The scan callback and the timer both read
     * it, so a later call also redirects the report of a window that is already running.
     */
    private OnDeviceFoundCallback callback;
    /**
     * Scan window length in milliseconds, used as the timer delay.
     */
    private static final int SCAN_TIME = 2000;
    /**
     * Non-null while a report is pending; startLeScanAndConnect schedules a new timer only when
     * this is null.
     */
    private Timer scanTimer;
    /**
     * Signal floor in dBm: onLeScan drops results at or below it, so a result at -79 is kept and
     * one at -80 is dropped.
     */
    private int minRssi=-80;
    /**
     * Results of the current window. The list is created on the first start, then cleared rather
     * than replaced on each later start.
     */
    private ArrayList<EarBud> foundDevices = null;
    /**
     * Paired-device record parsed from preferences at each start and consulted when a bonded
     * earbud is first seen.
     */
    private PairdDeviceRecord records;
    private static NewBleScannerManager mInstance;
    private NewBleScannerManager() {

    }

    /**
     * Creates the single shared instance on first call; later calls return the same object along
     * with its scan state.
     */
    public static NewBleScannerManager getInstance() {
        if (mInstance == null) {
            mInstance = new NewBleScannerManager();
        }
        return mInstance;
    }

    /**
     * Stops only the adapter scan; a pending timer still fires and still reports the list to the
     * callback.
     */
    public void stopLeScan() {
        adapter.stopLeScan(leScanCallback);
    }

    /**
     * Each call restarts the adapter scan and empties foundDevices, but a timer is scheduled only
     * when none is pending. Two calls 1500 ms apart therefore give one report, 2000 ms after the
     * first, holding only results seen since the second.
     */
    public void startLeScanAndConnect(final OnDeviceFoundCallback callback, Context context) {
        this.callback = callback;
        // Read again on every start, so a pairing saved since the last scan is seen by the
        // bonded-device path.
        records = JSON.toJavaObject((JSON) JSON.parse(SharePreferenHelper.getPairedDevice(context)), PairdDeviceRecord.class);
        adapter.startLeScan(leScanCallback);
        if (scanTimer==null){
            final Timer timer = new Timer();
            scanTimer = timer;
            // Runs on the Timer's own thread, not the main thread, and reports to the latest
            // callback. It hands over a copy of the list, which later scans clear and refill.
            // Clearing scanTimer first lets the next call, even one from the callback, schedule a
            // new window.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    adapter.stopLeScan(leScanCallback);
                    timer.cancel();
                    if (scanTimer == timer) {
                        scanTimer = null;
                    }
                    if(NewBleScannerManager.this.callback != null) {
                        NewBleScannerManager.this.callback.onScanedFinished(new ArrayList<EarBud>(foundDevices));
                    }
                }
            },SCAN_TIME);
        }
        // Reusing one list is possible because the timer passes the callback a copy, so clearing
        // it here leaves a report already handed out unchanged.
        if (foundDevices==null){
            foundDevices = new ArrayList<EarBud>();
        }
        foundDevices.clear();
    }

    /**
     * Runs for each advertisement during a scan and takes one of three paths: the four listed 3040
     * product codes, other products whose advertised address is bonded, and older units recognised
     * by name or by record prefix.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Weak signals are dropped before any parsing.
            if (rssi>minRssi){
                if (filterScanRecord(scanRecord)){

                    // This is the address carried inside the advertisement, not the radio address.
                    // It is empty when the manufacturer data lacks one, and an empty string
                    // matches no bonded address.
                    String mac = getMac(scanRecord);
                    int product = getProduct(scanRecord);
                    // These four codes give one entry per advertiser with both buds marked found,
                    // without checking the bonded list or the saved record.
                    if (product == VTProduct.KB522_3040_COMMON || product == VTProduct.KB522_3040_GKO || product == VTProduct.KB522_3040_NA || product==VTProduct.H19) {
                        if (NewBleScannerManager.this.callback == null) {
                            return;
                        }
                        EarBud newEarbud = new EarBud();
                        newEarbud.setMacAddress(device.getAddress());
                        newEarbud.setIs3040(true);
                        // contains uses EarBud.equals, and only an entry not already held is
                        // filled in and added. An entry judged equal keeps its first battery
                        // readings.
                        if (!foundDevices.contains(newEarbud)) {
                            newEarbud.setProduct(product);
                            newEarbud.setProductName(getNameByProduct(product));
                            newEarbud.setLeftFound(true);
                            newEarbud.setRightFound(true);
                            newEarbud.setLeftBattery(getLeftBattery(scanRecord));
                            newEarbud.setRightBattery(getRightBattery(scanRecord));
                            if (product==VTProduct.KB522_3040_GKO||product==VTProduct.KB522_3040_NA){
                                // getCaseStatus returns 0 when the byte is missing, which is also
                                // not (byte)0xff and so also marks the earbud as needing an
                                // update.
                                if (getCaseStatus(scanRecord)!=(byte)0xff){
                                      newEarbud.setNeedUpdate(true);
                                      newEarbud.setLeftFound(false);
                                      newEarbud.setRightFound(false);
                                }
                            }
                            foundDevices.add(newEarbud);
                        }
                    } else if(isDeviceBonded(mac)){
                        if (callback == null) {
                            return;
                        }
                        EarBud newEarbud = new EarBud();
                        newEarbud.setMacAddress(device.getAddress());
                        newEarbud.setProduct(product);
                        newEarbud.setProductName(getNameByProduct(product));

                        // A later advertisement for an entry already held updates one side's
                        // battery: the left reading when Utils.isLeft accepts the advertised
                        // address, otherwise the right.
                        if (foundDevices.contains(newEarbud)) {
                            int index = foundDevices.indexOf(newEarbud);
                            EarBud oldEarbud = foundDevices.get(index);
                            oldEarbud.setMacAddress(device.getAddress());

                            if (Utils.isLeft(mac)) {
                                oldEarbud.setLeftBattery(getLeftBattery(scanRecord));
                            } else {
                                oldEarbud.setRightBattery(getRightBattery(scanRecord));
                            }
                            foundDevices.set(index, oldEarbud);
                        } else {
                            // On first sighting, the saved pairing record supplies both bud
                            // addresses when it knows this earbud.
                            EarBud savedRecord = Utils.getSavedRecord(records, newEarbud);
                            Log.d("DDDD", JSON.toJSONString(records));
                            if (savedRecord != null) {
                                newEarbud.setLeftMacAddress(savedRecord.getLeftMacAddress());
                                newEarbud.setRightMacAddress(savedRecord.getRightMacAddress());
                            }
                            newEarbud.setLeftBattery(getLeftBattery(scanRecord));
                            newEarbud.setRightBattery(getRightBattery(scanRecord));
                            newEarbud.setRssi(rssi);
                            Log.d("add", newEarbud.getLeftBattery() + ":" + newEarbud.getRightBattery());
                            // Without a saved record, an entry is created only from the left bud's
                            // advertisement, so a right bud seen alone never adds one.
                            if (savedRecord == null) {
                                if (Utils.isLeft(mac)) {
                                    foundDevices.add(newEarbud);
                                }
                            } else {
                                foundDevices.add(newEarbud);
                            }
                        }
                    }
                }else{
                    // Advertisements that fail filterScanRecord reach this check for older units.
                    Log.d("SCAN","is 3040"+StringUtil.byte2hex(scanRecord)+scanRecord.toString());
                    // && binds tighter than ||, so a match on the record prefix alone is enough,
                    // even when the device has no name.
                    if(device.getName()!=null&&device.getName().contains("TE-D01gv")||is3040OldScanRecord(scanRecord)){
                        Log.d("SCAN","is 3040");
                        // Placeholder entry flagged as needing an update, with neither bud marked
                        // found; no product code from the advertisement is used.
                        EarBud earBud = new EarBud();
                        earBud.setMacAddress(device.getAddress());
                        earBud.setProduct(VTProduct.KB522_3040_COMMON);
                        earBud.setProductName(getNameByProduct(VTProduct.KB522_3040_COMMON));
                        earBud.setLeftFound(false);
                        earBud.setRightFound(false);
                        earBud.setNeedUpdate(true);
                        earBud.setIs3040(true);
                        if (!foundDevices.contains(earBud)) {
                            foundDevices.add(earBud);
                        }
                    }
                }
            }
        }

    };

    // Walks the AD structures looking for manufacturer data (0xFF) with company id 0x08DC
    String getMac(byte scanRecord[]) {
        int length;
        // Each AD structure is a length byte followed by that many bytes, so i steps from one
        // length byte to the next, and i + 3 < length keeps the three header reads in bounds. Only
        // a structure whose byte at offset 12 equals 2 yields an address, copied from offsets 4 to
        // 9.
        for (int i = 0; i + 3 < scanRecord.length; i += 1 + length) {
            length = scanRecord[i] & 0xFF;
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 2] == (byte) 0xDC && scanRecord[i + 3] == (byte) 0x08) {
                if (i + 12 < scanRecord.length && scanRecord[i + 12] == 2) {
                    byte mac[] = new byte[6];
                    System.arraycopy(scanRecord, i + 4, mac, 0, 6);
                    return StringUtil.byteToMac(mac);
                }

            }
        }
        // Empty when no qualifying structure is found.
        return "";
    }

    /**
     * Compares the address with every bonded device's address by exact string equality.
     */
    boolean isDeviceBonded(String address) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the two bytes at offsets 13 and 14 of the first qualifying structure through
     * GaiaUtils, and returns 1 when there is none.
     */
    int getProduct(byte scanRecord[]) {
        int length;
        for (int i = 0; i + 3 < scanRecord.length; i += 1 + length) {
            length = scanRecord[i] & 0xFF;
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 2] == (byte) 0xDC && scanRecord[i + 3] == (byte) 0x08) {
                if (i + 14 < scanRecord.length && scanRecord[i + 12] == 2) {
                    return GaiaUtils.extractIntFromByteArray(scanRecord, i + 13, 2, false);
                }
            }
        }
        return 1;
    }

    /**
     * Fixed prefix that is364040OldScanRecord compares byte for byte.
     */
    byte oldScanRecord[] = {0x02, 0x01, 0x1A, 0x03, 0x03, 0x0F, 0x18, 0x12, 0x09, 0x4C, 0x45, 0x2D, 0x41, 0x56, 0x49, 0x4F, 0x54, 0x20, 0x54, 0x45, 0x2D, 0x44, 0x30, 0x31, 0x67, 0x76
    };

    /**
     * Reads offset 16 of the qualifying structure as a signed byte and clamps it to 0..100. For
     * example, 0x64 gives 100, 0x7F (127) gives 100, 0x80 (-128) gives 0, and a record without the
     * byte gives 0.
     */
    int getLeftBattery(byte scanRecord[]) {
        int length;
        byte battery = 0;
        for (int i = 0; i + 3 < scanRecord.length; i += 1 + length) {
            length = scanRecord[i] & 0xFF;
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 2] == (byte) 0xDC && scanRecord[i + 3] == (byte) 0x08) {
                if (i + 16 < scanRecord.length && scanRecord[i + 12] == 2) {
                    battery = scanRecord[i + 16];
                    break;
                }
            }
        }
        if (battery < 0) {
            return 0;
        } else if (battery > 100) {
            return 100;
        }
        return battery;
    }

    /**
     * Reads offset 17 in the same way as getLeftBattery but returns the signed byte without
     * clamping: 0x64 gives 100, 0x80 gives -128, and a missing byte gives 0.
     */
    int getRightBattery(byte scanRecord[]) {
        int length;
        byte battery = 0;
        for (int i = 0; i + 3 < scanRecord.length; i += 1 + length) {
            length = scanRecord[i] & 0xFF;
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 2] == (byte) 0xDC && scanRecord[i + 3] == (byte) 0x08) {
                if (i + 17 < scanRecord.length && scanRecord[i + 12] == 2) {
                    battery = scanRecord[i + 17];
                    break;
                }
            }
        }
        return battery;

    }

    /**
     * True only when the record is at least as long as oldScanRecord and starts with exactly those
     * bytes; trailing bytes after the prefix are allowed.
     */
    boolean is3040OldScanRecord(byte scanRecord[]) {
        if (scanRecord.length < oldScanRecord.length) {
            return false;
        }
        for (int i = 0; i < oldScanRecord.length; i++) {
            if (scanRecord[i] != oldScanRecord[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the byte at offset 19, which the caller compares with (byte)0xff, that is -1. A zero
     * length byte ends the walk with 0 instead of stepping on by one.
     */
    byte getCaseStatus(byte scanRecord[]) {
        int length;
        for (int i = 0; i + 3 < scanRecord.length; i += 1 + length) {
            if (scanRecord[i] == 0) {
                return 0;
            }
            length = scanRecord[i] & 0xFF;
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 2] == (byte) 0xDC && scanRecord[i + 3] == (byte) 0x08) {
                if (i + 19 < scanRecord.length && scanRecord[i + 12] == 2) {
                    return scanRecord[i + 19];
                }
            }
        }
        return 0;
    }

    /**
     * Accepts an advertisement only when its manufacturer structure carries one of the listed
     * product codes. A zero length byte, or no qualifying structure, gives false.
     */
    boolean filterScanRecord(byte scanRecord[]) {
        int length;
        for (int i = 0; i + 3 < scanRecord.length; i += 1 + length) {
            if (scanRecord[i] == 0){
                return false;
            }
            length = scanRecord[i] & 0xFF;
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 2] == (byte) 0xDC && scanRecord[i + 3] == (byte) 0x08) {
                if (i + 14 < scanRecord.length && scanRecord[i + 12] == 2) {
                    Log.d("DDDD", "is");
                    // getProduct rescans from the start with the same steps and checks, so it
                    // reads the code from this same first qualifying structure.
                    switch (getProduct(scanRecord)) {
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
                            return true;
                        default:
                            return false;

                    }


                }
            }
        }
        return false;
    }

    /**
     * Maps a product code to a display name; any code outside the ten listed returns "Unkonwn".
     */
    String getNameByProduct(int product) {
        String deviceName = "Unkonwn";
        switch (product) {
            case VTProduct.KB522:
                deviceName = "TE-D01g";
                break;
            case VTProduct.MARK2:
                deviceName = "TE-D01d mk2";
                break;
            case VTProduct.H12:
                deviceName = "TE-D01i";
                break;
            case VTProduct.KB522_3040_COMMON:
                deviceName = "TE-D01gv";
                break;
            case VTProduct.KB522_3040_GKO:
                deviceName = "TE-D01gv-gko";
                break;
            case VTProduct.KB522_3040_NA:
                deviceName = "TE-D01gv-na";
                break;
            case VTProduct.KKC331_YELLOW:
                deviceName = "TE-D01d mk2-TQ";
                break;
            case VTProduct.H16:
                deviceName = "TE-BD21j";
                break;
            case VTProduct.H19:
                deviceName = "TE-D01m";
                break;
            case VTProduct.H16_PNK:
                deviceName = "TE-BD21j-pnk";
                break;
        }
        return deviceName;
    }

    /**
     * Set from BluetoothAdapter.getDefaultAdapter in an instance initializer, which runs when the
     * singleton is built. leScanCallback is declared earlier but only touches the adapter once
     * results arrive.
     */
    private BluetoothAdapter adapter;
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }
    /**
     * Called once per scan window, on the timer thread, with a copy of that window's results.
     */
    public interface OnDeviceFoundCallback{
        void onScanedFinished(ArrayList<EarBud> foundDevices);
    }
}
