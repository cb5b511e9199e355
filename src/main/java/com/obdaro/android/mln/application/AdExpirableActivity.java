/*
 * Runs banner rotation for a screen that also acts as its own AdAdvisor. preparedForAds builds the
 * banner adapters from a Mediator over the fill option's blueprint and initializes each one.
 * requestBanner then walks the READY adapters on the application executor, and onBannerResult,
 * posted back through mHandler, shows the filling banner and schedules mRotation after that
 * network's display interval. onResume starts or restarts the loop, onPause cancels the pending
 * rotation, and onDestroy cancels it and destroys the adapters. startActivityForResult matches
 * started intents against known interstitial screens and tells the listener.
 */
package com.obdaro.android.mln.application;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mediation.mediators.Mediator;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.mediation.BlueprintFactory;
import com.obdaro.android.mln.session.events.AdEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A screen with a banner ad at its bottom. Once the screen is ready for ads, the banner networks of
 * the app's fill option are asked in turn, and the first one that fills shows its banner; the
 * banner is asked for again after that network's display interval while the screen is resumed.
 * The banner goes into the screen's @id/adStub (inflating layout banner_ad_layout) or @id/adFrame;
 * a screen without either shows none.
 */
public abstract class AdExpirableActivity extends ExpirableActivity implements AdAdvisor {
    private static final String TAG = AdExpirableActivity.class.getSimpleName();
    /**
     * Seconds until the next request when no network filled.
     */
    private static final int DEFAULT_DISPLAY_INTERVAL = 15;
    /**
     * The interstitial screens that ad SDKs start from this screen, by activity class name.
     */
    private static final Map<String, AdNetworkType> INTERSTITIAL_ACTIVITIES = ImmutableMap.of(
            "com.admarvel.android.ads.AdMarvelActivity", AdNetworkType.ADMARVEL,
            "com.admarvel.android.ads.AdMarvelVideoActivity", AdNetworkType.ADMARVEL);

    public interface InterstitialAdListener {
        void onInterstitialActivityLaunched(AdNetworkType adNetwork);
    }

    /**
     * Built with no Looper, so it binds to the thread that creates the activity; pool callbacks
     * post through it, which brings onBannerResult back to that thread for view and field work.
     */
    private final Handler mHandler = new Handler();
    /**
     * Each run starts a fresh request; onPause and onDestroy remove it, and onBannerResult removes
     * any pending copy before posting the next one.
     */
    private final Runnable mRotation = new Runnable() {
        @Override
        public void run() {
            requestBanner();
        }
    };
    /**
     * Stays empty until preparedForAds runs, which makes requestBanner return early before then.
     */
    private List<BannerClientAdapter> mBannerAdapters = ImmutableList.of();
    private BannerClientAdapter mShownAdapter = null;
    private ViewGroup mAdFrame = null;
    private boolean mAdsPrepared = false;
    /**
     * Remembers a hideAd call across banners, so showBanner keeps the frame gone when a new banner
     * arrives while hidden.
     */
    private boolean mAdHidden = false;
    private boolean mResumed = false;
    /**
     * Set in requestBanner and cleared only in onBannerResult, so resuming during a running
     * request does not start a second one.
     */
    private boolean mRequestInFlight = false;
    /**
     * Held in seconds and multiplied by 1000L when posted, so the default 15 becomes a 15000 ms
     * delay computed as a long.
     */
    private int mDisplayInterval = DEFAULT_DISPLAY_INTERVAL;
    private InterstitialAdListener mInterstitialListener = null;

    public abstract String getCategoryId();

    public abstract String getCategoryName();

    public abstract String getSubcategoryId();

    public abstract String getSubcategoryName();

    @Override
    public Map<String, String> getAdRequestParams() {
        // ImmutableMap.of rejects null values, so each null name or id is sent as an empty string
        // instead of throwing.
        return ImmutableMap.of(
                "catId", Strings.nullToEmpty(getCategoryId()),
                "catName", Strings.nullToEmpty(getCategoryName()),
                "feedId", Strings.nullToEmpty(getSubcategoryId()),
                "subcatName", Strings.nullToEmpty(getSubcategoryName()));
    }

    @Override
    public String getContentTag() {
        return "default";
    }

    @Override
    public Location getLocation() {
        return MobileLocalNews.getDetectedLocation();
    }

    protected AdNetworkFillOption getAdNetworkFillOption() {
        return AppSettings.getAdOption(this);
    }

    public void setOnInterstitialListener(InterstitialAdListener listener) {
        mInterstitialListener = listener;
    }

    /**
     * Every start goes through here, so the interstitial listener hears of each ad network's
     * interstitial screen.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // An intent without an explicit component has no class name to match, so network stays
        // null and the listener is not told.
        final AdNetworkType network = intent.getComponent() == null ? null
                : INTERSTITIAL_ACTIVITIES.get(intent.getComponent().getClassName());
        if (network != null && mInterstitialListener != null) {
            mInterstitialListener.onInterstitialActivityLaunched(network);
        }
    }

    public boolean areAdsPrepared() {
        return mAdsPrepared;
    }

    /**
     * Sets up the banner networks once; later calls do nothing.
     */
    public void preparedForAds() {
        if (mAdsPrepared) {
            return;
        }
        // Set before any setup, so every later call, including one made while the adapters are
        // being initialized, returns at the check above.
        mAdsPrepared = true;
        final AdNetworkFillOption option = getAdNetworkFillOption();
        final Mediator mediator = new Mediator(BlueprintFactory.getInstance(option));
        mBannerAdapters = mediator.getBannerAdapters(MediatedAdType.BANNER, getContentTag());
        for (BannerClientAdapter adapter : mBannerAdapters) {
            adapter.initialize(this);
        }
        // If the screen resumed before preparation, onResume saw mAdsPrepared false and skipped
        // the request, so the first request starts here.
        if (mResumed) {
            requestBanner();
        }
        onPrepareForAdsComplete(option);
    }

    /**
     * Called once, when preparedForAds has set up the banner.
     */
    protected void onPrepareForAdsComplete(AdNetworkFillOption option) {
    }

    public void hideAd() {
        mAdHidden = true;
        // The frame may not exist yet; mAdHidden still makes showBanner create it hidden.
        if (mAdFrame != null) {
            mAdFrame.setVisibility(View.GONE);
        }
    }

    public void showAd() {
        mAdHidden = false;
        // The frame stays hidden until some banner has been shown, so showAd never reveals an
        // empty frame.
        if (mAdFrame != null && mShownAdapter != null) {
            mAdFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the ready networks one after another on the shared pool, stopping at the first fill.
     */
    private void requestBanner() {
        if (mRequestInFlight || mBannerAdapters.isEmpty() || isFinishing()) {
            return;
        }
        mRequestInFlight = true;
        // Params, location and the adapter list are captured here on the calling thread, so the
        // pool task does not read activity state.
        final Map<String, String> params = getAdRequestParams();
        final Location location = getLocation();
        final List<BannerClientAdapter> adapters = mBannerAdapters;
        final ListenableFuture<BannerClientAdapter> request = getApplicationExecutor().submit(
                new Callable<BannerClientAdapter>() {
                    @Override
                    public BannerClientAdapter call() {
                        for (BannerClientAdapter adapter : adapters) {
                            // Adapters that are not READY are skipped now and looked at again on
                            // the next rotation.
                            if (adapter.getState() != BaseClientAdapter.AdapterState.READY) {
                                continue;
                            }
                            try {
                                // The Callable from makeAdRequest runs right here on the pool
                                // thread, so networks are asked one at a time; an exception from
                                // one is logged and the next adapter is tried.
                                final BaseClientAdapter.AdResponse response = adapter.makeAdRequest(params, location).call();
                                if (response == BaseClientAdapter.AdResponse.FILLED) {
                                    return adapter;
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Banner request failed for " + adapter.getDescription() + ": " + e);
                            }
                        }
                        // Null means no network filled; onBannerResult then falls back to the
                        // default interval.
                        return null;
                    }
                });
        Futures.addCallback(request, new FutureCallback<BannerClientAdapter>() {
            @Override
            public void onSuccess(final BannerClientAdapter filled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBannerResult(filled);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed or cancelled future counts as no fill, so mRequestInFlight is still
                // cleared and rotation goes on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBannerResult(null);
                    }
                });
            }
        });
    }

    private void onBannerResult(BannerClientAdapter filled) {
        // Cleared before the finishing check, so the flag never stays set after a result.
        mRequestInFlight = false;
        if (isFinishing()) {
            return;
        }
        if (filled != null) {
            showBanner(filled);
            // An adapter reporting 30 schedules the next request in 30000 ms; with no fill the
            // next try comes after 15 s.
            mDisplayInterval = filled.getDisplayInterval();
        } else {
            mDisplayInterval = DEFAULT_DISPLAY_INTERVAL;
        }
        if (mResumed) {
            // Removing first leaves at most one rotation queued, even if onResume already posted
            // one.
            mHandler.removeCallbacks(mRotation);
            mHandler.postDelayed(mRotation, mDisplayInterval * 1000L);
        }
    }

    private void showBanner(BannerClientAdapter adapter) {
        final ViewGroup frame = getAdFrame();
        if (frame == null) {
            return;
        }
        final View adView = adapter.getAdView();
        if (adView == null) {
            return;
        }
        // A view already in this frame is left in place when the same network fills again;
        // otherwise it is detached from any old parent first, since addView throws for a view that
        // already has one.
        if (adView.getParent() != frame) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            frame.removeAllViews();
            frame.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        frame.setVisibility(mAdHidden ? View.GONE : View.VISIBLE);
        mShownAdapter = adapter;
        // The impression and the rotation event are recorded only after the view is attached, so a
        // screen without an ad frame counts neither.
        adapter.onImpression();
        getSession().recordEvent(new BannerRotationEvent(MobileLocalNews.getClock().timestamp(),
                adapter.getActiveNetworkName()));
    }

    private ViewGroup getAdFrame() {
        if (mAdFrame == null) {
            final View stub = findViewById(R.id.adStub);
            // The result is cached in mAdFrame, so the stub is inflated only on the first call.
            if (stub instanceof ViewStub) {
                mAdFrame = (ViewGroup) ((ViewStub) stub).inflate();
            } else {
                mAdFrame = (ViewGroup) findViewById(R.id.adFrame);
            }
        }
        return mAdFrame;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mAdsPrepared) {
            // With no banner shown yet the screen asks at once; with one shown it waits a full
            // interval before rotating.
            if (mShownAdapter == null) {
                requestBanner();
            } else {
                mHandler.postDelayed(mRotation, mDisplayInterval * 1000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // A request already running still finishes, but onBannerResult sees mResumed false and
        // schedules nothing.
        mHandler.removeCallbacks(mRotation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mRotation);
        // Each adapter from preparedForAds is destroyed; before preparation the list is empty and
        // nothing runs.
        for (BannerClientAdapter adapter : mBannerAdapters) {
            adapter.destroy();
        }
    }

    /**
     * One banner shown, counted among the session's banner rotations.
     */
    private static class BannerRotationEvent extends AdEvent {
        private final String mNetwork;

        BannerRotationEvent(long timestamp, String network) {
            super(timestamp);
            mNetwork = network;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this)
                    .add("timestamp", mTimestamp)
                    .add("network", mNetwork)
                    .toString();
        }
    }
}
