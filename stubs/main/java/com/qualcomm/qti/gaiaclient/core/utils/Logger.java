/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    /** Logs the method and its name/value pairs under the tag, when enabled. */
    public static void log(boolean enabled, String tag, String method, Object... args) {
        if (!enabled) {
            return;
        }
        StringBuilder message = new StringBuilder(method);
        for (int i = 0; i < args.length; i++) {
            message.append(i % 2 == 0 ? " " : "=").append(args[i]);
        }
        Log.d(tag, message.toString());
    }
}
