/*
 * An acknowledgement request that carries a status and raw bytes.
 */
package caltavo.kissb.com.kisslib;

public class KissAcknowledgementRequest extends KissRequest {
    public final int status;
    public final byte[] data;

    public KissAcknowledgementRequest(int status, byte[] data) {
        super(Type.ACKNOWLEDGEMENT);

        this.status = status;
        // The array is kept as given, so later changes by the caller show through.
        this.data = data;
    }
}
