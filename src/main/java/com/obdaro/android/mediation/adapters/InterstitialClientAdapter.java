package com.obdaro.android.mediation.adapters;

/**
 * An adapter whose ads are interstitials.
 */
public interface InterstitialClientAdapter extends BaseClientAdapter {
}
