/*
 * Pairs an ad type with the ordered network ids served for it, as returned by a Blueprint per ad
 * type. Both values are set once in the constructor, and toString prints both for logs.
 */
package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.google.common.base.Objects;

import java.util.List;

/**
 * The serve order of networks for one ad type.
 */
public class PlanTemplate {

    private final MediatedAdType mAdType;
    private final List<String> mNetworkIds;

    public PlanTemplate(final MediatedAdType adType, final List<String> networkIds) {
        mAdType = adType;
        // The list is stored as passed, so later changes the caller makes to it show through
        // getNetworkList.
        mNetworkIds = networkIds;
    }

    public MediatedAdType getAdType() {
        return mAdType;
    }

    /**
     * The network ids, first served first.
     */
    public List<String> getNetworkList() {
        return mNetworkIds;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(PlanTemplate.class)
                .add("Ad Type", mAdType)
                .add("Networks", mNetworkIds)
                .toString();
    }
}
