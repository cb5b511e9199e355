/*
 * Shows a weather web page whose URL is read from shared preferences. Each factory builds the
 * subcategory arguments and adds the preference key under PROP_KEY; getTargetUrl later reads that
 * key back through getWeatherPropertyKey and looks up the URL, which is null when the preference
 * is unset.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.settings.AppSettings;

/**
 * One class serves both conditions and radar. The factory method decides which preference key
 * holds the URL.
 */
public class WeatherWebViewFragment extends SubcategoryBaseWebViewFragment {
    /**
     * Argument name shared by both factories and getWeatherPropertyKey, so renaming it must change
     * all three together.
     */
    final static String PROP_KEY = "property";

    public static WeatherWebViewFragment newConditionsInstance(String catId, String subcatId) {
        final WeatherWebViewFragment f = new WeatherWebViewFragment();

        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(PROP_KEY, AppSettings.WEATHER_URL_KEY);
        f.setArguments(args);

        return f;
    }

    public static WeatherWebViewFragment newRadarInstance(String catId, String subcatId) {
        final WeatherWebViewFragment f = new WeatherWebViewFragment();

        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        // Radar differs from conditions only in this key.
        args.putString(PROP_KEY, AppSettings.WEATHER_RADAR_URL_KEY);
        f.setArguments(args);

        return f;
    }

    @Override
    protected String getTargetUrl(SharedPreferences prefs) {
        // Arguments must come from a factory method. A fragment built any other way has no key,
        // and getArguments() may return null.
        return prefs.getString(getWeatherPropertyKey(), null);
    }

    public String getWeatherPropertyKey() {
        // Null when the arguments lack PROP_KEY, which makes getTargetUrl look up a null key.
        return getArguments().getString(PROP_KEY);
    }

    @Override
    protected void onWebViewCreated(WebView webView, SharedPreferences prefs) {
        super.onWebViewCreated(webView, prefs);

        // Set after the base setup, so these two zoom settings win over any it makes.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.WEATHER;
    }
}
