package com.obdaro.android.common;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL template whose query values can be filled in. A placeholder is a query value equal to a
 * token from WebServiceTokens, e.g. "run=_RUN_ID_"; it is matched as a whole value, so
 * _RUN_ID_ never matches inside _LAST_RUN_ID_. Values are URL-encoded when the URL is written.
 */
public class ModifiableURL {
    private static final String ENCODING = "UTF-8";

    /**
     * Everything before the query: scheme, host, port and path.
     */
    private final String mBase;
    /**
     * Query parameters in their original order, decoded. A parameter without "=" has a null value.
     */
    private final List<String[]> mParams;
    /**
     * The fragment with its leading "#", or "".
     */
    private final String mFragment;

    private ModifiableURL(String base, List<String[]> params, String fragment) {
        mBase = base;
        mParams = params;
        mFragment = fragment;
    }

    /**
     * Throws MalformedURLException for null or for text that is not a URL.
     */
    public static ModifiableURL parse(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("Cannot parse a null url");
        }
        // Validates the scheme and the rest of the text.
        new URL(url);

        String rest = url;
        String fragment = "";
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash);
            rest = rest.substring(0, hash);
        }

        String base = rest;
        List<String[]> params = new ArrayList<String[]>();
        int question = rest.indexOf('?');
        if (question >= 0) {
            base = rest.substring(0, question);
            String query = rest.substring(question + 1);
            for (String pair : query.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int equals = pair.indexOf('=');
                if (equals >= 0) {
                    params.add(new String[] { decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)) });
                } else {
                    params.add(new String[] { decode(pair), null });
                }
            }
        }
        return new ModifiableURL(base, params, fragment);
    }

    /**
     * Sets the first query value that equals the token. A null value is written as "". Nothing
     * changes when no value equals the token.
     */
    public void replaceFirstMatchingValue(String token, String value) {
        for (String[] param : mParams) {
            if (param[1] != null && param[1].equals(token)) {
                param[1] = value == null ? "" : value;
                return;
            }
        }
    }

    /**
     * Appends a query parameter, e.g. addParam("units", "metric") adds "units=metric".
     */
    public void addParam(String name, String value) {
        mParams.add(new String[] { name, value == null ? "" : value });
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(mBase);
        for (int i = 0; i < mParams.size(); i++) {
            String[] param = mParams.get(i);
            result.append(i == 0 ? '?' : '&').append(encode(param[0]));
            if (param[1] != null) {
                result.append('=').append(encode(param[1]));
            }
        }
        result.append(mFragment);
        return result.toString();
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // A stray "%" is kept as written.
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
