/*
 * Passes AdMob mediation custom events straight to DoubleClick for Publishers, using the server
 * parameter as the DFP ad unit. Banner and interstitial requests each build a fresh AdRequest.
 * Each copies the mediation location and four values from a HashMap extra into it, and forwards
 * every AdListener event to the matching AdMob listener method. Only the interstitial is kept, in
 * mAd, so showInterstitial can show it later.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;
import com.google.ads.doubleclick.DfpExtras;
import com.google.ads.doubleclick.DfpInterstitialAd;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.HashMap;

public class CustomDFPAdapter implements
  CustomEventBanner,
  CustomEventInterstitial {

  public static final String TAG = CustomDFPAdapter.class.getSimpleName();
  /**
   * Set by requestInterstitialAd and nulled by destroy; banner views are not kept.
   */
  private DfpInterstitialAd mAd;

  /**
   * Copies only the location and four named extras; age, gender, keywords and other mediation
   * fields do not reach DFP. Keys missing from the map are read as null and added that way.
   */
  private void attachTargetingInfo(AdRequest request, Location location,
      Object customEventObject) {
    if (customEventObject instanceof HashMap<?, ?>) {
      HashMap<String, Object> paramMap = (HashMap<String, Object>) customEventObject;
      String linkId = (String) paramMap.get("linkId");
      String appGroup = (String) paramMap.get("appGroup");
      String appDMA = (String) paramMap.get("appDMA");
      String postalCode = (String) paramMap.get("postalCode");
      DfpExtras dfpExtras = new DfpExtras();
      dfpExtras.addExtra("linkId", linkId);
      dfpExtras.addExtra("appGroup", appGroup);
      dfpExtras.addExtra("appDMA", appDMA);
      dfpExtras.addExtra("postalCode", postalCode);
      // An extra that is not a HashMap leaves the request without network extras, though the
      // location is still applied below.
      request.setNetworkExtras(dfpExtras);
    }
    if (location != null) request.setLocation(location);
  }


  @Override
  public void destroy() {
    mAd = null;

  }

  @Override
  public void requestBannerAd(final CustomEventBannerListener listener,
      Activity activity, String label, String serverParameter, AdSize adSize,
      MediationAdRequest request, Object customEventExtra) {
    Log.d(TAG, "Making request!");
    // The banner is created at the size AdMob asked for, with the server parameter as its ad unit.
    final DfpAdView adView = new DfpAdView(activity, adSize, serverParameter);
    adView.setAdListener(new AdListener() {

      @Override
      public void onDismissScreen(final Ad ad) {
        listener.onDismissScreen();

      }

      @Override
      public void onFailedToReceiveAd(final Ad ad, final AdRequest.ErrorCode errorCode) {
        Log.d(TAG, "onFailed arg:" + errorCode);
        listener.onFailedToReceiveAd();

      }

      @Override
      public void onLeaveApplication(final Ad ad) {
        listener.onLeaveApplication();

      }

      @Override
      public void onPresentScreen(final Ad ad) {
        listener.onPresentScreen();

      }

      @Override
      public void onReceiveAd(final Ad ad) {
        Log.d(TAG, "onREceivead!");
        // Passes the DfpAdView created above, not the callback's Ad argument.
        listener.onReceivedAd(adView);
      }
    });

    final AdRequest adRequest = new AdRequest();

    // Add the DFP extras and location to the request
    attachTargetingInfo(adRequest, request.getLocation(), customEventExtra);

    adView.loadAd(adRequest);
    Log.d(TAG, "Made request!");
  }


  @Override
  public void requestInterstitialAd(
      final CustomEventInterstitialListener listener, Activity activity,
      String label, String serverParam, MediationAdRequest request,
      Object customEventExtra) {
    Log.d(TAG, "requesting dfp ad!");
    // Each call replaces any earlier interstitial, so showInterstitial shows the latest one
    // requested.
    mAd = new DfpInterstitialAd(activity, serverParam);
    mAd.setAdListener(new AdListener() {

      @Override
      public void onDismissScreen(final Ad ad) {
        listener.onDismissScreen();
      }

      @Override
      public void onFailedToReceiveAd(final Ad ad, final AdRequest.ErrorCode errorcode) {
        listener.onFailedToReceiveAd();
      }

      @Override
      public void onLeaveApplication(final Ad ad) {
        listener.onLeaveApplication();
      }

      @Override
      public void onPresentScreen(final Ad ad) {
        listener.onPresentScreen();
      }

      @Override
      public void onReceiveAd(final Ad ad) {
        listener.onReceivedAd();
      }
    });

    AdRequest adRequest = new AdRequest();
    attachTargetingInfo(adRequest, request.getLocation(), customEventExtra);
    mAd.loadAd(adRequest);
    Log.d(TAG, "requested dfp ad!");
  }

  @Override
  public void showInterstitial() {
    // Does nothing before any interstitial request or after destroy.
    if (mAd != null) mAd.show();
  }
}
