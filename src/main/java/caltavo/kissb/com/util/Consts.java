/*
 * Holds fixed values shared across the app: per-model web addresses for manuals and help pages,
 * store and social links, preference file and key names, request codes, MTU bounds, timing values
 * and display strings. All are compile-time constants, so every class that reads one must be
 * recompiled after it changes.
 */
package caltavo.kissb.com.util;

/**
 * Public-facing constants for the app.
 */
public final class Consts {
    // Shared debug flag
    public static final boolean DEBUG = false;

    /**
     * Package-private, so only classes in this util package can read it.
     */
    static final String PERCENTAGE_CHARACTER = "%";

    public static final int BATTERY_LEVEL_MAX = 3700;

    /**
     * Web addresses of the user manuals, one constant per model name. Several constants hold the
     * same address.
     */
    public static final String H12_MANUAL = "https://vendor.example/_admin/wp-content/uploads/Vendor-TE-D01i-instruction-Manual.pdf";
    public static final String GV_MANUAL = "https://vendor.example/_admin/wp-content/uploads/web_TE-D01gv_manual2.pdf";

    public static final String KB522_MANUAL = "https://vendor.example/_admin/wp-content/uploads/TE-D01g_v1.01.pdf";

    public static final String MK2_MANUAL = "https://vendor.example/_admin/wp-content/uploads/TE-D01d-mk2_HP_userugide.pdf";

    public static final String H19_MANUAL = "https://vendor.example/_admin/wp-content/uploads/TE-D01g_v1.01.pdf";
    public static final String H16_MANUAL = "https://vendor.example/_admin/wp-content/uploads/TE-D01g_v1.01.pdf";
    public static final String H16_PNK_MANUAL = "https://vendor.example/_admin/wp-content/uploads/TE-D01g_v1.01.pdf";


    /**
     * Web addresses of the online help pages, again one constant per model name.
     */
    public static final String H12_CENTER = "https://help.vendor.example/TE-D01i/";
    public static final String GV_CENTER = "https://help.vendor.example/TE-D01gv/";
    public static final String GV_NA_CENTER = "https://help.vendor.example/TE-D01gv/";
    public static final String GV_GKO_CENTER = "https://help.vendor.example/TE-D01gv/";
    public static final String GV_NA_MANUAL = "https://vendor.example/_admin/wp-content/uploads/web_TE-D01gv_manual2.pdf";
    public static final String GV_GKO_MANUAL = "https://vendor.example/_admin/wp-content/uploads/web_TE-D01gv_manual2.pdf";

    public static final String KB522_CENTER = "https://help.vendor.example/TE-D01g/";

    public static final String MK2_CENTER = "https://help.vendor.example/TE-D01d-mk2/";
    public static final String MK2_TQ_CENTER = "https://help.vendor.example/TE-D01d-mk2/";
    public static final String MK2_TQ_MANUAL = "https://vendor.example/_admin/wp-content/uploads/TE-D01d-mk2_HP_userugide.pdf";

    public static final String H19_CENTER = "https://help.vendor.example/TE-D01m/";
    public static final String H16_CENTER = "https://help.vendor.example/TE-BD21j/";
    public static final String H16_PNK_CENTER = "https://help.vendor.example/TE-BD21j-pnk/";


    /**
     * Links opened for product browsing, registration and the social channels that follow.
     */
    public static final String DISCOVER_RPODUCTS_URL = "https://vendor.example/product";

    public static final String PRODUCT_REGISTRATION_URL = "https://support.vendor.example/RegistrationVendor";

    public static final String INSTAGRAM_URL = "https://www.instagram.com/vendor/";
    public static final String TWITTER_URL = "https://twitter.com/vendor";
    public static final String YOUTUBE_URL = "https://www.youtube.com/channel/VENDOR_CHANNEL_ID";

    /** Preferences */
// The name of the preferences between activities
    public static final String PREFERENCES_FILE = "GaiaControlPreferences";
    /**
     * Keys under which the device's Bluetooth address and transport type are stored in the
     * preferences file named above.
     */
    public static final String BLUETOOTH_ADDRESS_KEY = "Device Bluetooth address";
    public static final String TRANSPORT_KEY = "Transport type";

    /**
     * A date pattern giving 24-hour hours and minutes, a dash, then the day, the abbreviated month
     * name and a four-digit year.
     */
    public static final String DATE_FORMAT = "HH:mm - d MMM yyyy";

    /**
     * Request codes to tell apart the results of the Bluetooth enable request and the permission
     * request.
     */
    public static final int ACTION_REQUEST_ENABLE_BLUETOOTH = 101;
    public static final int ACTION_REQUEST_PERMISSIONS = 102;


    /** MTU */
    public static final class MTU {

        /** The minimum value for MTU. */
        public static final int MINIMUM = 23;

        /** The maximum value for MTU. */
        public static final int MAXIMUM = 512;

    }

    /**
     * Written as a product with one; its value is 1000.
     */
    public static final int DELAY_TIME_FOR_RSSI = (1000*1);

    public static final int SCANNING_TIME = 10000;

    /**
     * Has a leading space so it can be appended straight after a number.
     */
    public static final String UNIT_FILE_SIZE = " KB";
}
