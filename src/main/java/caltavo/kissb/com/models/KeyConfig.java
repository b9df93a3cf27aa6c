/*
 * Decodes and re-encodes a 16-byte key-mapping block of eight 2-byte fields: left one-shot,
 * double, triple and long press, then the same four for the right side. Each double and triple
 * field is split into a function bit, chosen by splitOriginAndFunction, and an origin remainder.
 * The setters replace only the function part, and getBytes joins the two parts again with OR.
 * GaiaUtils does the integer and byte packing in both directions.
 */
package caltavo.kissb.com.models;

import com.kiss.qti.libraries.gaia.GaiaUtils;

public class KeyConfig {
    private int leftOneShot = 0;
    private int leftDoubleClick = 0;
    /**
     * Holds the bits of the raw double-press code left after removing the function bit; getBytes
     * writes them back so they survive a setter change.
     */
    private int leftDoubleOrigin = 0;
    private int leftLongPress = 0;
    private int leftTribleClick = 0;
    private int leftTripleOrigin = 0;
    private int rightOneShot = 0;
    private int rightDoubleClick = 0;
    private int rightDoubleOrigin = 0;
    private int rightLongPress = 0;
    private int rightTripleOrigin = 0;
    private int rightTribleClick = 0;

    /**
     * Reads offsets 0, 2, 4 and 6 for the left side and 8, 10, 12 and 14 for the right. Each field
     * is 2 bytes, with the same false flag passed to GaiaUtils in every call, and 16 bytes are
     * read in all.
     */
    public KeyConfig(byte[] data) {
        leftOneShot = GaiaUtils.extractIntFromByteArray(data, 0, 2, false);
        int leftDouble = GaiaUtils.extractIntFromByteArray(data, 2, 2, false);
        int leftTriple = GaiaUtils.extractIntFromByteArray(data, 4, 2, false);
        leftLongPress = GaiaUtils.extractIntFromByteArray(data, 6, 2, false);
        rightOneShot = GaiaUtils.extractIntFromByteArray(data, 8, 2, false);
        int rightDouble = GaiaUtils.extractIntFromByteArray(data, 10, 2, false);
        int rightTriple = GaiaUtils.extractIntFromByteArray(data, 12, 2, false);
        rightLongPress = GaiaUtils.extractIntFromByteArray(data, 14, 2, false);

        leftDoubleClick = splitOriginAndFunction(leftDouble);
        leftTribleClick = splitOriginAndFunction(leftTriple);
        rightDoubleClick = splitOriginAndFunction(rightDouble);
        rightTribleClick = splitOriginAndFunction(rightTriple);

        // Subtraction removes exactly the chosen bit, because that bit is known to be set in the
        // code. For example, a raw 0x0C gives function 0x08 and origin 0x04.
        leftDoubleOrigin = leftDouble - leftDoubleClick;
        leftTripleOrigin = leftTriple - leftTribleClick;
        rightDoubleOrigin = rightDouble - rightDoubleClick;
        rightTripleOrigin = rightTriple - rightTribleClick;
    }

    public int getLeftDoubleClick() {
        return leftDoubleClick;
    }

    public int getLeftLongPress() {
        return leftLongPress;
    }

    public int getLeftTribleClick() {
        return leftTribleClick;
    }

    public int getLeftOneShot() {
        return leftOneShot;
    }

    public void setLeftOneShot(int leftOneShot) {
        this.leftOneShot = leftOneShot;
    }

    /**
     * Changes only the function part; the origin decoded earlier is kept and merged back in
     * getBytes.
     */
    public void setLeftDoubleClick(int leftDoubleClick) {
        this.leftDoubleClick = leftDoubleClick;
    }

    public void setLeftLongPress(int leftLongPress) {
        this.leftLongPress = leftLongPress;
    }

    public void setLeftTribleClick(int leftTribleClick) {
        this.leftTribleClick = leftTribleClick;
    }

    public int getRightOneShot() {
        return rightOneShot;
    }

    public void setRightOneShot(int rightOneShot) {
        this.rightOneShot = rightOneShot;
    }

    public int getRightDoubleClick() {
        return rightDoubleClick;
    }

    public void setRightDoubleClick(int rightDoubleClick) {
        this.rightDoubleClick = rightDoubleClick;
    }

    public int getRightLongPress() {
        return rightLongPress;
    }

    public void setRightLongPress(int rightLongPress) {
        this.rightLongPress = rightLongPress;
    }

    public int getRightTribleClick() {
        return rightTribleClick;
    }

    public void setRightTribleClick(int rightTribleClick) {
        this.rightTribleClick = rightTribleClick;
    }

    public byte[] getBytes() {
        // Uses the same offsets, widths and flag as the constructor. If nothing was changed, each
        // double or triple field comes back as its decoded code, because the origin never contains
        // the chosen function bit and OR adds that bit back.
        byte[] data = new byte[16];

        GaiaUtils.copyIntIntoByteArray(leftOneShot, data, 0, 2, false);
        // A bitwise OR restores the origin, so a function bit already in the origin stays that
        // bit. With origin 0x04, setting function 0x04 writes 0x04.
        GaiaUtils.copyIntIntoByteArray(leftDoubleClick | leftDoubleOrigin, data, 2, 2, false);
        GaiaUtils.copyIntIntoByteArray(leftTribleClick | leftTripleOrigin, data, 4, 2, false);
        GaiaUtils.copyIntIntoByteArray(leftLongPress, data, 6, 2, false);

        GaiaUtils.copyIntIntoByteArray(rightOneShot, data, 8, 2, false);
        GaiaUtils.copyIntIntoByteArray(rightDoubleClick | rightDoubleOrigin, data, 10, 2, false);
        GaiaUtils.copyIntIntoByteArray(rightTribleClick | rightTripleOrigin, data, 12, 2, false);
        GaiaUtils.copyIntIntoByteArray(rightLongPress, data, 14, 2, false);

        return data;
    }

    private int splitOriginAndFunction(int code) {
        // Picks the first function bit set, in this priority order; the rest is the origin part
        if ((code & 0x08) == 8) {
            return 0x08;
        } else if ((code & 0x04) == 4) {
            return 0x04;
        } else if ((code & 0x20) == 32) {
            return 0x20;
        } else if ((code & 0x10) == 16) {
            return 0x10;
        } else if ((code & 0x01) == 1) {
            return 0x01;
        } else {
            // When none of the listed bits is set, the function is 0 and the whole code becomes
            // the origin.
            return 0x00;
        }
    }
}
