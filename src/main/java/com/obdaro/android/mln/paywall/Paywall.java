package com.obdaro.android.mln.paywall;

import com.google.common.base.Optional;

/**
 * The paywall set up by the app's settings (pref 100114). No purchase can be made in this app, so
 * a reader always counts as unpaid; nothing asks the paywall yet.
 */
public class Paywall {

    private final Optional<String> mConfig;

    Paywall(Optional<String> config) {
        mConfig = config;
    }

    @Override
    public String toString() {
        return "Paywall [mConfig=" + mConfig + "]";
    }
}
