/*
 * Turns a policy name and its data string into a display policy; a name that matches no known type
 * yields a policy that never prepares or shows ads.
 */
package com.obdaro.android.mln.ads.interstitials;

import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Preconditions;

import org.joda.time.DateTime;

public class InterstitialPolicyFactory {

    private static final String TAG = InterstitialMeterPolicy.class.getSimpleName();

    public static InterstitialMeterPolicy getPolicy(Context context, String policyName, String policyData) {

        // A null name or null data throws an exception instead of falling back to a default.
        Preconditions.checkNotNull(policyName);
        Preconditions.checkNotNull(policyData);

        InterstitialMeterPolicy res = null;
        if (AlwaysShowPolicy.TYPE.equals(policyName)) {
            res = new AlwaysShowPolicy();
        } else if (TimeMeterPolicy.TYPE.equals(policyName)) {
            res = new TimeMeterPolicy(policyData);
        } else if (ArticleMeterPolicy.TYPE.equals(policyName)) {
            res = new ArticleMeterPolicy(policyData);
        } else {
            // Any unknown name, including "NONE", ends up here.
            res = new NeverShowPolicy();
        }

        return res;
    }

    /**
     * Keeps the generator from creating or loading an ad at all, because shouldPrepare returns
     * false.
     */
    static class NeverShowPolicy extends InterstitialMeterPolicy {
        public static final String TYPE = "NONE";

        @Override
        public boolean shouldPrepare() {
            return false;
        }

        @Override
        public void onShown(MLNSession session, DateTime time) {
            // Throws because no show should ever be recorded under this policy.
            throw new RuntimeException("Never Show Policy should never get onShown called!");
        }

        @Override
        public boolean shouldShow(MLNSession session) {
            return false;
        }
    }

    /**
     * Keeps the inherited preparing and last-show tracking, and allows a show on every check.
     */
    static class AlwaysShowPolicy extends InterstitialMeterPolicy {
        public static final String TYPE = "ALWAYS";

        @Override
        public boolean shouldShow(MLNSession session) {
            return true;
        }
    }
}
