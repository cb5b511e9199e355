// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.AdRequest): holds the targeting
// the app attaches; the stand-in reads the location and the custom-event extras from it.
package com.google.ads;

import android.location.Location;

import com.google.ads.mediation.NetworkExtras;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {

    public enum ErrorCode {
        INVALID_REQUEST,
        NO_FILL
    }

    public enum Gender {
        MALE,
        FEMALE
    }

    private Location mLocation;
    private final Map<String, Object> mMediationExtras = new HashMap<String, Object>();
    /**
     * One extras object per type; setting a second one of the same type replaces the first.
     */
    private final Map<Class<?>, NetworkExtras> mNetworkExtras = new HashMap<Class<?>, NetworkExtras>();
    private final Set<String> mTestDevices = new LinkedHashSet<String>();

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void addMediationExtra(String key, Object value) {
        mMediationExtras.put(key, value);
    }

    public void setNetworkExtras(NetworkExtras extras) {
        mNetworkExtras.put(extras.getClass(), extras);
    }

    public void addTestDevice(String deviceId) {
        mTestDevices.add(deviceId);
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * The extras of the given type, or null when none was set.
     */
    public <T extends NetworkExtras> T getNetworkExtras(Class<T> type) {
        return type.cast(mNetworkExtras.get(type));
    }

    @Override
    public String toString() {
        return "AdRequest{location=" + mLocation + ", mediationExtras=" + mMediationExtras
                + ", networkExtras=" + mNetworkExtras.keySet() + ", testDevices=" + mTestDevices + "}";
    }
}
