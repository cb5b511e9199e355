// Stand-in for the legacy Google Mobile Ads SDK
// (com.google.ads.mediation.customevent.CustomEventBannerListener): how a banner custom event
// reports back to the AdView that made it.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
