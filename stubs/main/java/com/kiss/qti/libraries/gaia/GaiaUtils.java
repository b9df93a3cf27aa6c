/*
 * Stand-in for the GAIA byte helpers of the com.kiss.qti library, which no registry serves:
 * only the members this app calls, written from their callers.
 */
package com.kiss.qti.libraries.gaia;

public final class GaiaUtils {
    private GaiaUtils() {
    }

    /**
     * Reads length bytes (at most 4) from offset as an unsigned number: most significant byte
     * first, or least significant first when reverse is true.
     */
    public static int extractIntFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            int index = reverse ? offset + length - 1 - i : offset + i;
            result = (result << 8) | (source[index] & 0xFF);
        }
        return result;
    }

    /** Writes the low length bytes of value at offset, in the byte order extractIntFromByteArray reads. */
    public static void copyIntIntoByteArray(int value, byte[] target, int offset, int length, boolean reverse) {
        for (int i = 0; i < length; i++) {
            int index = reverse ? offset + i : offset + length - 1 - i;
            target[index] = (byte) (value >> (8 * i));
        }
    }
}
