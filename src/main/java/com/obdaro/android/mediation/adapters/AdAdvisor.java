package com.obdaro.android.mediation.adapters;

import android.location.Location;

import java.util.Map;

/**
 * Tells ad requests what the user is looking at: the screen's targeting values, the tag that
 * picks a configuration, and where the user is.
 */
public interface AdAdvisor {

    /**
     * Targeting values such as "catId", "catName", "feedId" and "subcatName".
     */
    Map<String, String> getAdRequestParams();

    /**
     * The configuration tag of the screen, "default" when it has none of its own.
     */
    String getContentTag();

    /**
     * The user's location, or null when it is not known.
     */
    Location getLocation();
}
