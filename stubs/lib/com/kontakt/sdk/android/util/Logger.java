// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.util.Logger), written from its callers.
package com.kontakt.sdk.android.util;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    /** Logs the parts joined into one message. */
    public static void d(String tag, String... parts) {
        StringBuilder message = new StringBuilder();
        for (String part : parts) {
            message.append(part);
        }
        Log.d(tag, message.toString());
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
