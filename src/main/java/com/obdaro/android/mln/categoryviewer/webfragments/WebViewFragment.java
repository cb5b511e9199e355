/*
 * Shows any given URL in the subcategory web view. newInstance stores the URL in the fragment
 * arguments next to the category ids, and getTargetUrl reads it back from there and ignores the
 * preferences.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.Subcategory;

public class WebViewFragment extends SubcategoryBaseWebViewFragment {
    private final static String URL_KEY = "url";

    public static WebViewFragment newInstance(String catId, String subcatId, String url) {
        final WebViewFragment f = new WebViewFragment();

        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(URL_KEY, url);
        f.setArguments(args);

        return f;
    }

    @Override
    protected String getTargetUrl(SharedPreferences prefs) {
        // Relies on the arguments set by newInstance. A fragment created without arguments would
        // throw here.
        return getArguments().getString(URL_KEY);
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.WEB_VIEW;
    }
}
