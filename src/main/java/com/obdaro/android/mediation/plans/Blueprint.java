package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;

/**
 * Holds what a mediator needs: one plan template per ad type and the network configurations.
 */
public interface Blueprint {

    /**
     * The template for the ad type, or null when there is none.
     */
    PlanTemplate getPlanTemplate(MediatedAdType adType);

    /**
     * The configuration of a network for the ad type and tag, or null when there is none.
     */
    Configuration getConfig(String networkId, MediatedAdType adType, String tag);

    /**
     * The plan for the ad type and tag: the configurations to serve, in serve order.
     */
    Plan getResolvedPlan(MediatedAdType adType, String tag);
}
