/*
 * Holds the inputs of one Adagogo ad request in final fields set once by the constructor, so it
 * can be built on one thread and read on another. AdagogoRequestCallable builds it from the
 * advisor's parameters and hands it to the request processor, which reads it back through the
 * getters. toString, used in the callable's log line and by ErrorAdResponse, prints every field
 * but the location.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.location.Location;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * What an Adagogo ad request asks for: the ad type, how many ads, and the screen and place they
 * are for.
 */
public class AdagogoAdRequest {

    private final String mCategory;
    private final String mSubcategory;
    /**
     * AdagogoRequestCallable wraps the advisor's location with fromNullable, so a missing location
     * arrives as absent.
     */
    private final Optional<Location> mLocation;
    /**
     * AdagogoRequestCallable always asks for 1.
     */
    private final int mNumberOfSpots;
    private final AdagogoAdType mAdType;

    public AdagogoAdRequest(final String category, final String subcategory, final Optional<Location> location,
                            final int numberOfSpots, final AdagogoAdType adType) {
        mCategory = category;
        mSubcategory = subcategory;
        mLocation = location;
        mNumberOfSpots = numberOfSpots;
        mAdType = adType;
    }

    public String getRequestedCategory() {
        return mCategory;
    }

    public String getRequestedSubcategory() {
        return mSubcategory;
    }

    public Optional<Location> getRequestedLocation() {
        return mLocation;
    }

    public int getNumberOfSpots() {
        return mNumberOfSpots;
    }

    public AdagogoAdType getRequestedAdType() {
        return mAdType;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(AdagogoAdRequest.class)
                .add("category", mCategory)
                .add("subcategory", mSubcategory)
                .add("spots", mNumberOfSpots)
                .add("type", mAdType)
                .toString();
    }
}
