package caltavo.kissb.com.kisslib;

import java.util.Arrays;

/**
 * One KISS packet, the same both ways over the earbuds' KISS GATT characteristic: a command from
 * the app, and the earbuds' reply to it (same command code) or an event of their own.
 * <p>
 * Layout: byte 0 the command code (a KISS.COMMAND_* or one of the codes below), byte 1 the payload
 * length n, bytes 2 to n+1 the payload. A get's reply carries the data in the layout of its
 * model's byte constructor or getBytes; a set's reply carries one status byte, 0 for success.
 * <ul>
 * <li>EVENT: from the earbuds [event code, value]; the app acknowledges it with [status, event code].
 * <li>UPGRADE_START [image size, 4 bytes big-endian], then UPGRADE_DATA chunks of the image.
 * <li>UPGRADE_CONFIRM: from the earbuds [confirmation id] (1: transfer complete); the app answers
 * [id, 1 to go on or 0 to stop].
 * <li>UPGRADE_DONE: from the earbuds [status], 0 when they have taken the image.
 * <li>UPGRADE_ABORT: from the app, no payload.
 * </ul>
 */
public class KissPacket {
    public static final int UPGRADE_START = 0xD0;
    public static final int UPGRADE_DATA = 0xD1;
    public static final int UPGRADE_CONFIRM = 0xD2;
    public static final int UPGRADE_DONE = 0xD3;
    public static final int UPGRADE_ABORT = 0xD4;
    public static final int EVENT = 0xE0;

    public final int command;
    public final byte[] payload;

    public KissPacket(int command, byte[] payload) {
        this.command = command;
        this.payload = payload;
    }

    public byte[] toBytes() {
        byte[] data = new byte[payload.length + 2];
        data[0] = (byte) command;
        data[1] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 2, payload.length);
        return data;
    }

    public static KissPacket fromBytes(byte[] data) {
        return new KissPacket(data[0] & 0xFF, Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
    }
}
