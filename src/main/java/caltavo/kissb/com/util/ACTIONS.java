package caltavo.kissb.com.util;

/**
 * Request codes used when requesting actions, e.g. enabling bluetooth, permissions, etc.
 */
public final class ACTIONS {
    //File search result code
    public static final int FILE_SEARCH_RESULT_CODE = 101;
    /**
     * Results are matched by value, so codes one activity uses must differ.
     */
    public static final int REQUEST_PERMISSIONS = 102;

    public static final int REQUEST_ENABLE_BLUETOOTH = 103;
}
