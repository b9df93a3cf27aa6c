package caltavo.kissb.com.models;

/** Left and right earbud battery levels in percent, as the earbuds report them. */
public class BatteryBean {
    private int leftBattery;
    private int rightBattery;

    public BatteryBean(int leftBattery, int rightBattery) {
        this.leftBattery = leftBattery;
        this.rightBattery = rightBattery;
    }

    public int getLeftBattery() {
        return leftBattery;
    }

    public int getRightBattery() {
        return rightBattery;
    }
}
