/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;

/** The library's entry: its request and publisher managers. */
public final class GaiaClientService {
    private static PublisherManager sPublisherManager;
    private static RequestManager sRequestManager;

    private GaiaClientService() {
    }

    public static void prepare(Context context) {
        sPublisherManager = new PublisherManager();
        sRequestManager = (requestContext, request) -> request.run(requestContext);
    }

    public static RequestManager getRequestManager() {
        return sRequestManager;
    }

    public static PublisherManager getPublisherManager() {
        return sPublisherManager;
    }

    /** Closes the main connection. */
    public static void release(Context context) {
        TransportManager.getInstance().disconnectMainConnection();
    }
}
