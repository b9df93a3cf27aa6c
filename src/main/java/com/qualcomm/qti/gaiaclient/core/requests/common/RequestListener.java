package com.qualcomm.qti.gaiaclient.core.requests.common;

/**
 * <p>
 * Define a listener to an object which is managing a request.
 * </p>
 */
public interface RequestListener<Result, Progress, Error> {

    /**
     * <p>
     * Called when a request is completed with success.
     * </p>
     *
     * @param result result of the request.
     */
    void onComplete(Result result);

    /**
     * <p>
     * Called when the request fail.
     * </p>
     *
     * @param error the error value.
     */
    void onError(Error error);

    /**
     * <p>
     * Called for each progression update.
     * </p>
     *
     * @param progress the progression update value.
     */
    void onProgress(Progress progress);

}
