package com.obdaro.android.mln.ads;

import android.view.View;

import com.google.common.collect.ImmutableSetMultimap;

/**
 * The ad networks the app serves or reports on. The id names the network in a mediation
 * blueprint; the value is the network id that ad metric pings send (_AD_NETWORK_ID_). Networks
 * that show their ads inside a Google mediation banner are told apart by the class of their ad
 * view.
 */
public enum AdNetworkType {
    ADAGOGO("adagogo", "1", null),
    ADMOB("admob", "2", "com.google.ads.internal.AdWebView"),
    ADMOBM("admobm", "3", null),
    ADMARVEL("admarvel", "4", "com.admarvel.android.ads.AdMarvelView"),
    VERVE("verve", "5", "com.vervewireless.advert.AdView"),
    TORROZA("torroza", "6", "com.torroza.android.TorrozaAdView"),
    MILLENNIAL("millennial", "7", "com.millennialmedia.android.MMAdView"),
    INMOBI("inmobi", "8", null),
    // Last: a DFP view may itself hold the view of one of the networks above.
    DFP("dfp", "9", "com.google.ads.doubleclick.DfpAdView");

    private final String mId;
    private final String mValue;
    private final String mViewClassName;

    AdNetworkType(final String id, final String value, final String viewClassName) {
        mId = id;
        mValue = value;
        mViewClassName = viewClassName;
    }

    public String getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The network whose ad view is among the views, keyed by canonical class name, or null when
     * none is.
     */
    public static AdNetworkType getAdNetworkTypeFromView(final ImmutableSetMultimap<String, View> viewsByClassName) {
        AdNetworkType result = null;
        for (AdNetworkType type : values()) {
            if (type.mViewClassName != null && viewsByClassName.containsKey(type.mViewClassName)) {
                result = type;
                break;
            }
        }
        return result;
    }
}
