/*
 * Key actions as distinct single-bit values, so several can be OR-ed into one mask; NONE is the
 * empty mask.
 */
package caltavo.kissb.com.kisslib;

public interface KeyFunction {
    int NONE = 0x00;
    int PLAY_PAUSE = 0x01;
    int ANSER_HANGUP = 0x02;
    int AV_FORWARD = 0x04;
    int AV_BACKWARD = 0x08;

    int AV_VOLUME_UP = 0x10;
    int AV_VOLUME_DOWN = 0x20;
    int REJECT_CALL = 0x40;
    int HANDSET_PAIRING = 0x80;
    int START_SIRI = 0x100;
}
