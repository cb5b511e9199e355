package com.obdaro.android.mln.web;

import com.google.common.base.Joiner;

public class WebUtils {

    /**
     * A javascript: URL that calls the page's function fn with the given arguments, which go in as
     * they are (JSON or literals): buildJsCall("setFontSize", "2") gives "javascript:setFontSize(2)".
     */
    public static String buildJsCall(String fn, String... args) {
        return "javascript:" + fn + "(" + Joiner.on(',').join(args) + ")";
    }
}
