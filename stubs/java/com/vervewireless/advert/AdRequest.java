// Stand-in for the Verve SDK (com.vervewireless.advert.AdRequest): the targeting of one request.
// The stand-in logs it; the request URL is the one the app gives.
package com.vervewireless.advert;

import android.location.Location;

public class AdRequest {

    private Location mLocation;
    private String mPostal;

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setPostal(String postal) {
        mPostal = postal;
    }

    @Override
    public String toString() {
        return "AdRequest{location=" + mLocation + ", postal=" + mPostal + "}";
    }
}
