/*
 * Serves AdMob banner requests from the Torroza SDK, with the adapter instance acting as the
 * Torroza view listener. A request parses the pipe-separated server parameter and runs the
 * process-wide TorrozaAdManager setup only the first time. It then builds a TorrozaAdView for the
 * parsed ad location, turns off its automatic refresh and calls rollover. Only receive and failure
 * callbacks reach AdMob, through the listener saved by the latest request; the other callbacks
 * just log.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.base.Strings;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;

/**
 * Banner-only adapter that acts as its own Torroza listener. It forwards receive and failure
 * callbacks to AdMob.
 */
public class CustomTorrozaAdapter implements CustomEventBanner, TorrozaAdViewListener {

    private static final String  TAG = CustomTorrozaAdapter.class.getSimpleName();

    /**
     * Static, so the global Torroza setup runs once per process, with the first request's
     * parameters. Later requests with a different URL or DCN do not change it. Only their ad
     * location is used.
     */
    private static boolean isSetup = false;
    /**
     * Overwritten by every requestBannerAd on this instance, so callbacks report to the most
     * recent AdMob listener.
     */
    private CustomEventBannerListener cebListener;
    private TorrozaAdView torrozaAdView;

    /*
     * (non-Javadoc)
     * @see com.google.ads.mediation.customevent.CustomEventBanner#destroy()
     */
    @Override
    public void destroy() {
        // Nothing is released here; the listener and view stay referenced.
        Log.d(TAG, "destroy");

    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, final String label,
                                final String serverParameter, final AdSize adSize, final MediationAdRequest request, final Object customEventExtra) {
        Log.d(TAG, "requestBannerAd " + serverParameter);
        final ServerParameter parms = new ServerParameter(serverParameter);
        if (!isSetup) {
            setup(parms);
        }

        cebListener = listener;

        // A new view is made for each request, and the previous one is no longer referenced by
        // this adapter.
        torrozaAdView = new TorrozaAdView(parms.adLocation, activity);
        torrozaAdView.setListener(this);
        torrozaAdView.setRefreshInterval(0);// Disable auto scheduled refresh
        // Results come back through the listener methods below, since this adapter was set as the
        // view's listener.
        torrozaAdView.rollover();

    }

    private void setup(final ServerParameter parms) {
        Log.d(TAG, "setup ");
        TorrozaAdManager.setDCN(parms.distributionChannelNumber);
        // Test mode follows the application's setting at the time of the first request.
        TorrozaAdManager.setTestMode(MobileLocalNews.isInTestMode());
        TorrozaAdManager.setMediationURL(parms.mediationUrl);
        TorrozaAdManager.setFacebookIdPermitted(false);
        // The impression group is the app name with everything but ASCII letters and digits
        // removed, then lower-cased, e.g. "My App 2!" becomes "myapp2"; it is registered only for
        // the first request's ad location.
        final String impressionGroup = MobileLocalNews.getAppName().replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
        TorrozaAdManager.addImpressionGroup(parms.adLocation, impressionGroup);
        // Set last, so a setup that throws partway is run again on the next request.
        isSetup = true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torroza.android.TorrozaAdViewListener#onReceiveAd(com.torroza.android.TorrozaAdView)
     */
    @Override
    public void onReceiveAd(final TorrozaAdView adView) {
        Log.i(TAG, "onReceiveAd " + adView.getPosition());
        // Hands AdMob the Torroza view itself as the banner.
        cebListener.onReceivedAd(adView);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torroza.android.TorrozaAdViewListener#onFailedToReceiveAd(com.torroza.android.TorrozaAdView)
     */
    @Override
    public void onFailedToReceiveAd(final TorrozaAdView adView) {
        Log.i(TAG, "onFailedToReceiveAd " + adView.getPosition());
        cebListener.onFailedToReceiveAd();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torroza.android.TorrozaAdViewListener#onPresentScreen(com.torroza.android.TorrozaAdView)
     */
    @Override
    public void onPresentScreen(final TorrozaAdView adView) {
        // Presenting, dismissing, hiding and resizing are logged but not reported to AdMob.
        Log.i(TAG, "onPresentScreen " + adView.getPosition());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torroza.android.TorrozaAdViewListener#onDismissScreen(com.torroza.android.TorrozaAdView)
     */
    @Override
    public void onDismissScreen(final TorrozaAdView adView) {
        Log.i(TAG, "onDismissScreen " + adView.getPosition());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torroza.android.TorrozaAdViewListener#onHide(com.torroza.android.TorrozaAdView)
     */
    @Override
    public void onHide(final TorrozaAdView adView) {
        Log.i(TAG, "onHide " + adView.getPosition());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torroza.android.TorrozaAdViewListener#onResize(com.torroza.android.TorrozaAdView, int, int)
     */
    @Override
    public void onResize(final TorrozaAdView adView, final int width, final int height) {
        Log.i(TAG, "onResize " + adView.getPosition() + " " + width + "x" + height);
    }


    /**
     * Parses "url|dcn|location", keeping the default for each field the string does not supply.
     */
    static class ServerParameter {
        private String mediationUrl = "http://bos.ads.torroza.com";
        private String distributionChannelNumber = "YOUR_TORROZA_DCN";
        private String adLocation = "footer";

        public ServerParameter(final String serverParameter) {
            if (!Strings.isNullOrEmpty(serverParameter)) {
                // String.split drops trailing empty fields, so "url||" changes only the URL, while
                // a leading empty field, as in "|dcn", sets the URL to an empty string; a null or
                // empty parameter keeps all three defaults.
                final String[] splits = serverParameter.split("\\|");
                if (splits.length > 0) {
                    mediationUrl = splits[0];
                }
                if (splits.length > 1) {
                    distributionChannelNumber = splits[1];
                }
                if (splits.length > 2) {
                    adLocation = splits[2];
                }
            }
        }
    }
}
