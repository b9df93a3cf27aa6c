/*
 * Tracks one discovered earbud pair: battery levels, left and right MAC addresses, product code
 * and name, signal strength, and several flags. setMacAddress sends an address to the left or
 * right slot by Utils.isLeft and marks that side found. getMacAddress picks one address to stand
 * for the pair, and equals identifies pairs by address rather than by object.
 */
package caltavo.kissb.com.models;

import caltavo.kissb.com.util.Utils;

public class EarBud {
    private int leftBattery;
    private int rightBattery;
    private String leftMacAddress;//xx:xx:xx:xx:xx:xx
    private String rightMacAddress;//xx:xx:xx:xx:xx:xx
    private String productName;
    private int product;
    private int rssi;
    private boolean leftFound = false;
    private boolean rightFound = false;
    private boolean is3040 = false;
    private boolean needUpdate = false;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isIs3040() {
        return is3040;
    }

    public void setIs3040(boolean is3040) {
        this.is3040 = is3040;
    }

    public boolean isLeftFound() {
        return leftFound;
    }

    public void setLeftFound(boolean leftFound) {
        this.leftFound = leftFound;
    }

    public boolean isRightFound() {
        return rightFound;
    }

    public void setRightFound(boolean rightFound) {
        this.rightFound = rightFound;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getLeftBattery() {
        return leftBattery;
    }

    public void setLeftBattery(int leftBattery) {
        this.leftBattery = leftBattery;
    }

    public String getLeftMacAddress() {
        return leftMacAddress;
    }

    /**
     * A null address is ignored. A later address for the same side overwrites the earlier one, and
     * that side's found flag stays true.
     */
    public void setMacAddress(String address) {
        if (address == null) return;
        if (Utils.isLeft(address)) {
            setLeftMacAddress(address);
            leftFound = true;
        } else {
            setRightMacAddress(address);
            rightFound = true;
        }
    }

    /**
     * With is3040 set, returns the left address when known and otherwise the right one, which may
     * be null. Without it, the left address is used only if leftFound is set. A left address
     * stored through setLeftMacAddress alone is therefore skipped, and the right address is
     * returned.
     */
    public String getMacAddress() {
        if (is3040) {
            return leftMacAddress==null?rightMacAddress:leftMacAddress;
        } else {
            if (leftFound) return leftMacAddress;
        }
        return rightMacAddress;
    }

    public void setLeftMacAddress(String leftMacAddress) {
        this.leftMacAddress = leftMacAddress;
    }

    public String getRightMacAddress() {
        return rightMacAddress;
    }

    public void setRightMacAddress(String rightMacAddress) {
        this.rightMacAddress = rightMacAddress;
    }

    public int getRightBattery() {
        return rightBattery;
    }

    public void setRightBattery(int rightBattery) {
        this.rightBattery = rightBattery;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    @Override
    public boolean equals(Object obj) {

        // If neither side has an address on both objects, the result is false. For example, two
        // EarBuds that each know only the other's side never compare equal.
        if (obj == null) return false;
        if (!(obj instanceof EarBud)) return false;
        EarBud other = (EarBud) obj;
        // The left addresses decide when both are known; otherwise the right ones do
        if (leftMacAddress != null && other.leftMacAddress != null) {
            return other.leftMacAddress.equals(leftMacAddress);
        }
        if (rightMacAddress != null && other.rightMacAddress != null) {
            return other.rightMacAddress.equals(rightMacAddress);
        }
        return false;
    }

    @Override
    public String toString() {

        // Shows the left address and the product code; when only the right address is known, this
        // prints null before the colon.
        return leftMacAddress+":"+product;
    }
}
