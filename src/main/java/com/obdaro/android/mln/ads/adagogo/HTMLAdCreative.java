package com.obdaro.android.mln.ads.adagogo;

/**
 * A creative that is an HTML page, shown in an AdagogoWebView.
 */
public class HTMLAdCreative extends PositionableAdCreative {

    private static final long serialVersionUID = 1L;

    private final String mHtml;

    public HTMLAdCreative(final int position, final String html) {
        super(position);
        mHtml = html;
    }

    public String getHtml() {
        return mHtml;
    }
}
