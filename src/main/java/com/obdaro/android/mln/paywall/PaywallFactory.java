package com.obdaro.android.mln.paywall;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class PaywallFactory {

    /**
     * Builds the paywall for the stored configuration; null or empty means none was configured.
     */
    public static Paywall getPaywall(String config) {
        return new Paywall(Optional.fromNullable(Strings.emptyToNull(config)));
    }
}
