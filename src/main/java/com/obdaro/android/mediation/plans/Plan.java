package com.obdaro.android.mediation.plans;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The configurations to serve for one request, in serve order, and the tag they were asked for.
 * A plan starts with no configurations.
 */
public class Plan {

    private String mRequestedTag = null;
    private List<Configuration> mConfigurations = ImmutableList.of();

    public Plan() {
    }

    public String getRequestedTag() {
        return mRequestedTag;
    }

    public void setRequestedTag(final String requestedTag) {
        mRequestedTag = requestedTag;
    }

    public List<Configuration> getConfigurations() {
        return mConfigurations;
    }

    public void setConfigurations(final List<Configuration> configurations) {
        mConfigurations = configurations;
    }
}
