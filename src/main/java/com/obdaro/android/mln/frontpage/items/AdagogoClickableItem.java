/*
 * Wraps one ad as a front-page item shown in a web tile. createViewForItem builds a new tile and
 * attaches the interaction listener if it is still alive. updateViewForItem loads the ad's HTML
 * creative and id into a tile, whether new or recycled. The tile forces its height from the image
 * tiles' approximate height for the width it gets. The listener is held weakly, so tiles built
 * after it has been collected get no listener.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.images.ImageTileView;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

public class AdagogoClickableItem extends  FrontPageItem {
    public static int TYPE = 3;

    private AdagogoAd mAd;
    private WeakReference<AdagogoWebView.AdagogoInteractionListener> wListener;

    public AdagogoClickableItem(final AdagogoAd ad, final AdagogoWebView.AdagogoInteractionListener listener){
        super(ad.getId(), TYPE);
        this.mAd = Preconditions.checkNotNull(ad);
        wListener = new WeakReference<AdagogoWebView.AdagogoInteractionListener>(listener);
    }

    @Override
    public View createViewForItem(Context context) {
        return createNewTile(context);
    }

    @Override
    public void updateViewForItem(View view) {
        // The cast holds only for views built by createViewForItem of this item type; any other
        // view throws ClassCastException.
        AdagogoWebTileView av = (AdagogoWebTileView) view;
        setAdInTile(mAd, av);
    }

    private AdagogoWebTileView createNewTile(Context context) {
        AdagogoWebTileView result = new AdagogoWebTileView(context);
        AdagogoWebView.AdagogoInteractionListener listener = wListener.get();
        if(listener != null)
        result.setInteractionListener(listener);
        // Wide viewport plus overview mode lay the creative out at its own viewport width and zoom
        // it out to fit the tile's width.
        result.getSettings().setUseWideViewPort(true);
        result.getSettings().setLoadWithOverviewMode(true);
        return result;
    }

    private void setAdInTile(AdagogoAd ad, AdagogoWebTileView tile) {
        // The ad's creative must be an HTMLAdCreative, or this cast throws.
        tile.loadCreative((HTMLAdCreative)ad.getCreative());
        tile.setAdId(ad.getId());
    }

    public static AdagogoClickableItem create(final AdagogoAd ad, final AdagogoWebView.AdagogoInteractionListener listener){
        return new AdagogoClickableItem(ad, listener);
    }

    private class AdagogoWebTileView extends AdagogoWebView {
        private String mAdId;

        public AdagogoWebTileView(Context context) {
            super(context);
        }

        public String getAdId(){
            return mAdId;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width comes from the parent's spec whatever its mode, and the height follows it
            // through ImageTileView's approximation.
            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            int desiredHeight = ImageTileView.getApproxHeight(sizeWidth);

            // Both sizes are made EXACTLY, so the web view measures to the same box as an image
            // tile of that width.
            int childWidthSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

            super.onMeasure(childWidthSpec, childHeightSpec);
        }

        public void setAdId(String id) {
            mAdId = id;
        }
    }
}
