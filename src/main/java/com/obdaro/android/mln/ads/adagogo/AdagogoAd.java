package com.obdaro.android.mln.ads.adagogo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * One ad from the Adagogo server: its creative, where a click goes and the calls to action of its
 * landing screen. Ads are equal when their ids are.
 */
public class AdagogoAd implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mId;
    private final PositionableAdCreative mCreative;
    private final String mClickUrl;
    private final ImmutableList<CallToAction> mCallsToAction;
    private boolean mImpressionSent = false;

    public AdagogoAd(final String id, final PositionableAdCreative creative, final String clickUrl,
                     final List<CallToAction> callsToAction) {
        mId = id;
        mCreative = creative;
        mClickUrl = clickUrl;
        mCallsToAction = ImmutableList.copyOf(callsToAction);
        mCreative.setAd(this);
    }

    public String getId() {
        return mId;
    }

    public PositionableAdCreative getCreative() {
        return mCreative;
    }

    /**
     * Where a click goes when the ad has no calls to action; may be null.
     */
    public String getClickUrl() {
        return mClickUrl;
    }

    public List<CallToAction> getCallsToAction() {
        return mCallsToAction;
    }

    public boolean hasImpressionBeenSent() {
        return mImpressionSent;
    }

    public void setImpressionSent(final boolean sent) {
        mImpressionSent = sent;
    }

    /**
     * Reports the ad's impression and marks it sent.
     */
    public void shown(final Context context) {
        AdagogoMetricServiceUtils.logAdagogoImpression(context, this);
        setImpressionSent(true);
    }

    /**
     * Opens the ad's landing screen for a click on the ad. The url is the link that was clicked
     * in the creative, or null.
     */
    public Intent getClickIntent(final Context context, final String url) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, LauncherActivity.class));
        intent.putExtra(LauncherActivity.EXTRA_AD_DATA, this);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        return intent;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof AdagogoAd && Objects.equal(mId, ((AdagogoAd) o).mId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mId);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(AdagogoAd.class)
                .add("id", mId)
                .add("creative", mCreative.getClass().getSimpleName())
                .add("position", mCreative.getPosition())
                .add("calls to action", mCallsToAction.size())
                .toString();
    }

    /**
     * One tab of the ad's landing screen. What the value holds depends on the type (see
     * AdagogoAdParser).
     */
    public static class CallToAction implements Serializable {

        private static final long serialVersionUID = 1L;

        public enum Type {
            CALL("call"),
            COUPON("coupon"),
            DOWNLOAD("download"),
            EMAIL("email"),
            FACEBOOK("facebook"),
            MAP("map"),
            REMINDER("reminder"),
            TWITTER("twitter"),
            VIDEO("video"),
            WEBSITE("website"),
            YOUTUBE("youtube");

            private final String mId;

            Type(final String id) {
                mId = id;
            }

            /**
             * The type's id in the ad response, also sent as the click type of its clicks.
             */
            public String getId() {
                return mId;
            }

            /**
             * The type with this id, or null when none has it.
             */
            public static Type instance(final String id) {
                Type result = null;
                for (Type type : values()) {
                    if (type.getId().equals(id)) {
                        result = type;
                        break;
                    }
                }
                return result;
            }
        }

        private final Type mType;
        private final String mLabel;
        private final String mValue;
        private final String mText;
        private final String mImageUrl;

        public CallToAction(final Type type, final String label, final String value, final String text,
                            final String imageUrl) {
            mType = type;
            mLabel = label;
            mValue = value;
            mText = text;
            mImageUrl = imageUrl;
        }

        public Type getType() {
            return mType;
        }

        /**
         * The tab title; may be null.
         */
        public String getLabel() {
            return mLabel;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Text shown on the tab; may be null.
         */
        public String getText() {
            return mText;
        }

        /**
         * Image shown on the tab; may be null.
         */
        public String getImageUrl() {
            return mImageUrl;
        }
    }
}
