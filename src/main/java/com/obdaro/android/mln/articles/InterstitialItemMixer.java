package com.obdaro.android.mln.articles;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestAsyncTask;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallback;
import com.obdaro.android.mln.ads.adagogo.StaticAdagogoAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mixes Adagogo interstitial pages into a pager's items. A fetched ad waits "on deck" until
 * placeOnDeckAd puts it a page after the next one, so the page shown never moves; once the user
 * has paged past it the next ad is fetched. Call everything but the callback's methods on the UI
 * thread.
 */
public class InterstitialItemMixer<T> {

    private static final String TAG = InterstitialItemMixer.class.getSimpleName();

    /**
     * Pages between the page shown and a newly placed ad.
     */
    private static final int AD_OFFSET = 2;

    /**
     * Told when an ad has come in; placeOnDeckAd then places it. May be called off the UI thread.
     */
    public interface MixUpdateCallback {
        void beforeMixUpdate();

        void onMixUpdated();
    }

    private final WeakReference<Context> wContext;
    private final Map<String, String> mAdParams = new HashMap<String, String>();
    private final MixUpdateCallback mCallback;
    private final Function<Object, Fragment> mItemBinder;
    private final Function<AdagogoAd, Fragment> mAdBinder;
    /**
     * The items and the placed ads, in page order.
     */
    private final List<Object> mMix = new ArrayList<Object>();
    private Optional<AdagogoAd> mOnDeckAd = Optional.absent();
    private int mActivePosition = 0;
    private boolean mRequesting = false;
    /**
     * Page of the last placed ad; passing it fetches the next ad. -1 while none waits to be passed.
     */
    private int mLastPlacedAdPosition = -1;

    public InterstitialItemMixer(final Context context, final String catId, final String catName,
                                 final String subcatId, final String subcatName, final List<T> items,
                                 final MixUpdateCallback callback, final Function<Object, Fragment> itemBinder,
                                 final Function<AdagogoAd, Fragment> adBinder) {
        wContext = new WeakReference<Context>(context);
        mAdParams.put("catId", catId);
        mAdParams.put("catName", catName);
        mAdParams.put("feedId", subcatId);
        mAdParams.put("subcatName", subcatName);
        mCallback = callback;
        mItemBinder = itemBinder;
        mAdBinder = adBinder;
        mMix.addAll(items);
    }

    public int getCount() {
        return mMix.size();
    }

    public Fragment getItem(final int position) {
        final Object item = mMix.get(position);
        final Fragment result;
        if (item instanceof AdagogoAd) {
            result = mAdBinder.apply((AdagogoAd) item);
        } else {
            result = mItemBinder.apply(item);
        }
        return result;
    }

    /**
     * Stays with the item or ad wherever it moves: the item's hash code, not negative, or a
     * negative number for an ad.
     */
    public long getItemId(final int position) {
        final Object item = mMix.get(position);
        final long result;
        if (item instanceof AdagogoAd) {
            result = -1L - (item.hashCode() & 0x7fffffffL);
        } else {
            result = item.hashCode() & 0x7fffffffL;
        }
        return result;
    }

    /**
     * The page of an item or ad, or PagerAdapter.POSITION_NONE when it is not in the mix.
     */
    public int getItemPosition(final Object itemOrAd) {
        final int index = itemOrAd == null ? -1 : mMix.indexOf(itemOrAd);
        return index >= 0 ? index : PagerAdapter.POSITION_NONE;
    }

    public int getActivePosition() {
        return mActivePosition;
    }

    public void setActivePosition(final int position) {
        mActivePosition = position;
        if (mLastPlacedAdPosition >= 0 && position > mLastPlacedAdPosition) {
            mLastPlacedAdPosition = -1;
            requestAds();
        }
    }

    /**
     * Fetches an interstitial in the background unless one is on deck or being fetched.
     */
    public void requestAds() {
        final Context context = wContext.get();
        if (!mRequesting && !mOnDeckAd.isPresent() && context instanceof Activity) {
            mRequesting = true;
            final StaticAdagogoAdvisor advisor = new StaticAdagogoAdvisor(mAdParams, MobileLocalNews.getDetectedLocation());
            TaskUtils.execute(new AdagogoRequestAsyncTask((Activity) context, advisor, AdagogoAdType.MOBILE_INTERSTITIAL,
                    new AdagogoRequestCallback() {
                        @Override
                        public void onAdsReceived(final AdagogoAd ad) {
                            mRequesting = false;
                            mCallback.beforeMixUpdate();
                            mOnDeckAd = Optional.of(ad);
                            mCallback.onMixUpdated();
                        }

                        @Override
                        public void onNoAdsReceived() {
                            mRequesting = false;
                            Log.d(TAG, "No interstitial ad");
                        }
                    }));
        }
    }

    /**
     * Puts the on-deck ad AD_OFFSET pages after the active page, or last when the mix is shorter.
     * An ad already in the mix is not placed twice.
     */
    public void placeOnDeckAd() {
        if (mOnDeckAd.isPresent()) {
            final AdagogoAd ad = mOnDeckAd.get();
            mOnDeckAd = Optional.absent();
            if (!mMix.contains(ad)) {
                final int position = Math.min(mActivePosition + AD_OFFSET, mMix.size());
                mMix.add(position, ad);
                mLastPlacedAdPosition = position;
                Log.d(TAG, "Placed ad " + ad.getId() + " at " + position);
            }
        }
    }

    /**
     * Replaces the items; placed ads keep their pages, or go last when the mix is shorter.
     */
    public void swapItems(final List<T> items) {
        final List<Object> oldMix = new ArrayList<Object>(mMix);
        mMix.clear();
        mMix.addAll(items);
        for (int i = 0; i < oldMix.size(); i++) {
            final Object item = oldMix.get(i);
            if (item instanceof AdagogoAd) {
                mMix.add(Math.min(i, mMix.size()), item);
            }
        }
    }
}
