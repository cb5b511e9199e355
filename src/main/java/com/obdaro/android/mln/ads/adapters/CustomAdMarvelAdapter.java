/*
 * Bridges AdMob mediation custom events to the AdMarvel SDK, for both banners and interstitials.
 * Each request splits the server parameter into a partner id and a site id. It turns the mediation
 * request and any HashMap extra into an AdMarvel targeting map, then relays AdMarvel callbacks to
 * the AdMob listener. Banners keep no state past the request call, but the interstitial path spans
 * three calls. requestInterstitialAd stores the host activity and creates the interstitial, the
 * receive callback stores the network, publisher id and ad, and showInterstitial passes all of
 * them back to AdMarvel. destroy drops every stored reference, after which showInterstitial does
 * nothing.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class CustomAdMarvelAdapter implements CustomEventBanner, CustomEventInterstitial {

    public static final String TAG = CustomAdMarvelAdapter.class.getSimpleName();

    /**
     * Targeting-map key for the ad format; its value is one of the two constants below, chosen by
     * whoever calls convertAdMobTargetingInfo.
     */
    private static final String AD_SIZE_KEY = "adSize";
    private static final String AD_SIZE_INTERSTITIAL = "INTERSTITIAL";
    private static final String AD_SIZE_BANNER = "BANNER";

    /**
     * Keys of the targeting map handed to AdMarvel; each is filled only when the matching input is
     * present.
     */
    private static final String POSTAL_CODE_KEY = "POSTAL_CODE";
    private static final String GEOLOCATION_KEY = "GEOLOCATION";
    private static final String AGE_KEY = "AGE";
    private static final String DOB_KEY = "DOB";
    private static final String KEYWORDS = "KEYWORDS";
    private static final String GENDER_KEY = "GENDER";

    /**
     * Interstitial state, set during the interstitial flow and read by showInterstitial; destroy
     * resets all four to null.
     */
    private AdMarvelInterstitialAds mInterstitialAd = null;
    private AdMarvelAd mAd = null;
    private AdMarvelUtils.SDKAdNetwork mAdNetwork = null;
    private String mPublisherId = null;

    /**
     * Weak references, so the adapter does not keep the host activity or the ad's own activities
     * alive; they start empty, so get() returns null before any request.
     */
    private WeakReference<Activity> mParent = new WeakReference<Activity>(null);
    private WeakReference<AdMarvelActivity> mActivity = new WeakReference<AdMarvelActivity>(null);
    private WeakReference<AdMarvelVideoActivity> mVideoActivity = new WeakReference<AdMarvelVideoActivity>(null);


    /**
     * Holds the two halves of a server parameter of the form partner|site.
     */
    private static class AdMarvelInfo {

        private final String mPartnerId;
        private final String mSiteId;

        public AdMarvelInfo(final String infoString) {
            // The first pipe must exist and must not be the first character, so the partner id is
            // never empty. For example, "123|abc" gives partner "123" and site "abc", while "|abc"
            // throws IllegalArgumentException. Only the first pipe splits, so "1|2|3" gives site
            // "2|3", and "123|" gives an empty site id.
            Preconditions.checkArgument(infoString.indexOf('|') > 0);
            final int sep = infoString.indexOf('|');
            mPartnerId = infoString.substring(0, sep);
            mSiteId = infoString.substring(sep + 1);
        }

        public String getPartnerId() {
            return mPartnerId;
        }

        public String getSiteId() {
            return mSiteId;
        }
    }

    /**
     * Builds the AdMarvel targeting map from the standard AdMob request fields. When the extra is
     * a HashMap, it also adds the extra's postal code, the given size and a string copy of every
     * entry. Null or empty inputs are left out rather than stored.
     */
    private Map<String, Object> convertAdMobTargetingInfo(final MediationAdRequest request, final Object customEventObject, final String size) {
        final Map<String, Object> targettingInfo = new HashMap<String, Object>();
        final Location loc = request.getLocation();
        if (loc != null) {
            // Stored as "lat,lng" in Double.toString form, e.g. 42.36 and -71.06 become
            // "42.36,-71.06".
            final String latLng = Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude());
            targettingInfo.put(GEOLOCATION_KEY, latLng);
        }
        final Integer age = request.getAgeInYears();
        if (age != null) {
            targettingInfo.put(AGE_KEY, age);
        }
        final Date dob = request.getBirthday();
        if (dob != null) {
            final DateTime dobDt = new DateTime(dob);
            // Year-month-day without zero padding, taken in the default time zone of the Joda
            // DateTime; 5 March 1990 becomes "1990-3-5".
            targettingInfo.put(DOB_KEY, dobDt.getYear() + "-" + dobDt.getMonthOfYear() + "-" + dobDt.getDayOfMonth());
        }
        final AdRequest.Gender gender = request.getGender();
        if (gender != null) {
            // Any gender other than MALE is sent as "f".
            targettingInfo.put(GENDER_KEY, gender == AdRequest.Gender.MALE ? "m" : "f");
        }

        final Set<String> keywords = request.getKeywords();
        if (keywords != null && !keywords.isEmpty()) {
            // Keywords are joined by spaces in the set's iteration order, e.g. {news, sports} may
            // give "news sports".
            final String joinedKeywords = Joiner.on(' ').join(keywords);
            targettingInfo.put(KEYWORDS, joinedKeywords);
        }

        if (customEventObject instanceof HashMap<?, ?>) {
            final HashMap<String, Object> customInfo = (HashMap<String, Object>) customEventObject;
            final String postalCode = (String) customInfo.get("postalCode");
            if (postalCode != null) {
                targettingInfo.put(POSTAL_CODE_KEY, postalCode);
            }
            // The size is recorded only when the extra is a HashMap; otherwise the map carries no
            // ad size entry.
            if(size != null) targettingInfo.put(AD_SIZE_KEY, size);

            // Copied after the fixed keys, so an extra whose key matches one of them, such as
            // "adSize" or "AGE", replaces the earlier value; the raw "postalCode" entry is also
            // copied alongside POSTAL_CODE.
            for (final Object key : customInfo.keySet()) {
                targettingInfo.put(key.toString(), customInfo.get(key).toString());
            }
        }
        return targettingInfo;
    }


    /**
     * @see com.google.ads.mediation.customevent.CustomEventBanner#destroy()
     */
    @Override
    public void destroy() {
        // With the parent reference cleared, showInterstitial finds no activity and skips display
        // until a new interstitial request.
        mParent.clear();
        mActivity.clear();
        mVideoActivity.clear();
        mAd = null;
        mAdNetwork = null;
        mInterstitialAd = null;
        mPublisherId = null;
    }

    /**
     * @see com.google.ads.mediation.customevent.CustomEventBanner#requestBannerAd(com.google.ads.mediation.customevent.CustomEventBannerListener, android.app.Activity, java.lang.String, java.lang.String, com.google.ads.AdSize, com.google.ads.mediation.MediationAdRequest, java.lang.Object)
     */
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener,
                                final Activity activity,
                                final String label,
                                final String serverParameter,
                                final AdSize adSize,
                                final MediationAdRequest request,
                                final Object customEventExtra) {

        // Checked outside the try block, so a server parameter without a usable pipe throws to the
        // caller instead of reaching onFailedToReceiveAd; a null parameter fails here with
        // NullPointerException.
        Preconditions.checkArgument(serverParameter.indexOf('|') > 0);
        final AdMarvelInfo info = new AdMarvelInfo(serverParameter);
        Log.d(TAG, "Making request with partner id: " + info.getPartnerId() + " site id: " + info.getSiteId() + " object id: " + this);

        try {
            final AdMarvelView adView = new AdMarvelView(activity);
            // The SDK is initialized with an empty option map on every request, after the view has
            // been built.
            AdMarvelView.initialize(activity, Collections.emptyMap());
            adView.setListener(new AdMarvelView.AdMarvelViewListener() {

                @Override
                public void onClickAd(final AdMarvelView adView, final String url) {
                    Log.d(TAG, "onClickAd");
                }

                @Override
                public void onClose() {
                    Log.d(TAG, "onClose");
                }

                @Override
                public void onExpand() {
                    Log.d(TAG, "onExpand");
                }

                @Override
                public void onFailedToReceiveAd(final AdMarvelView adView, final int errorCode, final AdMarvelUtils.ErrorReason reason) {
                    Log.d(TAG, "onFailedToREceiveAd error code:" + errorCode + " reason:" + reason);
                    listener.onFailedToReceiveAd();
                }

                @Override
                public void onReceiveAd(final AdMarvelView receivedView) {
                    Log.d(TAG, "onReceiveAd");
                    // Hands AdMob the view created above, not the callback's receivedView
                    // argument.
                    listener.onReceivedAd(adView);
                }

                @Override
                public void onRequestAd(final AdMarvelView adView) {
                    Log.d(TAG, "onRequestAd");
                }
            });
            final Map<String, Object> targettingInfo = convertAdMobTargetingInfo(request, customEventExtra, AD_SIZE_BANNER);
            // The activity is passed both as context and as the last argument; success or failure
            // arrives later through the listener set above.
            adView.requestNewAd(targettingInfo, info.getPartnerId(), info.getSiteId(), activity);
        }
        catch (final Exception e) {
            // AdMob hears of the failure, so mediation goes on to its next network.
            Log.d(TAG, "Exception: " + e);
            listener.onFailedToReceiveAd();
        }
    }

    /**
     * @see com.google.ads.mediation.customevent.CustomEventInterstitial#requestInterstitialAd(com.google.ads.mediation.customevent.CustomEventInterstitialListener, android.app.Activity, java.lang.String, java.lang.String, com.google.ads.mediation.MediationAdRequest, java.lang.Object)
     */
    @Override
    public void requestInterstitialAd(final CustomEventInterstitialListener listener,
                                      final Activity activity,
                                      final String label,
                                      final String serverParameter,
                                      final MediationAdRequest request,
                                      final Object customEventExtra) {

        // Remembered before any validation, so showInterstitial can later display on this activity
        // as long as it has not been collected.
        mParent = new WeakReference<Activity>(activity);


        // As in requestBannerAd, a bad server parameter throws from here, outside the try, without
        // calling the listener.
        Preconditions.checkArgument(serverParameter.indexOf('|') > 0);
        final AdMarvelInfo info = new AdMarvelInfo(serverParameter);
        Log.d(TAG, "Making request with partner id: " + info.getPartnerId() + " site id: " + info.getSiteId() + " object id: " + this);

        try {

            /**
             * Initializes the AdMarvel SDK.
             */
            AdMarvelView.initialize(activity, Collections.emptyMap());

            /**
             * Request for an interstitial ad in an Application
             **/
            mInterstitialAd = new AdMarvelInterstitialAds(activity, 0, 0x726D6D, 0x00FF00, 0);
            // Interstitial requests tag the targeting map with the INTERSTITIAL size. The listener
            // below is set through a static method rather than on mInterstitialAd.
            final Map<String, Object> targettingInfo = convertAdMobTargetingInfo(request, customEventExtra, AD_SIZE_INTERSTITIAL);
            /**
             * Passing Map of targetting information to requestNewInterstitialAd() method.
             **/
            mInterstitialAd.requestNewInterstitialAd(activity, targettingInfo, info.getPartnerId(), info.getSiteId(), activity);

            /**
             * Setting a listener for InterstitialAds
             */
            AdMarvelInterstitialAds.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {

                /**
                 * Called when AdMarvelActivity is launched from an Interstitial ad.
                 */
                @Override
                public void onAdmarvelActivityLaunched(final AdMarvelActivity adMarvelActivity) {
                    Log.d(TAG, "onAdmarvelActivityLaunched()");
                    // Kept so onCloseInterstitialAd can finish this activity; each launch replaces
                    // the earlier reference.
                    mActivity = new WeakReference<AdMarvelActivity>(adMarvelActivity);
                    listener.onPresentScreen();
                }

                /**
                 * Called when AdMarvelVideoActivity is launched from an Interstitial ad.
                 */
                @Override
                public void onAdMarvelVideoActivityLaunched(final AdMarvelVideoActivity adMarvelVideoActivity) {
                    Log.d(TAG, "onAdMarvelVideoActivityLaunched()");
                    // Kept, as for AdMarvelActivity, so that closing the interstitial can finish
                    // the video activity.
                    mVideoActivity =  new WeakReference<AdMarvelVideoActivity>(adMarvelVideoActivity);
                    listener.onPresentScreen();
                }

                /**
                 * Called when an Interstitial ad is clicked.
                 */
                @Override
                public void onClickInterstitialAd(final String redirectionUrl) {
                    Log.d(TAG, "onClickInterstitialAd() url:" + redirectionUrl);
                }

                /**
                 * Called when an Interstitial ad is closed.
                 */
                @Override
                public void onCloseInterstitialAd() {
                    Log.d(TAG, "onCloseInterstitialAd()");
                    // Finishes whichever ad activity is still alive before telling AdMob the
                    // screen is gone; references never set or already collected yield null and are
                    // skipped.
                    final AdMarvelActivity adMv = mActivity.get();
                    if(adMv != null) adMv.finish();
                    final AdMarvelVideoActivity videoAdMv = mVideoActivity.get();
                    if(videoAdMv != null) videoAdMv.finish();

                    listener.onDismissScreen();
                }

                /**
                 * Called when an Interstitial ad request is failed.
                 *
                 * @param sdkAdNetwork        The SDK Ad Network for which the interstitial ad request is failed.
                 * @param publisherId         The publisherId for which the interstitial ad request is failed.
                 * @param errorCode           Error code.
                 * @param adMarvelErrorReason Error reason.
                 */
                @Override
                public void onFailedToReceiveInterstitialAd(final AdMarvelUtils.SDKAdNetwork sdkAdNetwork, final String publisherId, final int errorCode, final AdMarvelUtils.ErrorReason adMarvelErrorReason) {
                    Log.d(TAG, "onFailedToReceiveInterstitialAd() errorCode: " + errorCode + " reason:" + adMarvelErrorReason);
                    listener.onFailedToReceiveAd();
                }

                /**
                 * Called when the interstitial ad has been received and can be displayed.
                 *
                 * @param sdkAdNetwork The SDK Ad Network from which the interstitial ad has been received.
                 * @param publisherId       The publisherId for which the interstitial ad has been received.
                 * @param ad                AdMarvelAd object containing ad information.
                 */
                @Override
                public void onReceiveInterstitialAd(final AdMarvelUtils.SDKAdNetwork sdkAdNetwork, final String publisherId, final AdMarvelAd ad) {
                    Log.d(TAG, "onReceiveIntersitialAd()");
                    // These three values are exactly what showInterstitial passes to
                    // displayInterstitial, so they are stored before AdMob is told the ad is
                    // ready.
                    mAdNetwork = sdkAdNetwork;
                    mPublisherId = publisherId;
                    mAd = ad;
                    listener.onReceivedAd();

                }

                /**
                 * Called when an Interstitial ad request is triggered.
                 */
                @Override
                public void onRequestInterstitialAd() {
                    Log.d(TAG, "onRequestInterstitialAd()");
                }
            });
        }
        catch (final Exception e) {
            Log.d(TAG, "Exception: " + e);
            listener.onFailedToReceiveAd();
        }
    }

    /**
     * @see com.google.ads.mediation.customevent.CustomEventInterstitial#showInterstitial()
     */
    @Override
    public void showInterstitial() {
        /**
         * Displays the received interstitial ad on the parent activity, if it is still alive.
         */
        final Activity activity = mParent.get();
        // Does nothing when the weak reference is empty, which is the case after destroy or once
        // the activity has been collected.
        if(activity != null) mInterstitialAd.displayInterstitial(activity, mAdNetwork, mPublisherId, mAd);
    }
}
