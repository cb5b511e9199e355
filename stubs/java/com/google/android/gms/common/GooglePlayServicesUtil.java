// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the
// stand-in push service (com.google.android.gms.gcm.GoogleCloudMessaging) is always there, so
// Play services always count as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
