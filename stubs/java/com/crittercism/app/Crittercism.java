// Stand-in for the Crittercism crash-reporting SDK (com.crittercism.app.Crittercism). Nothing is
// sent anywhere: what the app gives is written to the log and kept, readable through
// getAppId() and getSentMetadata(), so a run or a test can see it.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Crittercism {

    private static final String TAG = "CrittercismStandIn";

    private static volatile String sAppId;
    private static final List<JSONObject> sSentMetadata = new ArrayList<JSONObject>();

    private Crittercism() {
    }

    public static void init(Context context, String appId) {
        sAppId = appId;
        Log.i(TAG, "init " + appId);
    }

    public static void setMetadata(JSONObject metadata) {
        Log.i(TAG, "setMetadata " + metadata);
        try {
            // A copy, so later changes to the caller's object do not show here.
            final JSONObject copy = new JSONObject(metadata.toString());
            synchronized (sSentMetadata) {
                sSentMetadata.add(copy);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Cannot copy metadata", e);
        }
    }

    /**
     * The app id given to init, or null before it.
     */
    public static String getAppId() {
        return sAppId;
    }

    /**
     * Every metadata object given so far, oldest first.
     */
    public static List<JSONObject> getSentMetadata() {
        synchronized (sSentMetadata) {
            return new ArrayList<JSONObject>(sSentMetadata);
        }
    }
}
