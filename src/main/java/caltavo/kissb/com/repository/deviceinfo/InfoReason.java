package caltavo.kissb.com.repository.deviceinfo;

/** Why a device information could not be read. */
public enum InfoReason {
    /** The device refused the query. */
    NOT_SUPPORTED
}
