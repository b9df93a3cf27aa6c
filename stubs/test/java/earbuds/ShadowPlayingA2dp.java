/*
 * Part of the earbuds stand-in: Robolectric's A2DP shadow, plus whether the earbuds play audio
 * (Earbuds.setA2dpPlaying). Listed in robolectric.properties.
 */
package earbuds;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class ShadowPlayingA2dp extends ShadowBluetoothA2dp {
    boolean playing;

    @Implementation
    protected boolean isA2dpPlaying(BluetoothDevice device) {
        return playing && getConnectedDevices().contains(device);
    }
}
