package caltavo.kissb.com.util;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.kiss.qti.libraries.gaia.GaiaUtils;

import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.models.PairdDeviceRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";
    /** KiB an upgrade moves in a minute; caculateUpgradeTime rounds up to whole minutes. */
    private static final int UPGRADE_KIB_PER_MINUTE = 60;

    public enum HalfType {
        ALL, TOP
    }

    public static int extractIntFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        return GaiaUtils.extractIntFromByteArray(source, offset, length, reverse);
    }

    /** The bitmap with rounded corners: all four, or with TOP the upper two only. */
    public static Bitmap getRoundCornerImage(Bitmap bitmap, int radius, HalfType type) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        if (type == HalfType.TOP) {
            canvas.drawRect(0, height - radius, width, height, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Minutes an upgrade of the given size takes, at least one. */
    public static int caculateUpgradeTime(long kib) {
        return (int) Math.max(1, (kib + UPGRADE_KIB_PER_MINUTE - 1) / UPGRADE_KIB_PER_MINUTE);
    }

    /**
     * Stores the pair the basic info names (both MACs) with the earbud's product in the saved
     * paired-device records, replacing an earlier record of the same pair.
     */
    public static void savePairedDeviceRecord(EarBud earBud, BasicInfo basicInfo, Context context) {
        if (earBud == null || basicInfo == null || context == null) return;
        EarBud record = new EarBud();
        record.setLeftMacAddress(basicInfo.getLeftMac());
        record.setRightMacAddress(basicInfo.getRightMac());
        record.setProduct(earBud.getProduct());
        record.setProductName(earBud.getProductName());
        PairdDeviceRecord records = JSON.parseObject(SharePreferenHelper.getPairedDevice(context), PairdDeviceRecord.class);
        List<EarBud> list = new ArrayList<>();
        if (records != null && records.getRecords() != null) {
            list.addAll(Arrays.asList(records.getRecords()));
        } else {
            records = new PairdDeviceRecord();
        }
        list.remove(record);
        list.add(record);
        records.setRecords(list.toArray(new EarBud[0]));
        SharePreferenHelper.savePairedDevice(context, JSON.toJSONString(records));
    }

    /** The saved record of the pair the earbud belongs to, or null. */
    public static EarBud getSavedRecord(PairdDeviceRecord records, EarBud earBud) {
        if (records == null || records.getRecords() == null) return null;
        for (EarBud record : records.getRecords()) {
            if (earBud.equals(record)) return record;
        }
        return null;
    }

    /**
     * A pair's two earbuds differ in the lowest bit of their address: the left one's last byte is
     * even, the right one's odd.
     */
    public static boolean isLeft(String mac) {
        if (mac == null || mac.length() < 2) return false;
        return (Integer.parseInt(mac.substring(mac.length() - 2), 16) & 1) == 0;
    }

    public static void disConnectA2dp(BluetoothDevice device, BluetoothA2dp a2dp) {
        invokeDisconnect(a2dp, device);
    }

    public static void disConnectHeadset(BluetoothDevice device, BluetoothHeadset headset) {
        invokeDisconnect(headset, device);
    }

    /** Calls the profile's hidden disconnect(BluetoothDevice); a null proxy does nothing. */
    private static void invokeDisconnect(Object proxy, BluetoothDevice device) {
        if (proxy == null || device == null) return;
        try {
            proxy.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            Log.e(TAG, "disconnect failed", e);
        }
    }
}
