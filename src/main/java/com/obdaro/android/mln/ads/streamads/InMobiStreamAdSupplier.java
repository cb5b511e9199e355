/*
 * Fetches one InMobi native ad on each get() call and turns it into a StreamItem for the article
 * stream. get() starts IMNative.loadAd(), then blocks on a fresh CountDownLatch until one of the
 * two listener callbacks counts it down or five seconds pass. The callbacks share the success flag
 * and mNativeAd with get(). On a successful load, the ad's JSON content is copied into an
 * InMobiNativeAdData. The item built from it passes clicks and its first visibility event back to
 * the IMNative, which it holds only weakly.
 */
package com.obdaro.android.mln.ads.streamads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.common.DataUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InMobiStreamAdSupplier implements StreamAdGenerator.AdSupplier, IMNativeListener {

    private static final String TAG = InMobiStreamAdSupplier.class.getSimpleName();
    /**
     * Replaced at the start of every get() and counted down by whichever callback fires for that
     * load.
     */
    private CountDownLatch mLatch;
    private WeakReference<Activity> wActivity = new WeakReference<>(null);
    private boolean success = false;
    /**
     * Created in the constructor and replaced by the instance passed to onNativeRequestSucceeded,
     * so getContent() reads from the ad that reported success.
     */
    private IMNative mNativeAd;

    public InMobiStreamAdSupplier ( final Activity activity ) {

        wActivity = new WeakReference<>(activity);

        if ( MobileLocalNews.isInTestMode() ) {
            InMobi.setLogLevel(InMobi.LOG_LEVEL.DEBUG);
        }

        final SharedPreferences sp = MobileLocalNews.getSharedPreferences( activity );
        // The InMobi id is read from shared preferences. When it is missing or empty,
        // InMobi.initialize is skipped, but the IMNative below is still created.
        final String id = sp.getString( "100134", "" );
        if ( !Strings.isNullOrEmpty( id ) ) {
            InMobi.initialize(activity, id );
        }

        // The supplier is its own listener, so loads started in get() report back through
        // onNativeRequestFailed and onNativeRequestSucceeded.
        mNativeAd = new IMNative(this);

    }

    /**
     * Blocks the calling thread for up to five seconds while waiting for a callback.
     */
    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result;

        // Stays absent unless a fill with a non-empty click_url arrives in time; an exception
        // thrown while loading or parsing also leaves it absent.
        result = Optional.absent();

        // A new single-count latch and a reset success flag make each call wait only for its own
        // outcome.
        mLatch = new CountDownLatch( 1 );
        success = false;
        try {
            mNativeAd.loadAd();
            // A wait that times out is no fill, even if a callback sets success after it.
            if ( mLatch.await( 5, TimeUnit.SECONDS ) && success ) {
                final String content = mNativeAd.getContent();
                final ObjectMapper mapper = DataUtils.getObjectMapper();
                // The content must parse to a JSON object; anything else fails the cast and ends
                // in the catch below, leaving the result absent.
                final ObjectNode rootNode = (ObjectNode) mapper.readTree( content );

                // path().asText() yields an empty string, never null, for a missing field. For
                // example, content {"click_url":"u"} with no title gives a title of "", which
                // getTitle() later wraps as present, not absent.
                final String clickUrl = rootNode.path("click_url").asText();

                if ( !Strings.isNullOrEmpty( clickUrl ) ) {
                    final InMobiNativeAdData.Builder builder = InMobiNativeAdData.builder();

                    builder.uid( rootNode.path("uid").asText() );
                    builder.title( rootNode.path("title").asText() );
                    builder.subtitle( rootNode.path("subtitle").asText() );
                    builder.impId( rootNode.path("imp_id").asText() );
                    builder.ctaGoal( rootNode.path("cta_goal").asText() );
                    builder.clickUrl( clickUrl );
                    // Image URLs are read from the nested url field under image_xhdpi (large) and
                    // icon_xhdpi (small).
                    builder.largeImage( rootNode.path("image_xhdpi").path("url").asText() );
                    builder.smallImage( rootNode.path("icon_xhdpi").path("url").asText() );

                    final InMobiNativeAdData data = builder.build();

                    // The item keeps the IMNative that filled it, so clicks and impressions go to
                    // that same instance.
                    result = Optional.<StreamItem>of( new InMobiStreamItem( data, mNativeAd ) );

                    Log.d( TAG, "Filled with full response" );
                } else {
                    Log.d( TAG, "Did have fill, but didn't find click_url so ignoring" );
                }
            }
        } catch ( final Exception e ) {
        }



        return result;
    }

    @Override
    public void onNativeRequestFailed(IMErrorCode iMErrorCode) {

        Log.d( TAG, "native request failed: " + iMErrorCode.toString() );

        // Counting down here lets get() stop waiting at once instead of after the full five
        // seconds; success stays false, so no item is built.
        success = false;
        mLatch.countDown();
    }

    @Override
    public void onNativeRequestSucceeded(IMNative aNativeAd) {

        // success is written before countDown, and a countDown happens-before the return of the
        // await it releases, so get() sees true.
        success = true;
        mNativeAd = aNativeAd;

        mLatch.countDown();

    }

    /**
     * Stream entry for one filled ad. The IMNative is held weakly: once it has been collected,
     * clicks do nothing and visibility skips attachToView.
     */
    private static class InMobiStreamItem implements StreamItem {

        private InMobiNativeAdData data;
        private WeakReference<IMNative> wNativeAd;
        private boolean impressionRecorded = false;

        private InMobiStreamItem ( final InMobiNativeAdData data, final IMNative nativeAd ) {
            this.data = data;
            wNativeAd = new WeakReference<>( nativeAd );
        }

        @Override
        public int getId() {
            // InMobiNativeAdData does not override hashCode, so the id is the data object's
            // identity hash and differs for each fill.
            return data.hashCode();
        }

        @Override
        public Optional<String> getBorderMessage() {
            return Optional.of( "Advertisement" );
        }

        @Override
        public Optional<String> getDecorationMessage() {
            return Optional.absent();
        }

        @Override
        public Optional<Integer> getDecorationIconId() {
            return Optional.absent();
        }

        @Override
        public Optional<String> getTitle() {
            // fromNullable is absent only for null. Values parsed by get() are never null, so
            // missing fields come through as present empty strings.
            return Optional.fromNullable( data.title );
        }

        @Override
        public Optional<String> getDescription() {
            return Optional.fromNullable( data.subtitle );
        }

        @Override
        public Optional<String> getImageUrl() {
            return Optional.fromNullable( data.largeImage );
        }

        @Override
        public void onClicked(View view, String catId, String subcatId, int position ) {
            final IMNative nativeAd = wNativeAd.get();
            // The click is reported to the IMNative with an empty parameter map, and then
            // click_url is opened with an ACTION_VIEW intent from the clicked view's context.
            if ( nativeAd != null && !Strings.isNullOrEmpty( data.clickUrl ) ) {
                nativeAd.handleClick( Maps.<String, String>newHashMap() );
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(data.clickUrl));
                view.getContext().startActivity(intent);
            }
        }

        @Override
        public void onVisible(View view, String catId, String subcatId, int position ) {
            // StreamScrollingAdManager calls onVisible on every scroll update while the item is on
            // screen, so this guard limits each item to one impression. The first call attaches
            // the IMNative to the view, which must be a ViewGroup, and logs an INMOBI FEED success
            // for the category. The flag is set even if the IMNative was already collected, so the
            // attach is not retried.
            if ( !impressionRecorded ) {
                final IMNative nativeAd = wNativeAd.get();
                if ( nativeAd != null ) {
                    nativeAd.attachToView( (ViewGroup) view );
                }
                MLNMetricServiceUtils.logSuccess( view.getContext(), AdNetworkType.INMOBI, AdagogoAdType.FEED, catId, subcatId );
                impressionRecorded = true;
            }
        }

    }

    /**
     * Plain holder for the parsed ad fields. The fields are public and mutable, and any field the
     * Builder never set stays null.
     */
    public static class InMobiNativeAdData {

        public String uid;
        public String title;
        public String subtitle;
        public String clickUrl;
        public String impId;
        public String ctaGoal;
        public String smallImage;
        public String largeImage;

        public InMobiNativeAdData ( String uid, String title, String subtitle,
                                    String clickUrl, String impId,
                                    String ctaGoal, String smallImage, String largeImage ) {
            this.uid = uid;
            this.title = title;
            this.subtitle = subtitle;
            this.clickUrl = clickUrl;
            this.impId = impId;
            this.ctaGoal = ctaGoal;
            this.smallImage = smallImage;
            this.largeImage = largeImage;
        }

        private InMobiNativeAdData ( Builder builder ) {
            this.uid = builder.uid;
            this.title = builder.title;
            this.subtitle = builder.subtitle;
            this.clickUrl = builder.clickUrl;
            this.impId = builder.impId;
            this.ctaGoal = builder.ctaGoal;
            this.smallImage = builder.smallImage;
            this.largeImage = builder.largeImage;
        }

        public static Builder builder () {
            return new Builder();
        }

        public static final class Builder {
            private String uid;
            private String title;
            private String subtitle;
            private String clickUrl;
            private String impId;
            private String ctaGoal;
            private String smallImage;
            private String largeImage;

            public Builder() {
            }

            /**
             * Starts a builder from an existing data object's values, for building a changed copy.
             */
            public Builder(InMobiNativeAdData copy) {
                this.uid = copy.uid;
                this.title = copy.title;
                this.subtitle = copy.subtitle;
                this.clickUrl = copy.clickUrl;
                this.impId = copy.impId;
                this.ctaGoal = copy.ctaGoal;
                this.smallImage = copy.smallImage;
                this.largeImage = copy.largeImage;
            }

            /**
             * Each setter returns this so that calls can be chained before build().
             */
            public Builder uid ( String uid ) {this.uid = uid; return this;}
            public Builder title ( String title ) {this.title = title; return this;}
            public Builder subtitle ( String subtitle ) {this.subtitle = subtitle; return this;}
            public Builder clickUrl ( String clickUrl ) {this.clickUrl = clickUrl; return this;}
            public Builder impId ( String impId ) {this.impId = impId; return this;}
            public Builder ctaGoal ( String ctaGoal ) {this.ctaGoal = ctaGoal; return this;}
            public Builder smallImage ( String smallImage ) {this.smallImage = smallImage; return this;}
            public Builder largeImage ( String largeImage ) {this.largeImage = largeImage; return this;}

            public InMobiNativeAdData build() {
                return new InMobiNativeAdData(this);
            }
        }
    }
}
