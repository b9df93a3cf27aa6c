/*
 * Holds a left and a right gain as signed bytes, so each value stays within -128 to 127. Both
 * values are set at construction and can be changed later.
 */
package caltavo.kissb.com.models;

public class ANCGain {
    private byte leftGain;
    private byte rightGain;

    public ANCGain(byte left, byte right) {
        leftGain = left;
        rightGain = right;
    }

    public byte getLeftGain() {
        return leftGain;
    }

    public void setLeftGain(byte leftGain) {
        this.leftGain = leftGain;
    }

    public byte getRightGain() {
        return rightGain;
    }

    public void setRightGain(byte rightGain) {
        this.rightGain = rightGain;
    }
}
