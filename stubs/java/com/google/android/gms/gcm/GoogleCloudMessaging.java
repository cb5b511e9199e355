// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): the push
// service. No push server is asked: register() hands back a registration id made from the app's
// package and the sender ids (the same ones give the same id), and logs it; no push messages
// arrive.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GcmStandIn";

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @throws IOException when no sender id is given or one is empty
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("Empty sender id");
            }
        }
        final String seed = mPackageName + ":" + TextUtils.join(",", senderIds);
        final String registrationId = UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString();
        Log.i(TAG, "register " + Arrays.toString(senderIds) + " -> " + registrationId);
        return registrationId;
    }

    public void unregister() throws IOException {
        Log.i(TAG, "unregister " + mPackageName);
    }
}
