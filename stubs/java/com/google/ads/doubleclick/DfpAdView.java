// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.doubleclick.DfpAdView): a DFP
// banner; served as the stand-in's AdView serves.
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DfpAdView extends AdView {

    public DfpAdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity, adSize, adUnitId);
    }
}
