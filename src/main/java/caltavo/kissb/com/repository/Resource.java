package caltavo.kissb.com.repository;

/** A value read from the device, or the reason it could not be read. */
public class Resource<T, R> {
    private final T data;
    private final R reason;

    public Resource(T data, R reason) {
        this.data = data;
        this.reason = reason;
    }

    public T getData() {
        return data;
    }

    public R getReason() {
        return reason;
    }
}
