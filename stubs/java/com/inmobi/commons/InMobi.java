// Stand-in for the InMobi SDK (com.inmobi.commons.InMobi): start-up and log level. Logs what it
// is given.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public final class InMobi {

    private static final String TAG = "InMobiStandIn";

    public enum LOG_LEVEL {
        NONE,
        DEBUG
    }

    private InMobi() {
    }

    public static void setLogLevel(LOG_LEVEL level) {
        Log.i(TAG, "setLogLevel " + level);
    }

    public static void initialize(Activity activity, String appId) {
        Log.i(TAG, "initialize " + appId);
    }
}
