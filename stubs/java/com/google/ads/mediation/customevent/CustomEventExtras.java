// Stand-in for the legacy Google Mobile Ads SDK
// (com.google.ads.mediation.customevent.CustomEventExtras): one extra per custom-event label; a
// custom event is handed the extra filed under its label.
package com.google.ads.mediation.customevent;

import com.google.ads.mediation.NetworkExtras;

import java.util.HashMap;
import java.util.Map;

public class CustomEventExtras implements NetworkExtras {

    private final Map<String, Object> mExtras = new HashMap<String, Object>();

    public void addExtra(String label, Object value) {
        mExtras.put(label, value);
    }

    /**
     * The extra filed under the label, or null.
     */
    public Object getExtra(String label) {
        return mExtras.get(label);
    }
}
