package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * The page asks to load another URL in its own view: mln://signal?type=navigate&amp;url=URL.
 */
public class NavigationSignal {

    private static final String TYPE_NAVIGATE = "navigate";
    private static final String URL_KEY = "url";

    private final String mTargetUrl;

    private NavigationSignal(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    /**
     * Absent unless preSignal is an MLN navigate signal with a url.
     */
    public static Optional<NavigationSignal> create(PreSignal preSignal) {
        NavigationSignal result = null;
        if (preSignal.isMLNSignal() && TYPE_NAVIGATE.equals(preSignal.getParameters().get(PreSignal.TYPE_KEY))) {
            final String url = preSignal.getParameters().get(URL_KEY);
            if (!Strings.isNullOrEmpty(url)) {
                result = new NavigationSignal(url);
            }
        }
        return Optional.fromNullable(result);
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }
}
