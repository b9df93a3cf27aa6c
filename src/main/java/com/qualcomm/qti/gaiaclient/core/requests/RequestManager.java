package com.qualcomm.qti.gaiaclient.core.requests;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.requests.common.Request;

/**
 * <p>
 * Define the behavior of a request manager which is in charge to manage request.
 * </p>
 */
public interface RequestManager {

    /**
     * <p>
     * Ask the manager to manage the request.
     * </p>
     *
     * @param request the request.
     * @param context the application context.
     */
    void request(Context context, Request request);

}
