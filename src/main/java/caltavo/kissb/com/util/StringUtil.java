package caltavo.kissb.com.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /** Six bytes as "AA:BB:CC:DD:EE:FF", the form BluetoothDevice.getAddress() gives. */
    public static String byteToMac(byte[] mac) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) builder.append(':');
            builder.append(String.format("%02X", mac[i] & 0xFF));
        }
        return builder.toString();
    }

    public static String byte2hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /** "MM/dd", the day label of the health history. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("MM/dd", Locale.ENGLISH).format(date);
    }

    /** Calendar.SUNDAY (1) to Calendar.SATURDAY (7) as a short English name. */
    public static String getDayOfWeek(int dayOfWeek) {
        return DAYS[(dayOfWeek - 1) % 7];
    }

    /** A count with thousands separators, e.g. 10999 as "10,999". */
    public static String formatString2(int number) {
        return String.format(Locale.ENGLISH, "%,d", number);
    }
}
