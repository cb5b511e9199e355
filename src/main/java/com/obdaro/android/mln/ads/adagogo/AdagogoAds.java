package com.obdaro.android.mln.ads.adagogo;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

public class AdagogoAds {

    /**
     * True for ads whose creative can be inserted among maxItemCount items: positions 1 (before
     * the first item) to maxItemCount + 1 (after the last).
     */
    public static Predicate<AdagogoAd> getMaxPositionPredicate(final int maxItemCount) {
        return new Predicate<AdagogoAd>() {
            @Override
            public boolean apply(@Nullable final AdagogoAd ad) {
                boolean result = false;
                if (ad != null && ad.getCreative() != null) {
                    final int position = ad.getCreative().getPosition();
                    result = position >= 1 && position <= maxItemCount + 1;
                }
                return result;
            }
        };
    }
}
