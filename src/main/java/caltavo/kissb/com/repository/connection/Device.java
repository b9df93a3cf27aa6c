/*
 * An immutable value: the public constructor starts every device DISCONNECTED, and only code in
 * this package, such as ConnectionRepository, gives it another state.
 */
package caltavo.kissb.com.repository.connection;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;

/** A device of the V3 path and the state of its connection. */
public class Device {
    private final String name;
    private final String address;
    private final ConnectionState state;

    public Device(String name, String address) {
        this(name, address, ConnectionState.DISCONNECTED);
    }

    /**
     * Package-private, so that only the repository's updates can attach a live connection state.
     */
    Device(String name, String address, ConnectionState state) {
        this.name = name;
        this.address = address;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public ConnectionState getState() {
        return state;
    }
}
