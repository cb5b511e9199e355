// Stand-in for the legacy Google Mobile Ads SDK
// (com.google.ads.mediation.millennial.MillennialAdapterExtras): Millennial targeting.
package com.google.ads.mediation.millennial;

import com.google.ads.mediation.NetworkExtras;

public class MillennialAdapterExtras implements NetworkExtras {

    private String mPostalCode;

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    @Override
    public String toString() {
        return "MillennialAdapterExtras{postalCode=" + mPostalCode + "}";
    }
}
