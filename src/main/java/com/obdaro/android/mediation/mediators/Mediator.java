/*
 * Turns a Blueprint's resolved plan for an ad type and tag into newly created, configured adapter
 * instances. Each configuration names an adapter class, which is loaded by reflection through its
 * no-argument constructor, given its configuration data and added in plan order. A configuration
 * whose class cannot be found, created, cast to the requested adapter type or configured is logged
 * and left out, so the list can be shorter than the plan, or empty. The two public methods differ
 * only in the adapter type they build.
 */
package com.obdaro.android.mediation.mediators;

import android.util.Log;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.InterstitialClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.plans.Configuration;
import com.obdaro.android.mediation.plans.Plan;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class Mediator {
    private static final String TAG = Mediator.class.getSimpleName();

    /**
     * Set once in the constructor; each adapter request asks it for a new resolved plan.
     */
    private Blueprint mBlueprint = null;

    public Mediator(Blueprint blueprint) {
        Preconditions.checkNotNull(blueprint, "Cannot create a mediator with null blueprint.");
        mBlueprint = blueprint;
    }

    public ImmutableList<InterstitialClientAdapter> getInterstitialAdapters(MediatedAdType adType, String tag) {
        Preconditions.checkNotNull(adType);
        Preconditions.checkNotNull(tag);

        InterstitialClientAdapter adapter = null;

        Plan executablePlan = mBlueprint.getResolvedPlan(adType,tag);

        ImmutableList.Builder<InterstitialClientAdapter> builder = ImmutableList.builder();

        List<Configuration> configs = executablePlan.getConfigurations();
        for (Configuration cfg: configs) {
            try {
                // Each call creates new instances, so the returned lists never share adapters; a
                // class that is not an InterstitialClientAdapter fails the cast here and is
                // skipped by the catch below.
                adapter = (InterstitialClientAdapter) Class.forName(cfg.getAdapterClassName()).newInstance();
                if (adapter != null) {
                    adapter.configure(cfg.getConfigData());
                    builder.add(adapter);
                }
            } catch (Exception e) {
                Log.d(TAG, String.format("Could not load adapter class: %s exception: %s", cfg.getAdapterClassName(), e));
            }
        }

        return builder.build();
    }

    public ImmutableList<BannerClientAdapter> getBannerAdapters(MediatedAdType adType, String tag) {
        Preconditions.checkNotNull(adType);
        Preconditions.checkNotNull(tag);

        BannerClientAdapter adapter = null;
        Plan executablePlan = mBlueprint.getResolvedPlan(adType,tag);

        ImmutableList.Builder<BannerClientAdapter> builder = ImmutableList.builder();

        List<Configuration> configs = executablePlan.getConfigurations();
        for (Configuration cfg: configs) {
            try {
                // Same loading and skipping rules as getInterstitialAdapters, with
                // BannerClientAdapter as the required type.
                adapter = (BannerClientAdapter) Class.forName(cfg.getAdapterClassName()).newInstance();
                if (adapter != null) {
                    adapter.configure(cfg.getConfigData());
                    builder.add(adapter);
                }
            } catch (Exception e) {
                Log.d(TAG, String.format("Could not load adapter class: %s exception: %s", cfg.getAdapterClassName(), e));
            }
        }

        return builder.build();
    }
}
