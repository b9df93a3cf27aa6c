/*
 * Holds a mode byte and a volume-reduction byte. A new instance starts with mode 0 and
 * volumeReduceTo 1.
 */
package caltavo.kissb.com.models;

public class EncMode {
    private byte mode;
    private byte volumeReduceTo = 1;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getVolumeReduceTo() {
        return volumeReduceTo;
    }

    public void setVolumeReduceTo(byte volumeReduceTo) {
        this.volumeReduceTo = volumeReduceTo;
    }
}
