package com.obdaro.android.mln.web.signals;

import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A URL a page navigated to, read as a possible MLN signal. A page signals the app by navigating to
 * mln://signal?type=TYPE&amp;..., with these types and parameters:
 * <ul>
 * <li>image, video or audio, with index: open the article's media item of that type and index</li>
 * <li>url, with url: open the url in the browser</li>
 * <li>navigate, with url: load the url in the page's own view</li>
 * <li>event, with category, action and label: record an app event</li>
 * <li>ready: the page's script has loaded</li>
 * </ul>
 * Parameter values are URL-encoded.
 */
public class PreSignal {

    static final String SCHEME = "mln";
    static final String TYPE_KEY = "type";
    static final String TYPE_READY = "ready";

    private final boolean mIsMLNSignal;
    private final Map<String, String> mParameters;

    private PreSignal(boolean isMLNSignal, Map<String, String> parameters) {
        mIsMLNSignal = isMLNSignal;
        mParameters = parameters;
    }

    /**
     * Any URL is accepted; one that is not an MLN signal has no parameters.
     */
    public static PreSignal create(String url) {
        final Uri uri = Uri.parse(url);
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || !uri.isHierarchical()) {
            return new PreSignal(false, ImmutableMap.<String, String>of());
        }
        final ImmutableMap.Builder<String, String> parameters = ImmutableMap.builder();
        for (String name : uri.getQueryParameterNames()) {
            final String value = uri.getQueryParameter(name);
            if (value != null) {
                parameters.put(name, value);
            }
        }
        return new PreSignal(true, parameters.build());
    }

    public boolean isMLNSignal() {
        return mIsMLNSignal;
    }

    /**
     * The decoded query parameters, first value of each; empty, never null.
     */
    public Map<String, String> getParameters() {
        return mParameters;
    }

    /**
     * Whether this is the page's ready signal.
     */
    public boolean isReadySignal() {
        return mIsMLNSignal && TYPE_READY.equals(mParameters.get(TYPE_KEY));
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("isMLNSignal", mIsMLNSignal).add("parameters", mParameters).toString();
    }
}
