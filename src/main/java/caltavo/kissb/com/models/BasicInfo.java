/*
 * Describes an earbud pair by two MAC address strings and two version numbers, either passed in
 * directly or parsed from a reply byte array. isLeftEarbud tests an address against the stored
 * left one.
 */
package caltavo.kissb.com.models;

import android.util.Log;

import caltavo.kissb.com.util.StringUtil;
import caltavo.kissb.com.util.Utils;

public class BasicInfo {
    private String leftMac;
    private String rightMac;
    private int leftVersion;
    private int rightVersion;

    public BasicInfo(String leftMac, String rightMac, int leftVersion, int rightVersion) {
        this.leftMac = leftMac;
        this.rightMac = rightMac;
        this.leftVersion = leftVersion;
        this.rightVersion = rightVersion;
    }

    /**
     * Returns false when either string is null. Otherwise the test uses String.equals, so the
     * address must match the stored text exactly, including letter case and separators.
     */
    public boolean isLeftEarbud(String address) {
        if (address == null) return false;
        if (leftMac == null) return false;
        return leftMac.equals(address);
    }

    /**
     * Reads the left MAC from bytes 0-5, the right MAC from 6-11, and the two 2-byte versions at
     * offsets 12 and 14. An empty array returns early, leaving the MACs null and the versions 0. A
     * non-empty array shorter than 12 bytes makes System.arraycopy throw.
     */
    public BasicInfo(byte[] data) {
        if (data.length==0) return;
        byte[] left = new byte[6];
        byte[] right = new byte[6];
        System.arraycopy(data, 0, left, 0, 6);
        System.arraycopy(data, 6, right,0, 6);
        leftMac = StringUtil.byteToMac(left);
        rightMac = StringUtil.byteToMac(right);
        leftVersion = Utils.extractIntFromByteArray(data, 12, 2, false);
        rightVersion = Utils.extractIntFromByteArray(data, 14, 2, false);
        Log.d("DDD", leftMac + ":" +rightMac+"version:"+leftVersion+":"+rightVersion);
    }

    public String getLeftMac() {
        return leftMac;
    }

    public void setLeftMac(String leftMac) {
        this.leftMac = leftMac;
    }

    public String getRightMac() {
        return rightMac;
    }

    public void setRightMac(String rightMac) {
        this.rightMac = rightMac;
    }

    public int getLeftVersion() {
        return leftVersion;
    }

    public void setLeftVersion(int leftVersion) {
        this.leftVersion = leftVersion;
    }

    public int getRightVersion() {
        return rightVersion;
    }

    public void setRightVersion(int rightVersion) {
        this.rightVersion = rightVersion;
    }
}
