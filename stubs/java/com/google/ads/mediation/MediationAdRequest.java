// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.mediation.MediationAdRequest):
// the targeting a custom event is given, taken from the app's AdRequest.
package com.google.ads.mediation;

import android.location.Location;

import com.google.ads.AdRequest;

import java.util.Date;
import java.util.Set;

public class MediationAdRequest {

    private final Location mLocation;

    public MediationAdRequest(AdRequest request) {
        mLocation = request.getLocation();
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * The app's requests carry no birthday, gender or keywords, so these are always null.
     */
    public Integer getAgeInYears() {
        return null;
    }

    public Date getBirthday() {
        return null;
    }

    public AdRequest.Gender getGender() {
        return null;
    }

    public Set<String> getKeywords() {
        return null;
    }
}
