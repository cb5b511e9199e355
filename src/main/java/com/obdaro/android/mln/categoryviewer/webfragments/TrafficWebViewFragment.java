/*
 * Shows the traffic page, whose address comes from app settings, in a web view that allows
 * geolocation, saved form data and windows opened by script. The chrome client grants a
 * geolocation prompt only to an origin whose host matches the configured traffic URL, and it shows
 * script alerts as dialogs. After each finished load, the page client passes a position to the
 * page's useAppLocation function. It uses the detected location if there is one, and otherwise a
 * saved latitude and longitude. Both clients hold their context or location weakly, so they
 * decline or fall back once those have been collected.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;

import java.lang.ref.WeakReference;

public class TrafficWebViewFragment extends SubcategoryBaseWebViewFragment {

    public static TrafficWebViewFragment newInstance(String catId, String subcatId) {
        final TrafficWebViewFragment f = new TrafficWebViewFragment();

        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        f.setArguments(args);

        return f;
    }

    @Override
    protected String getTargetUrl(SharedPreferences prefs) {
        // Null when the setting is missing, and the geolocation check then refuses every origin.
        return prefs.getString(AppSettings.MLN_TRAFFIC_URL_KEY, null);
    }

    @Override
    protected WebChromeClient getWebChromeClient(Context context) {
        return new TrafficChromeWebViewClient(context);
    }

    @Override
    protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback) {
        // The detected location is fetched once here, when the client is created, and then held
        // weakly.
        return new TrafficWebViewClient(callback, MobileLocalNews.getDetectedLocation());
    }

    @Override
    protected void onWebViewCreated(WebView webView, SharedPreferences prefs) {
        // The base setup runs first, so these values win over any the base sets for the same
        // options.
        super.onWebViewCreated(webView, prefs);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.TRAFFIC;
    }

    private class TrafficChromeWebViewClient extends WebChromeClient {
        WeakReference<Context> wContext = null;

        public TrafficChromeWebViewClient(Context context) {
            wContext = new WeakReference<>(context);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The final false means the decision is not kept, so every new prompt runs the host
            // check again.
            callback.invoke(origin, isTrafficPageOrigin(origin), false);
        }

        /**
         * Compares hosts only, ignoring case, so an origin and a target that differ only in
         * scheme, port or the letter case of the host still match. A missing context, origin,
         * target or host always denies.
         */
        private boolean isTrafficPageOrigin(String origin) {
            final Context ctx = wContext.get();
            if (ctx == null || origin == null) {
                return false;
            }
            final String target = getTargetUrl(MobileLocalNews.getSharedPreferences(ctx));
            if (target == null) {
                return false;
            }
            final String originHost = Uri.parse(origin).getHost();
            return originHost != null && originHost.equalsIgnoreCase(Uri.parse(target).getHost());
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            final Context ctx = wContext.get();
            // With no context the alert is not handled here, and returning false lets the WebView
            // use its default behaviour.
            boolean retVal = false;
            if (ctx != null) {
                final AlertDialog.Builder alertBldr = new AlertDialog.Builder(ctx);
                alertBldr.setMessage(message);
                alertBldr.setTitle(R.string.alert);
                alertBldr.show();
                // Confirms at once instead of when the dialog closes, so the page's script carries
                // on while the dialog is still showing.
                result.confirm();
                retVal = true;
            }
            return retVal;
        }
    }

    private class TrafficWebViewClient extends FirstPageFinishWebClient {
        /**
         * If the location has been collected, the page client acts as if none was detected and
         * uses the saved pair instead.
         */
        WeakReference<Location> wLoc = null;

        public TrafficWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback, Location loc) {
            super(callback, LOAD_FORCE_INTERNAL);
            wLoc = new WeakReference<>(loc);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            String js = null;

            Location loc = wLoc.get();

            if (loc != null) {
                double lat = loc.getLatitude();
                double lng = loc.getLongitude();
                // A detected position out of range sends nothing, and it does not fall back to the
                // saved pair.
                if ((lat >= -90.0) && (lng >= -180.0) && (lat <= 90.0) && (lng <= 180.0)) {

                    js = "javascript:(function() {useAppLocation(" + loc.getLatitude() + ", " + loc.getLongitude() + ");})()";
                }
            } else {
                // load existing LATLNG pair from last known saved settings if no location was received
                final Context context = view.getContext();
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                // These defaults are used only when no latitude or longitude has been saved.
                final Float lat = prefs.getFloat(AppSettings.DEFAULT_LATITUDE_KEY, 44.9738F);
                final Float lng = prefs.getFloat(AppSettings.DEFAULT_LONGITUDE_KEY, -93.27783F);
                // A saved pair out of range (AppSettings.INVALID_LAT_LNG for an unset one) sends nothing.
                if ((lat >= -90.0) && (lng >= -180.0) && (lat <= 90.0) && (lng <= 180.0)) {
                    js = "javascript:(function() {useAppLocation(" + lat + ", " + lng + ");})()";
                }
            }
            // provide location to the mobile traffic page for traffic events
            if (js != null) {
                // Loading a javascript: URL runs the snippet in the current page instead of
                // navigating away. Because this runs on every finished page, the position is sent
                // again after each load.
                view.loadUrl(js);
            }
        }
    }

}
