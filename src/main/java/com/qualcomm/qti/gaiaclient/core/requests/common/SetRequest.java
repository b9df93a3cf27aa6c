package com.qualcomm.qti.gaiaclient.core.requests.common;

/**
 * <p>
 * Define a request which actions is to set a value.
 * </p>
 *
 * @param <T> the type of the data to set.
 */
public abstract class SetRequest<T> extends Request<T, Void, Void> {

    /** The value to set. */
    private final T mValue;

    /**
     * <p>
     * Creates a request to set a value.
     * </p>
     *
     * @param type the type of request.
     * @param listener the request listener.
     * @param value the value to set.
     */
    protected SetRequest(RequestType type, RequestListener<T, Void, Void> listener, T value) {
        // The type and listener go to the base request; this class only adds the value to set.
        super(type, listener);
        mValue = value;
    }

    /**
     * <p>
     * Gets the value that this request should set.
     * </p>
     *
     * @return the value to set.
     */
    protected T getValue() {
        return mValue;
    }

    /**
     * <p>
     * Notifies the registered listener that the request have succeed.
     * </p>
     */
    protected void onComplete() {
        // The listener receives the stored value as the result, so callers learn what was set
        // without keeping it themselves.
        super.onComplete(mValue);
    }

    /**
     * <p>
     * Does nothing, because this request has already notified the listener.
     * </p>
     */
    @Override
    protected void onEnd() {
        //Do nothing.
    }

}
