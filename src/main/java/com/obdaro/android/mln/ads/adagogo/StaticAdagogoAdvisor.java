package com.obdaro.android.mln.ads.adagogo;

import android.location.Location;

import com.obdaro.android.mediation.adapters.AdAdvisor;

import java.util.Map;

/**
 * An advisor with fixed answers, for requests made away from the screen they are for.
 */
public class StaticAdagogoAdvisor implements AdAdvisor {

    private final Map<String, String> mParams;
    private final Location mLocation;

    public StaticAdagogoAdvisor(final Map<String, String> params, final Location location) {
        mParams = params;
        mLocation = location;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        return mParams;
    }

    @Override
    public String getContentTag() {
        return "default";
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }
}
