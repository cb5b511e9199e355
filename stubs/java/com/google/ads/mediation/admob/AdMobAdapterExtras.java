// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.mediation.admob.AdMobAdapterExtras):
// key/value targeting for AdMob.
package com.google.ads.mediation.admob;

import com.google.ads.mediation.NetworkExtras;

import java.util.HashMap;
import java.util.Map;

public class AdMobAdapterExtras implements NetworkExtras {

    private final Map<String, Object> mExtras = new HashMap<String, Object>();

    public void addExtra(String key, Object value) {
        mExtras.put(key, value);
    }

    @Override
    public String toString() {
        return "AdMobAdapterExtras" + mExtras;
    }
}
