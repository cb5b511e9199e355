/*
 * Fills a banner slot from the Google mediation waterfall and turns its callbacks into results for
 * the mediation framework. configure, then initialize, must run first: initialize reads the ad
 * unit id and rotation length from shared preferences and creates the single AdView, which is
 * reused by every request. makeAdRequest stores the request advice and returns a Callable. That
 * Callable attaches targeting, posts loadAd to the UI thread and blocks on a latch until a load
 * callback or a ten-second timeout. The stored advice and the view's detected network later feed
 * the impression and click metrics when the fill option enables them.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.common.views.ViewUtils;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.ads.mediation.MediatorFactory;
import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class GoogleMediationAdapter implements BannerClientAdapter {

    private static final String TAG = GoogleMediationAdapter.class.getSimpleName();
    private static final int DEFAULT_ROTATION_LENGTH = 15;
    
    private static final String DEBUG_PREFIX = "Google-";
    /**
     * Moves from UNCONFIGURED to UNINITIALIZED in configure, then to READY in initialize, or BUSY
     * when no ad id is stored. It is BUSY during a request and READY again after it, and destroy
     * resets it to UNCONFIGURED.
     */
    private BaseClientAdapter.AdapterState mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
    private AdView mView = null;
    private WeakReference<Activity> wActivity = null;
    private ImmutableMap<String, String> mRequestAdviceCopy = ImmutableMap.of();
    private String mAdId = null;
    /**
     * Stays at 15 unless initialize finds a stored rotation length.
     */
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;
    private boolean mRecordMetrics;

    @Override
    public void configure(String configurationObject) {
        // No longer being used for Google mediation adapter
        mState = BaseClientAdapter.AdapterState.UNINITIALIZED;
    }

    @Override
    public void destroy() {
        mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
    }

    @Override
    public View getAdView() {
        return mView;
    }

    @Override
    public String getDebugId() {
        StringBuffer tag = new StringBuffer(DEBUG_PREFIX);
        String adIdToShow = Objects.firstNonNull(mAdId, "NoID");
        String networkName = getActiveNetworkName() + "-";
        tag.append(networkName);

        // Keeps the tag within 40 characters: "Google-" takes 7, and with no detected network the
        // "-" takes 1, leaving 32 for the ad id.
        int idLen = 40 - DEBUG_PREFIX.length() - networkName.length();
        if(adIdToShow.length() > idLen) {
            tag.append(adIdToShow.substring(0, idLen));
        }
        else {
            tag.append(adIdToShow);
        }      
        return tag.toString();
    }
    
	@Override
	public String getActiveNetworkName() {
	    String result = "";
	    // Returns an empty string when there is no view, the view is not a ViewGroup, or no known
	    // network is found in its view hierarchy.
	    if(mView instanceof ViewGroup) {
            ViewGroup adGrp = (ViewGroup) mView;
	        ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHierarchySnapshot(adGrp);
	        AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
	        if(network != null) {
	            result = network.toString();
	        }
	    }
	    
		return result;
	}

    @Override
    public String getDescription() {
        return "Google Mediation Adapter";
    }

    @Override
    public int getDisplayInterval() {
        return mDisplayInterval;
    }

    @Override
    public BaseClientAdapter.AdapterState getState() {
        return mState;
    }

    @Override
    public void initialize(Activity activity) {
        Preconditions.checkNotNull(activity);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        AdNetworkFillOption adOpt = AppSettings.getAdOption(activity);

        // The fill option decides which stored ad unit id the view is created for.
        if (AdNetworkFillOption.DFP_ONLY.equals(adOpt)) {
        	mAdId = prefs.getString("100119", null);
        }
        else {
        	mAdId = prefs.getString("100088", null);
        }
        
        String rotationLength = prefs.getString("100090", null);
        if(rotationLength != null) {
        	mDisplayInterval = Integer.parseInt(rotationLength);
        }
        
        // Set once here, so it gates every later impression and click metric.
        mRecordMetrics = adOpt.enableBackfillMetrics();
        
        // Held weakly so the adapter does not keep the activity alive; each request and metric
        // checks it again.
        wActivity = new WeakReference<Activity>(activity);
        if (mAdId == null) {
            mState = BaseClientAdapter.AdapterState.BUSY;
        } else {
            // Created once per initialize and shared by every request; each request only replaces
            // its listener.
            mView = MediatorFactory.getMediatorForId(activity, new MediatorId(mAdId), AdSize.BANNER);
            mState = BaseClientAdapter.AdapterState.READY;
        }
    }

    @Override
    public Callable<BaseClientAdapter.AdResponse> makeAdRequest(Map<String, String> requestAdvice, final Location location) {
        Preconditions.checkNotNull(requestAdvice);
        mState = BaseClientAdapter.AdapterState.BUSY;
        // The activity is resolved when the Callable is built, not when it runs, and a collected
        // activity makes the request return ERROR.
        final Activity activity = wActivity.get();
        // Stored in a field so that recordMetric, which runs after the request, can read catId and
        // feedId from the last advice.
        mRequestAdviceCopy = ImmutableMap.copyOf(requestAdvice);
        return new Callable<BaseClientAdapter.AdResponse>() {

            @Override
            public BaseClientAdapter.AdResponse call() throws Exception {

                BaseClientAdapter.AdResponse response = BaseClientAdapter.AdResponse.ERROR;
                
                if (activity == null) {
                    response = BaseClientAdapter.AdResponse.ERROR;
                } else {
                    final AdRequest request = new AdRequest();
                    Map<String, String> requestAdvice = ImmutableMap.copyOf(mRequestAdviceCopy);

                    GoogleAdRequestUtils.attachMediationTargeting(activity, request, location, requestAdvice);

                    final CountDownLatch latch = new CountDownLatch(1);
                    // Starts as NOT_FILLED, so a request with no load callback before the timeout
                    // reports NOT_FILLED.
                    final AtomicReference<BaseClientAdapter.AdResponse> requestResponse = new AtomicReference<BaseClientAdapter.AdResponse>(BaseClientAdapter.AdResponse.NOT_FILLED);
                    
                    // A new listener per request ties the callbacks to this request's latch and
                    // result holder.
                    mView.setAdListener(new AdListener() {
                    	
                    	@Override
                    	public void onReceiveAd(Ad ad) {
                    	    Log.d(TAG, "received ad");
                    		requestResponse.set(BaseClientAdapter.AdResponse.FILLED);
                    		latch.countDown();
                    	}

                    	@Override
                    	public void onLeaveApplication(Ad ad) {
                    		// Not supported
                    	}
                    	
                    	@Override
                    	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
                    	    Log.d(TAG, "failed to receive ad:" + errorCode);
                    		requestResponse.set(BaseClientAdapter.AdResponse.NOT_FILLED);
                    		latch.countDown();
                    	}
                    	
                    	@Override
                    	public void onPresentScreen(Ad ad) {
                    		recordClick();
                    	}
                    	
                    	@Override
                    	public void onDismissScreen(Ad ad) {
                    		// Not supported
                    	}
                    });
                    
                    activity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mView.loadAd(request);
                        } });
                    
                    try {
                        // Blocks the calling thread for up to ten seconds. A plain timeout returns
                        // normally and leaves the result as set, so only an exception while
                        // waiting turns it into ERROR.
                        latch.await(10*1000, TimeUnit.MILLISECONDS);
                    }
                    catch (Exception e){
                        // Interrupted while waiting; report an error
                        Log.d(TAG, "request timedout");
                        requestResponse.set(BaseClientAdapter.AdResponse.ERROR);
                    }
                    
                    // The listener stays on the view: onPresentScreen counts a tap on the ad shown
                    // after this request has ended. A late load callback only touches this
                    // request's latch and result, which are no longer read.
                    mState = BaseClientAdapter.AdapterState.READY;
                    response = Objects.firstNonNull(requestResponse.get(), BaseClientAdapter.AdResponse.NOT_FILLED);
                }
                
                return response;
            }
        };
    }

    @Override
    public void onImpression() {
        // Impressions are recorded only when the fill option enables backfill metrics, and clicks
        // go through the same check in recordClick.
        if(mRecordMetrics) {
            Log.d(TAG, "onImpression");
            recordMetric(false);
        }
    }

    private void recordClick() {
        if(mRecordMetrics) {
            Log.d(TAG, "recordClick");
            recordMetric(true);
        }
    }
    
    private void recordMetric(boolean wasClicked) {
        Activity activity = wActivity.get();
        if(activity != null) {
            // A key missing from the stored advice becomes "-1", which never counts as the front
            // page.
            String catId = Objects.firstNonNull(mRequestAdviceCopy.get("catId"), "-1");
            String subcatId = Objects.firstNonNull(mRequestAdviceCopy.get("feedId"), "-1");
            boolean isFrontPage = false;
            
            // Front page means both catId and feedId are "0", which gives MOBILE_FRONT_BANNER; for
            // example, catId "0" with feedId "5" gives RETINA_BANNER.
            if("0".equals(catId)) {
                if("0".equals(subcatId)) {
                    isFrontPage = true;
                }
            }
            
            AdagogoAdType type;
            if(isFrontPage) {
                type = AdagogoAdType.MOBILE_FRONT_BANNER;
            }
            else {
                type = AdagogoAdType.RETINA_BANNER;
            }
            
            // No metric is sent unless the view hierarchy reveals a known network, so an
            // unrecognized fill is not logged.
            if(mView instanceof ViewGroup) {
                ViewGroup adGrp = (ViewGroup) mView;
                ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHierarchySnapshot(adGrp);
                AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
                if(network != null) {
                    if(wasClicked) {
                        Log.d(TAG, "Received click for " + network + " ad. Sending metric.");
                        MLNMetricServiceUtils.logClick(adGrp.getContext(), network, type, catId, subcatId);
                    }
                    else {
                        Log.d(TAG, "Received impression for " + network + " ad. Sending metric.");
                        MLNMetricServiceUtils.logSuccess(adGrp.getContext(), network, type, catId, subcatId);
                    }
                }
            }
        }
    }
    
}
