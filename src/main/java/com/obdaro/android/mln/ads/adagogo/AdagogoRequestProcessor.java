package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

/**
 * Asks the Adagogo server for ads.
 */
public interface AdagogoRequestProcessor {

    /**
     * Never null: a failed request gives an AdagogoAdResponse.ErrorAdResponse.
     */
    AdagogoAdResponse request(Context context, AdagogoAdRequest request);
}
