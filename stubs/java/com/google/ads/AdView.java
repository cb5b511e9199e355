// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.AdView): a banner. The ad service
// is not rebuilt: a request is served by the custom event that CustomEventSetting names, or else
// by a plain house ad (or fails with NO_FILL). Listeners are called on the main thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AdView extends FrameLayout implements Ad {

    private static final String TAG = CustomEventSetting.TAG;

    private final Activity mActivity;
    private final AdSize mAdSize;
    private final String mAdUnitId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private CustomEventBanner mCustomEvent;
    /**
     * Counts requests; an answer to any but the latest is dropped.
     */
    private int mRequest = 0;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mActivity = activity;
        mAdSize = adSize;
        mAdUnitId = adUnitId;
    }

    @Override
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Call on the main thread.
     */
    @Override
    public void loadAd(AdRequest request) {
        final int thisRequest = ++mRequest;
        Log.i(TAG, "AdView " + mAdUnitId + " loading " + request);
        destroyCustomEvent();
        if (TextUtils.isEmpty(mAdUnitId)) {
            failed(thisRequest, AdRequest.ErrorCode.INVALID_REQUEST);
            return;
        }
        final String className = CustomEventSetting.getClassName();
        if (className == null) {
            if (CustomEventSetting.fillsHouseAd()) {
                // Only the height follows mAdSize here; the house ad is as wide as its parent,
                // while the real SDK lays a BANNER out at 320 by 50 dp. For BANNER at density 1.5
                // the height is (int) (50 * 1.5 + 0.5) = 75 pixels.
                final float density = getResources().getDisplayMetrics().density;
                received(thisRequest, CustomEventSetting.makeHouseView(mActivity,
                        (int) (mAdSize.getHeight() * density + 0.5f)));
            } else {
                failed(thisRequest, AdRequest.ErrorCode.NO_FILL);
            }
            return;
        }
        final Object event = CustomEventSetting.newCustomEvent(className);
        if (!(event instanceof CustomEventBanner)) {
            Log.w(TAG, className + " is no banner custom event");
            failed(thisRequest, AdRequest.ErrorCode.NO_FILL);
            return;
        }
        mCustomEvent = (CustomEventBanner) event;
        final String label = CustomEventSetting.getLabel();
        final String parameter = CustomEventSetting.getParameter();
        Log.i(TAG, "AdView " + mAdUnitId + " asks custom event " + className + " label " + label
                + " parameter " + parameter);
        CustomEventSetting.enterCustomEvent();
        try {
            mCustomEvent.requestBannerAd(new BannerListener(thisRequest), mActivity, label, parameter,
                    mAdSize, new MediationAdRequest(request), CustomEventSetting.getExtra(request, label));
        } catch (RuntimeException e) {
            Log.w(TAG, "Custom event " + className + " threw", e);
            destroyCustomEvent();
            failed(thisRequest, AdRequest.ErrorCode.NO_FILL);
        } finally {
            CustomEventSetting.leaveCustomEvent();
        }
    }

    private void destroyCustomEvent() {
        if (mCustomEvent != null) {
            mCustomEvent.destroy();
            mCustomEvent = null;
        }
    }

    private void received(final int request, final View adView) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request != mRequest) {
                    return;
                }
                removeAllViews();
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                addView(adView);
                Log.i(TAG, "AdView " + mAdUnitId + " received " + adView.getClass().getName());
                if (mAdListener != null) {
                    mAdListener.onReceiveAd(AdView.this);
                }
            }
        });
    }

    private void failed(final int request, final AdRequest.ErrorCode errorCode) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request != mRequest) {
                    return;
                }
                Log.i(TAG, "AdView " + mAdUnitId + " failed: " + errorCode);
                if (mAdListener != null) {
                    mAdListener.onFailedToReceiveAd(AdView.this, errorCode);
                }
            }
        });
    }

    private class BannerListener implements CustomEventBannerListener {

        private final int mBannerRequest;

        BannerListener(int request) {
            mBannerRequest = request;
        }

        @Override
        public void onReceivedAd(View view) {
            received(mBannerRequest, view);
        }

        @Override
        public void onFailedToReceiveAd() {
            failed(mBannerRequest, AdRequest.ErrorCode.NO_FILL);
        }

        @Override
        public void onPresentScreen() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        mAdListener.onPresentScreen(AdView.this);
                    }
                }
            });
        }

        @Override
        public void onDismissScreen() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        mAdListener.onDismissScreen(AdView.this);
                    }
                }
            });
        }

        @Override
        public void onLeaveApplication() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        mAdListener.onLeaveApplication(AdView.this);
                    }
                }
            });
        }
    }
}
