/*
 * Loads, gates and tracks a single interstitial ad for one activity. The constructor reads the ad
 * unit id and policy settings from shared preferences, gives the policy the clock and the stored
 * last show time, and starts loading an ad when the policy allows preparing. Callers ask isReady,
 * which checks the policy before the ad and reloads an ad that is not ready. Ad callbacks record
 * at most one impression per armed cycle, store the show time, notify the policy and log a metric,
 * and a dismissed ad triggers a reload for the next show.
 */
package com.obdaro.android.mln.ads.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class InterstitialGenerator implements AdListener, AdExpirableActivity.InterstitialAdListener {

    private static final String TAG = InterstitialGenerator.class.getSimpleName();

    public static final String LAST_INTERSTITIAL_TIME_KEY = TAG + ".LAST_INERSTITIAL_TIME_KEY";
    public static final String LAST_INTERSTITIAL_ID_KEY = TAG + ".LAST_INERSTITIAL_ID_KEY";

    private InterstitialAd mAd;
    private String mCatId = "0";
    private String mSubcatId = "0";
    private String mCatName;
    private String mAdId;
    private InterstitialMeterPolicy mPolicy;
    /**
     * Held weakly so the generator does not keep the activity alive; callbacks skip their work
     * once it is gone.
     */
    private WeakReference<Context> wContext;
    /**
     * Starts armed; recordImpression disarms it and prepareForImpression re-arms it, so several
     * callbacks for one showing count as one impression.
     */
    private AtomicBoolean shouldRecordImpression = new AtomicBoolean(true);

    public InterstitialGenerator(Activity activity, String catId, String catName) {
        wContext = new WeakReference<Context>(activity);
        // Registering lets the activity report which ad network launched an interstitial.
        if (activity instanceof AdExpirableActivity) {
            ((AdExpirableActivity) activity).setOnInterstitialListener(this);
        }
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        mCatId = catId;
        mCatName = catName;
        mAdId = prefs.getString("100101", null);


        // Without a stored ad id no ad can be requested, so a policy that never prepares or shows
        // is used.
        if (mAdId == null) {
            mAdId = "Unknown!";
            mPolicy = new InterstitialPolicyFactory.NeverShowPolicy();
            Log.d(TAG, "Generator created policy: " + mPolicy.toString() + " with null ad id");
        } else {
            final String policyName = prefs.getString("100097", "NONE");
            final String policyData = prefs.getString("100098", "0");
            mPolicy = InterstitialPolicyFactory.getPolicy(activity, policyName, policyData);
            Log.d(TAG, "Generator created policy: " + mPolicy.toString() + " from policy name:" + policyName +
                    " with data: " + policyData);
        }

        Clock clock = MobileLocalNews.getClock();
        // A stored value of 0 means no show was recorded and maps to the epoch, so a time meter
        // sees the timeout as long passed.
        long lastShown = prefs.getLong(LAST_INTERSTITIAL_TIME_KEY, 0);
        final DateTime lastShownTime = new DateTime(lastShown, DateTimeZone.UTC);

        mPolicy.setClock(clock);
        mPolicy.setLastShow(lastShownTime);

        // Only policies that allow preparing get an ad object, so mAd stays null under the
        // never-show policy.
        if (mPolicy.shouldPrepare()) {
            prepare(activity);
        }

    }

    public InterstitialAd getAd() {
        return mAd;
    }

    public boolean isReady(final Context context, final MLNSession session) {

        boolean isReady = false;
        // The policy is checked first: under the never-show policy mAd is null, and this
        // short-circuit keeps it from being dereferenced.
        final boolean policyReady = mPolicy.shouldShow(session);
        if (policyReady) {
            final boolean adReady = mAd.isReady();
            if (adReady) {
                isReady = adReady;
                Log.d(TAG, "Policy is ready, is ad ready:" + adReady);
            } else {
                // A not-yet-loaded ad is reloaded so a later check can succeed; this call still
                // returns false.
                refresh(context);
                Log.d(TAG, "Policy is ready, is ad is not, refreshing.");
            }

        } else {
            Log.d(TAG, "Policy is not ready");
        }
        return isReady;
    }

    @Override
    public void onDismissScreen(Ad ad) {
        Log.d(TAG, "onDismissScreen");
        // Callbacks for other ad objects are ignored; after a dismissal the next ad starts loading
        // right away.
        if (ad == mAd) {
            recordImpression();
            Context context = wContext.get();
            if (context != null) {
                refresh(context);
            }
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        Log.d(TAG, "onFailedToReceiveAd: error=>" + errorCode);
    }

    @Override
    public void onInterstitialActivityLaunched(AdNetworkType adNetwork) {
        Context context = wContext.get();
        if (context != null) {
            Log.d(TAG, "onInterstitialActivityLaunched  type:" + adNetwork.name());
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the network name so the last interstitial source survives restarts.
            editor.putString(LAST_INTERSTITIAL_ID_KEY, adNetwork.name());
            editor.commit();
        }
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        Log.d(TAG, "onLeaveApplication");
        if (ad == mAd) {
            recordImpression();
        }
    }

    @Override
    public void onPresentScreen(Ad ad) {
        Log.d(TAG, "onPresentScreen");
        if (ad == mAd) {
            recordImpression();
        }
    }

    @Override
    public void onReceiveAd(Ad ad) {
        Log.d(TAG, "onReceiveAd");
    }

    private void prepare(Activity activity) {
        // The ad object is created and its listener set only once; later calls just issue a new
        // request.
        if (mPolicy.shouldPrepare()) {
            if (mAd == null) {
                mAd = new InterstitialAd(activity, mAdId);
                mAd.setAdListener(this);
            }
            refresh(activity);

        }
    }

    public void prepareForImpression() {
        shouldRecordImpression.set(true);
    }

    private void recordImpression() {
        // compareAndSet checks and disarms in one atomic step, so concurrent callbacks cannot both
        // record.
        if (shouldRecordImpression.compareAndSet(true, false)) {
            Log.d(TAG, "recording impression!");
            final Context context = wContext.get();
            if (context != null) {
                DateTime time = MobileLocalNews.getClock().now().toDateTime(DateTimeZone.UTC);
                MLNSession session = MLNSession.getExistingInstance(context);
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // Storing the time lets the next generator pass it to its policy in the
                // constructor.
                editor.putLong(LAST_INTERSTITIAL_TIME_KEY, time.getMillis());
                editor.commit();
                mPolicy.onShown(session, time);
                MLNMetricServiceUtils.logSuccess(context, AdNetworkType.ADMOBM, AdagogoAdType.MOBILE_INTERSTITIAL, mCatId, mSubcatId);
            }
        } else {
            Log.d(TAG, "blocked from recording impression!");
        }
    }

    private Map<String, String> buildAdvice() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("catId", mCatId);
        // ImmutableMap rejects null values, so a missing category name becomes an empty string.
        builder.put("catName", Strings.nullToEmpty(mCatName));
        return builder.build();
    }

    public void refresh(Context context) {
        if (mAd != null) {
            AdRequest request = new AdRequest();

            final Location location = MobileLocalNews.getDetectedLocation();
            // Adds location and category targeting to the request.
            GoogleAdRequestUtils.attachMediationTargeting(context, request, location, buildAdvice());

            final MessageDigest messageDigest;
            // Builds a device id as the MD5 of the Android ID, formatted as 32 uppercase hex
            // digits with leading zeros; it is only used to register the device for test ads in
            // test mode.
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String devId;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(androidId.getBytes(), 0, androidId.length());
                devId = String.format("%032X", new BigInteger(1, messageDigest.digest()));
            } catch (NoSuchAlgorithmException e) {
                devId = androidId.substring(0, 32);
            }

            Log.d(TAG, "Dev Id: " + devId);
            if (MobileLocalNews.isInTestMode()) {
                request.addTestDevice(devId);
            }
            mAd.loadAd(request);
        }
    }

    public void setSubcategory(String subcatId) {
        mSubcatId = subcatId;
    }
}
