// Stand-in for the AdMarvel SDK (com.admarvel.android.ads.AdMarvelUtils): the enums its
// listeners report.
package com.admarvel.android.ads;

public class AdMarvelUtils {

    /**
     * The network that served an ad; the stand-in serves only its own.
     */
    public enum SDKAdNetwork {
        ADMARVEL
    }

    public enum ErrorReason {
        /**
         * The partner id or the site id is empty.
         */
        INVALID_REQUEST
    }

    /**
     * The error code reported with INVALID_REQUEST.
     */
    static final int INVALID_REQUEST_CODE = 1;
}
