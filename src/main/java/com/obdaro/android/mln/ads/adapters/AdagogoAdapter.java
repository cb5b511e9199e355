/*
 * Banner mediation adapter that fetches one Adagogo ad at a time and shows it in its own view.
 * State moves from UNCONFIGURED to UNINITIALIZED on configure and to READY on initialize. A
 * running request holds BUSY and returns to READY. initialize must run before getAdView,
 * makeAdRequest or onImpression, because those dereference the view and activity reference it
 * creates. A filled request stores the ad in mAd and the view; getAdView then loads it, and
 * onImpression reports it once.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.StaticAdagogoAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdagogoAdapter implements BannerClientAdapter {
	private static final String TAG = AdagogoAdapter.class.getSimpleName();
	/**
	 * Kept unless a stored preference overrides it in initialize.
	 */
	private static final int DEFAULT_ROTATION_LENGTH = 15;
	
	private BaseClientAdapter.AdapterState mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
	private AdagogoAdapterView mAdView = null;
	private AdagogoAd mAd = null;
	/**
	 * Weak, so the adapter does not keep the activity alive; callers check for null after get().
	 */
	private WeakReference<Activity> wActivity = null;
	@SuppressWarnings("unused")
	private ImmutableMap<String, String> mRequestAdviceCopy = null;
	private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;
	
	public AdagogoAdapter() {
		super();
	}
	
	@Override
	public void configure(String configurationObject) {
		Log.d(TAG, "configure");
		mState = BaseClientAdapter.AdapterState.UNINITIALIZED;
	}

	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
	}

	@Override
	public View getAdView() {
		Log.d(TAG, "getAdView");
		// The ad is loaded on every call, so the view shows whatever the last filled request set.
		mAdView.loadAd();
		return mAdView;
	}

	@Override
	public String getDebugId() {
		// Produces, for example, "Adagogo-" followed by the ad id, or "Adagogo-empty" before any
		// fill.
		StringBuffer tag = new StringBuffer("Adagogo-");
		if(mAd != null) {
			tag.append(mAd.getId());	
		} else {
			tag.append("empty");
		}
		
		return tag.toString();
	}

	@Override
	public String getDescription() {
		return "Adagogo Adapter";
	}

	@Override
	public int getDisplayInterval() {
		Log.d(TAG, "getDisplayInterval");
		return mDisplayInterval;
	}

	@Override
	public BaseClientAdapter.AdapterState getState() {
		return mState;
	}

	@Override
	public void initialize(Activity activity) {
		Log.d(TAG, "initialize");
		Preconditions.checkNotNull(activity);
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
				
		String rotationLength = prefs.getString("100091", null);
		if(rotationLength != null) {
			// A non-numeric stored value throws NumberFormatException here, before the view is
			// created and the state becomes READY.
			mDisplayInterval = Integer.parseInt(rotationLength);
		}
		mAdView = new AdagogoAdapterView(activity);
		wActivity = new WeakReference<Activity>(activity);
		this.mState = BaseClientAdapter.AdapterState.READY;
	}

	@Override
	public Callable<BaseClientAdapter.AdResponse> makeAdRequest(Map<String, String> advice, Location location) {
		Log.d(TAG, "makeAdRequest");
		// The activity is taken when the callable is built, not when it runs, and the callable
		// then holds it strongly.
		final Activity activity = wActivity.get();
		final AdAdvisor advisor = new StaticAdagogoAdvisor(advice, location);
		return new Callable<BaseClientAdapter.AdResponse>() {
			@Override
			public BaseClientAdapter.AdResponse call() throws Exception {
				// NOT_FILLED stays the answer when the activity is gone, no ad arrives or an
				// exception is caught.
				BaseClientAdapter.AdResponse adResponse = BaseClientAdapter.AdResponse.NOT_FILLED;
				try {
					if(activity != null) {
						mState = BaseClientAdapter.AdapterState.BUSY;
						
						// Missing advice keys fall back to "-1", which never selects the
						// front-page type.
						String catId = Objects.firstNonNull(advisor.getAdRequestParams().get("catId"), "-1");
						String subcatId = Objects.firstNonNull(advisor.getAdRequestParams().get("feedId"), "-1");
						
						// category 0 / feed 0 is the front page
						AdagogoAdType type = null;
						// catId "0" with feedId "0" picks MOBILE_FRONT_BANNER. Any other pair,
						// such as "0" with "5", picks RETINA_BANNER.
						if("0".equals(catId) && "0".equals(subcatId)) {
							type = AdagogoAdType.MOBILE_FRONT_BANNER;
						} else {
							type = AdagogoAdType.RETINA_BANNER;
						}
						ImmutableMap<String, String> extraOpts = null;
						
						AdagogoRequestCallable request = new AdagogoRequestCallable(activity, advisor, type, extraOpts);
						// sameThreadExecutor runs the request synchronously on the calling thread,
						// so get() returns at once and call() blocks for the whole fetch.
						ListenableFuture<Optional<AdagogoAd>> future = MoreExecutors.sameThreadExecutor().submit(request);
						Optional<AdagogoAd> oAd = future.get();
						
						
						if(oAd.isPresent()) {
							AdagogoAd ad = oAd.get();
							Log.d(TAG, "got ad! Campaign:" + ad.getId());
							// Both mAd and the view are updated from whatever thread runs call().
							mAd = ad;
							mAdView.setAd(ad);
							adResponse = BaseClientAdapter.AdResponse.FILLED;
						} else {
							Log.d(TAG, "did not get ad!");
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception in adagogo adapter: " + e);
				}
				// Reached after both normal completion and a caught exception, so the state never
				// stays BUSY.
				mState = BaseClientAdapter.AdapterState.READY;
				return adResponse;
			}
		};
	}

	@Override
	public void onImpression() {
		Log.d(TAG, "onImpression");
		Activity activity = wActivity.get();
		// The sent flag lives on the ad, so each ad object is reported at most once however many
		// times this is called.
		if(activity != null && mAd != null && !mAd.hasImpressionBeenSent()) {
			AdagogoMetricServiceUtils.logAdagogoImpression(activity, mAd);
			mAd.setImpressionSent(true);
		}
	}

	@Override
	public String getActiveNetworkName() {
		// Returns the same text as getDebugId, including the "empty" form before any fill.
		return getDebugId();
	}

}
