// Stand-in for the InMobi SDK (com.inmobi.monetization.IMNativeListener): the result of
// IMNative.loadAd.
package com.inmobi.monetization;

public interface IMNativeListener {

    void onNativeRequestFailed(IMErrorCode errorCode);

    void onNativeRequestSucceeded(IMNative nativeAd);
}
