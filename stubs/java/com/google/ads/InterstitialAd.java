// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.InterstitialAd): a full-screen ad.
// The ad service is not rebuilt: a request is served by the custom event that CustomEventSetting
// names, or else by a plain house ad shown in a full-screen dialog (or fails with NO_FILL).
// Listeners are called on the main thread.
package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class InterstitialAd implements Ad {

    private static final String TAG = CustomEventSetting.TAG;

    private final Activity mActivity;
    private final String mAdUnitId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private CustomEventInterstitial mCustomEvent;
    private boolean mReady = false;
    /**
     * Counts requests; an answer to any but the latest is dropped.
     */
    private int mRequest = 0;

    public InterstitialAd(Activity activity, String adUnitId) {
        mActivity = activity;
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
        mReady = false;
        Log.i(TAG, "InterstitialAd " + mAdUnitId + " loading " + request);
        destroyCustomEvent();
        if (TextUtils.isEmpty(mAdUnitId)) {
            failed(thisRequest, AdRequest.ErrorCode.INVALID_REQUEST);
            return;
        }
        final String className = CustomEventSetting.getClassName();
        if (className == null) {
            if (CustomEventSetting.fillsHouseAd()) {
                received(thisRequest);
            } else {
                failed(thisRequest, AdRequest.ErrorCode.NO_FILL);
            }
            return;
        }
        final Object event = CustomEventSetting.newCustomEvent(className);
        if (!(event instanceof CustomEventInterstitial)) {
            Log.w(TAG, className + " is no interstitial custom event");
            failed(thisRequest, AdRequest.ErrorCode.NO_FILL);
            return;
        }
        mCustomEvent = (CustomEventInterstitial) event;
        final String label = CustomEventSetting.getLabel();
        final String parameter = CustomEventSetting.getParameter();
        Log.i(TAG, "InterstitialAd " + mAdUnitId + " asks custom event " + className + " label " + label
                + " parameter " + parameter);
        CustomEventSetting.enterCustomEvent();
        try {
            mCustomEvent.requestInterstitialAd(new InterstitialListener(thisRequest), mActivity, label,
                    parameter, new MediationAdRequest(request), CustomEventSetting.getExtra(request, label));
        } catch (RuntimeException e) {
            Log.w(TAG, "Custom event " + className + " threw", e);
            destroyCustomEvent();
            failed(thisRequest, AdRequest.ErrorCode.NO_FILL);
        } finally {
            CustomEventSetting.leaveCustomEvent();
        }
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Shows the received ad once; does nothing when none is ready.
     */
    public void show() {
        if (!mReady) {
            Log.i(TAG, "InterstitialAd " + mAdUnitId + " has no ad to show");
            return;
        }
        mReady = false;
        if (mCustomEvent != null) {
            mCustomEvent.showInterstitial();
        } else {
            showHouseAd();
        }
    }

    private void showHouseAd() {
        // The real SDK shows interstitials in its own activity; this stub shows a dialog over
        // mActivity instead, which a tap on the house ad dismisses, and it never reports
        // onLeaveApplication for it.
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final View view = CustomEventSetting.makeHouseView(mActivity, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                postDismissScreen();
            }
        });
        dialog.show();
        Log.i(TAG, "InterstitialAd " + mAdUnitId + " shows the house ad");
        postPresentScreen();
    }

    private void destroyCustomEvent() {
        if (mCustomEvent != null) {
            mCustomEvent.destroy();
            mCustomEvent = null;
        }
    }

    private void received(final int request) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request != mRequest) {
                    return;
                }
                mReady = true;
                Log.i(TAG, "InterstitialAd " + mAdUnitId + " received an ad");
                if (mAdListener != null) {
                    mAdListener.onReceiveAd(InterstitialAd.this);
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
                Log.i(TAG, "InterstitialAd " + mAdUnitId + " failed: " + errorCode);
                if (mAdListener != null) {
                    mAdListener.onFailedToReceiveAd(InterstitialAd.this, errorCode);
                }
            }
        });
    }

    private void postPresentScreen() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onPresentScreen(InterstitialAd.this);
                }
            }
        });
    }

    private void postDismissScreen() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onDismissScreen(InterstitialAd.this);
                }
            }
        });
    }

    private class InterstitialListener implements CustomEventInterstitialListener {

        private final int mInterstitialRequest;

        InterstitialListener(int request) {
            mInterstitialRequest = request;
        }

        @Override
        public void onReceivedAd() {
            received(mInterstitialRequest);
        }

        @Override
        public void onFailedToReceiveAd() {
            failed(mInterstitialRequest, AdRequest.ErrorCode.NO_FILL);
        }

        @Override
        public void onPresentScreen() {
            postPresentScreen();
        }

        @Override
        public void onDismissScreen() {
            postDismissScreen();
        }

        @Override
        public void onLeaveApplication() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        mAdListener.onLeaveApplication(InterstitialAd.this);
                    }
                }
            });
        }
    }
}
