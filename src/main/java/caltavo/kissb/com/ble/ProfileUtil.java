/*
 * Holds five private Bluetooth UUID strings, each in the 128-bit Bluetooth base UUID form with a
 * different 16-bit part.
 */
package caltavo.kissb.com.ble;

public class ProfileUtil {
    private static final String GERNERIC_SETTING_PROFILE = "00000e80-0000-1000-8000-00805f9b34fb";
    private static final String EQ_PROFILE = "00001e80-0000-1000-8000-00805f9b34fb";
    private static final String BUTTON_CUSTOMIZATION_PROFILE ="00004e80-0000-1000-8000-00805f9b34fb";
    private static final String ANC_TUNING_PROFILE = "00003e80-0000-1000-8000-00805f9b34fb";
    private static final String DFU_PROFILE = "00002e80-0000-1000-8000-00805f9b34fb";
}
