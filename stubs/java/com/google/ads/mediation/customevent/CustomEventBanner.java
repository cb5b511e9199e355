// Stand-in for the legacy Google Mobile Ads SDK
// (com.google.ads.mediation.customevent.CustomEventBanner): a banner custom event, created by
// class name by the stand-in's AdView (see com.google.ads.CustomEventSetting).
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {

    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra);

    void destroy();
}
