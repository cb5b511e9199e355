/*
 * Wraps one ad as a stream item. The constructor turns the ad's creative into an immutable
 * StreamItemContainer once, and every display getter forwards to that snapshot. A click opens
 * LauncherActivity with the ad passed as an extra. Becoming visible reports an impression only
 * while the ad says none has been sent yet.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.PositionableAdCreative;
import com.obdaro.android.mln.ads.adagogo.TextAdCreative;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class AdagogoStreamItemContainer implements StreamItem {

    /**
     * Kept next to the converted delegate because clicks and impressions need the ad object
     * itself, not just its display fields.
     */
    private final AdagogoAd ad;
    private final StreamItemContainer delegate;

    public AdagogoStreamItemContainer(Context ctx, AdagogoAd ad) {
        this.ad = ad;
        delegate = convertAd(ctx, ad);
    }

    /**
     * Only a TextAdCreative fills title, description, image and id. Any other creative gives an
     * item with just the border message, every other field absent and the builder's default id of
     * zero.
     */
    private static StreamItemContainer convertAd(Context ctx, AdagogoAd ad){
        Preconditions.checkNotNull(ad);

        final StreamItemContainer.Builder builder = StreamItemContainer.builder();
        builder.borderMessage("Advertisement");

        PositionableAdCreative adCreative = ad.getCreative();
        if(adCreative instanceof TextAdCreative ) {
            final TextAdCreative textAd = (TextAdCreative) adCreative;
            builder.title(textAd.getTitle());
            builder.description(textAd.getContent());
            builder.imageUrl(textAd.getImageUrl());
            // The id comes from the ad's hashCode, so it is only as stable as that hashCode is.
            builder.id(ad.hashCode());
        }

        return builder.build();
    }

    @Override
    public int getId() {
        return delegate.getId();
    }

    @Override
    public Optional<String> getBorderMessage() {
        return delegate.getBorderMessage();
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return delegate.getDecorationMessage();
    }

    @Override
    public Optional<String> getTitle() {
        return delegate.getTitle();
    }

    @Override
    public Optional<String> getDescription() {
        return delegate.getDescription();
    }

    @Override
    public Optional<String> getImageUrl() {
        return delegate.getImageUrl();
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return delegate.getDecorationIconId();
    }

    @Override
    public void onClicked(View view, String catId, String subcatId, int pos) {
        final Context ctx = view.getContext();
        final Intent click = new Intent();
        ComponentName comp = new ComponentName(ctx, LauncherActivity.class);
        click.setComponent(comp);
        click.putExtra(LauncherActivity.EXTRA_AD_DATA, ad);
        ctx.startActivity( click );
    }

    @Override
    public void onVisible(View view, String catId, String subcatId, int pos) {
        // Without this guard, scrolling the item into view again would report the same impression
        // more than once.
        if (!ad.hasImpressionBeenSent()) {
            ad.shown(view.getContext());
        }
    }

}
