/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia.data;

/** The GAIA API version a device reports. */
public final class ApiVersion {
    private final int mMajor;
    private final int mMinor;

    public ApiVersion(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor;
    }
}
