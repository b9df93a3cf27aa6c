/*
 * A base request that holds a fixed type tag and a packet that can be set after construction.
 */
package caltavo.kissb.com.kisslib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class KissRequest {
    /**
     * SOURCE retention drops the annotation at compile time, leaving only its int constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int SINGLE_REQUEST = 1;
        int ACKNOWLEDGEMENT = 2;
    }

    public final int type;
    /**
     * The constructor does not set this field, so it stays null until something assigns it.
     */
    public KissPacket packet;

    public KissRequest(int type) {
        this.type = type;
    }


}
