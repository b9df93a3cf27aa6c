/*
 * Names the numeric command codes as int constants, with separate codes for getting and setting
 * each setting; the values fall into two ranges, 0x01–0x0A and 0xA1–0xC2.
 */
package caltavo.kissb.com.kisslib;

public class KISS {

    public static final int COMMAND_GET_BATTERY = 0x01;
    public static final int COMMAND_GET_VOLUME = 0x02;
    public static final int COMMAND_SET_VOLUME = 0x03;
    public static final int COMMAND_SET_VOICE_PROMPT_CONTROL = 0x04;
    public static final int COMMAND_GET_VOICE_PROMPT_CONTROL = 0x05;
    public static final int COMMAND_SET_VOICE_PROMPT_LAN = 0x06;
    public static final int COMMAND_GET_VOICE_PROMPT_LAN = 0x07;
    public static final int COMMAND_SET_NAME = 0x08;
    public static final int COMMAND_SET_KEY_SETTING = 0x09;
    public static final int COMMAND_GET_KEY_SETTING = 0x0A;

    /**
     * Codes from 0x80 up are outside Java's signed byte range, so a byte holding 0xA1 reads as
     * -95; mask it with 0xFF before comparing it against these ints.
     */
    public static final int COMMAND_GET_EQ = 0xA1;
    public static final int COMMAND_SET_EQ = 0xA2;
    public static final int COMMAND_ENTER_DFU = 0xA3;
    public static final int COMMAND_GET_POWER_SAVING_STATE = 0xA4;
    public static final int COMMAND_SET_POWER_SAVING_STATE = 0xA5;
    public static final int COMMAND_GET_BASIC_INFO = 0xA6;
    /**
     * Declaration order does not follow value order here: SET_ENC_MODE is 0xB0 while GET_ENC_MODE
     * is 0xAE.
     */
    public static final int COMMAND_SET_ENC_MODE = 0xB0;
    public static final int COMMAND_GET_ENC_MODE = 0xAE;
    public static final int COMMAND_GET_GAIN = 0xC1;
    public static final int COMMAND_SET_GAIN = 0xC2;
    public static final int COMMAND_SET_ANC = 0xC0;
    public static final int COMMAND_RESET_EQ = 0xA9;
    public static final int COMMAND_GET_TOUCH_STATUS = 0xAA;
    public static final int COMMAND_SET_TOUCH_STATUS = 0xAB;
}
