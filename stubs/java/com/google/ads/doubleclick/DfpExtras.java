// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.doubleclick.DfpExtras): key/value
// targeting for DFP.
package com.google.ads.doubleclick;

import com.google.ads.mediation.NetworkExtras;

import java.util.HashMap;
import java.util.Map;

public class DfpExtras implements NetworkExtras {

    private final Map<String, Object> mExtras = new HashMap<String, Object>();

    public void addExtra(String key, Object value) {
        mExtras.put(key, value);
    }

    @Override
    public String toString() {
        return "DfpExtras" + mExtras;
    }
}
