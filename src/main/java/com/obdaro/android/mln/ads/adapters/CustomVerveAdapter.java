/*
 * Builds ad requests from the Verve library for AdMob mediation, serving both banner and
 * interstitial slots. Each request turns the AdMob server parameter into a request URL through
 * ServerParameter and VerveUrl, filling any missing part from the app defaults. It then copies
 * location and postal code from the mediation request and extras into a Verve AdRequest. Verve
 * callbacks are relayed to the AdMob listener, and the banner's AdView goes to the listener on
 * load. The interstitial is kept in a field so that showInterstitial can display it later, and
 * destroy drops it.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vervewireless.advert.Ad;
import com.vervewireless.advert.AdClickedListener;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdRequest;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.InterstitialAd;
import com.vervewireless.advert.InterstitialAdListener;

import java.util.HashMap;

/**
 * This is a custom implementation for the Google AdMob SDK to load Verve ads as part of the waterfall.
 * In the AdMob UI, the following parameters must be used according to the type of ad which needs to be loaded.
 *
 *   Class Name: com.obdaro.android.mln.ads.adapters.CustomVerveAdapter
 *   Parameter String: ${BValue}|${CValue}
 *
 * ${CValue}: if left empty, this value will automatically be set to CustomVerveAdapter.getCDefault()
 * ${BValue}: if left empty, this value will automatically be set to CustomVerveAdapter.getBforAppId(appId); where appId comes from MobileLocalNews.getAppId()
 *
 * You can still override this value by entering a value for ${BValue}. The default ${BValue} is
 * prefixed with 'doapp'.
 *
 * If you wish to use the defaults, leave the parameters empty in the AdMob setting. A non-empty string will
 * instruct the MLN code that the parameters are being set.
 */
public class CustomVerveAdapter implements CustomEventBanner, CustomEventInterstitial {

    /**
     * The first placeholder takes the B value and the second takes the C value; VerveUrl fills
     * both.
     */
    public static final String BANNER_REQUEST_URL_FORMAT = "http://adcel.vrvm.com/banner?b=%s&p=anap&c=%s";
    public static final String TAG = CustomVerveAdapter.class.getSimpleName();
    private final static String B_PREFIX = "doapp";

    private final static String C_DEFAULT = "97";

    private InterstitialAd mInterstitialAd;

    /**
     * Builds the default B value, so an app id of "123" gives "doapp123".
     */
    public static String getBforAppId(String appId) {
        return B_PREFIX.concat(appId);
    }

    public static String getCDefault() {
        return C_DEFAULT;
    }

    /**
     * Builds the Verve request that both ad types send once their listeners are attached.
     */
    private AdRequest createAdRequest(MediationAdRequest adMobRequest, Object customEventObject) {

        AdRequest request = new AdRequest();

        Location loc = adMobRequest.getLocation();
        if (loc != null) {
            request.setLocation(loc);
        }

        // Only a HashMap extra is read, and null or any other type adds no targeting; the
        // "postalCode" key is the same one GoogleAdRequestUtils puts into the custom extras map. A
        // null or empty postal code is skipped.
        if (customEventObject instanceof HashMap) {
            HashMap<String, String> customTargetingData = (HashMap<String, String>) customEventObject;
            String postalCode = customTargetingData.get("postalCode");
            if (!Strings.isNullOrEmpty(postalCode))
                request.setPostal(postalCode);
        }

        return request;
    }

    @Override
    public void destroy() {
        // Only the interstitial is released here, because the banner AdView was already handed to
        // the AdMob listener.
        mInterstitialAd = null;
    }

    /**
     * Defaults are always computed from the current app id, but VerveUrl uses them only for parts
     * the server parameter left absent.
     */
    private VerveUrl getRequestUrl(String serverParameter) {

        ServerParameter params = ServerParameter.create(serverParameter);
        String appId = MobileLocalNews.getAppId();

        // If one of the values was NOT provided, use application defaults.
        return new VerveUrl(params, getBforAppId(appId), getCDefault());
    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, Activity activity,
        String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
        Object customEventExtra) {

        VerveUrl url = getRequestUrl(serverParameter);

        final AdView adView = new AdView(activity, url.toString());
        Log.d(TAG, "verve ad requested from url: " + url);

        adView.setAdClickedListener(new AdClickedListener() {
            @Override
            public boolean onAdClicked(Ad ad, Uri uri) {
                Log.d(TAG, "AdView link clicked - uri: " + uri.toString());
                return false;
            }
        });

        // Both a library error and an empty response count as a failed fill for AdMob, and only a
        // loaded ad passes the view on. Page-finished events are ignored.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdError(AdError adError) {
                Log.e(TAG, "AdView error:" + adError);
                listener.onFailedToReceiveAd();
            }

            @Override
            public void onAdLoaded(AdResponse adResponse) {
                Log.d(TAG, "AdView loaded");
                listener.onReceivedAd(adView);
            }

            @Override
            public void onAdPageFinished() {
            }

            @Override
            public void onNoAdReturned(AdResponse adResponse) {
                Log.d(TAG, "AdView no ad");
                listener.onFailedToReceiveAd();
            }
        });

        // The request goes out only after both listeners are set, so a fast response still reaches
        // the AdMob listener.
        AdRequest adRequest = createAdRequest(mediationAdRequest, customEventExtra);
        adView.requestAd(adRequest);
    }

    @Override
    public void requestInterstitialAd(final CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {
        VerveUrl url = getRequestUrl(serverParameter);
        // Kept in a field for showInterstitial, and each new request replaces the one before it.
        mInterstitialAd = new InterstitialAd(activity, url.toString());
        Log.d(TAG, "verve interstitial ad requested from url: " + url);
        mInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdFailed() {
                Log.d(TAG, "Verve interstitial failed");
                listener.onFailedToReceiveAd();
            }

            @Override
            public void onAdReady() {
                Log.d(TAG, "Verve interstitial received");
                listener.onReceivedAd();
            }
        });

        AdRequest adRequest = createAdRequest(mediationAdRequest, customEventExtra);

        mInterstitialAd.requestAd(adRequest);
    }

    @Override
    public void showInterstitial() {
        // If the ad is not ready yet, the call does nothing and no error is reported.
        if (mInterstitialAd.isAdReady()) {
            Log.d(TAG, "Verve interstitial shown");
            mInterstitialAd.display();
        }
    }

    /**
     * Holds the finished request URL, built once in the constructor.
     */
    static class VerveUrl {

        private final String mUrl;

        public VerveUrl(ServerParameter params, String defaultB, String defaultC) {
            Preconditions.checkNotNull(params);

            // For a server parameter of "|42" and app id "123", the B part is absent, so the URL
            // gets b=doapp123 and c=42.
            mUrl =
                String.format(BANNER_REQUEST_URL_FORMAT, params.getBValue().or(defaultB), params
                    .getCValue().or(defaultC));
        }

        @Override
        public String toString() {
            return mUrl;
        }
    }

    /**
     * Holds the optional B and C parts of the AdMob parameter string, which are separated by a
     * pipe.
     */
    static class ServerParameter {

        private final Optional<String> mBValue;
        private final Optional<String> mCValue;

        public static ServerParameter create(String serverParameter) {
            ServerParameter parameter;

            if (Strings.isNullOrEmpty(serverParameter)) {
                parameter = new ServerParameter();
            } else {
                // Trailing empty parts are dropped by split, so "abc|" yields ["abc"] with no C,
                // and "|" yields an empty array. "|42" yields ["", "42"], and any parts after the
                // second are ignored.
                String[] splits = serverParameter.split("\\|");
                if (splits.length == 0) {
                    parameter = new ServerParameter();
                } else if (splits.length == 1) {
                    parameter = new ServerParameter(splits[0]);
                } else {
                    parameter = new ServerParameter(splits[0], splits[1]);
                }
            }
            return parameter;
        }

        public ServerParameter() {
            this(null, null);
        }

        public ServerParameter(String b) {
            this(b, null);
        }

        public ServerParameter(String b, String c) {
            // An empty B becomes absent so the default is used, while C is wrapped as given.
            mBValue = Optional.fromNullable(Strings.emptyToNull(b));
            mCValue = Optional.fromNullable(c);
        }

        public Optional<String> getBValue() {
            return mBValue;
        }

        public Optional<String> getCValue() {
            return mCValue;
        }
    }

}
