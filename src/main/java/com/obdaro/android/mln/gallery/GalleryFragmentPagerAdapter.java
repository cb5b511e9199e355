/*
 * Pages a gallery's media items with interstitial ads mixed in, handing count, item, id and
 * position queries to an InterstitialItemMixer. The mixer turns media items into
 * ImageGalleryFragments and ads into InterstitialAdFragments through the two binder functions
 * built in the constructor. When the mixer reports a change, the adapter posts work to its
 * handler: place the on-deck ad, then notify the pager. The pager then reads getCount again and
 * asks getItemPosition where each fragment it holds now sits.
 */
package com.obdaro.android.mln.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.articles.web.InterstitialAdFragment;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

public class GalleryFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter implements InterstitialItemMixer.MixUpdateCallback {

        /**
         * Owns the merged order of media items and ads; every position, id and count the pager
         * sees comes from here.
         */
        private InterstitialItemMixer<MediaItem> mMix;
        private int mStartPosition;
        private Handler mHandler;

        public GalleryFragmentPagerAdapter(FragmentManager fm,
                                       Context context,
                                       Category category,
                                       Subcategory subcategory,
                                       List<MediaItem> items,
                                       int startingPosition) {
                super(fm);
                // The mixer calls this for media items, so the input is cast to MediaItem.
                final Function<Object, Fragment> itemFragmentBinder = new Function<Object, Fragment>() {
                        @Nullable
                        @Override
                        public Fragment apply(@Nullable final Object input) {

                                //create fragment
                                final ImageGalleryFragment fragment = new ImageGalleryFragment();
                                //create item args
                                final Bundle args = new Bundle();
                                //put media item in args
                                args.putSerializable(ImageGalleryFragment.ARG_MEDIA_ITEM,
                                        (MediaItem) input);
                                //set fragment args
                                fragment.setArguments(args);
                                return fragment;
                        }
                };
                final Function<AdagogoAd, Fragment> adFragmentBinder = new Function<AdagogoAd, Fragment>() {
                        @Nullable
                        @Override
                        public Fragment apply(@Nullable final AdagogoAd input) {
                                return InterstitialAdFragment.newInstance(input);
                        }
                };
                // The mixer gets this adapter as its update callback along with both binders.
                mMix = new InterstitialItemMixer<MediaItem>(context,
                        category.getId(),
                        category.getName(),
                        subcategory.getId(),
                        subcategory.getName(),
                        items,
                        this,
                        itemFragmentBinder,
                        adFragmentBinder);
                // A no-argument Handler binds to the constructing thread's looper, so the posted
                // updates run on that thread.
                mHandler = new Handler();
                mStartPosition = startingPosition;
                init();
        }

        @Override
        public void beforeMixUpdate() {
        }

        @Override
        public void onMixUpdated() {
                // The on-deck ad is placed before notifyDataSetChanged, so the count and positions
                // the pager reads already include it.
                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                                mMix.placeOnDeckAd();
                                notifyDataSetChanged();
                        }
                });
        }

        @Override
        public Fragment getItem(int position) {
                return mMix.getItem(position);
        }

        @Override
        public long getItemId(int position) {
                return mMix.getItemId(position);
        }

        @Override
        public int getItemPosition(Object object) {

                // Fragments of any other type are reported as gone, so the pager drops them.
                int result= PagerAdapter.POSITION_NONE;
                if( object instanceof ImageGalleryFragment ) {
                        MediaItem mediaItem=((ImageGalleryFragment)object).getMediaItem();
                        // Media fragments are matched by their item and ad fragments by their ad,
                        // so each fragment follows its content when ads shift positions.
                        result = mMix.getItemPosition(mediaItem);
                }
                else if( object instanceof InterstitialAdFragment) {
                        AdagogoAd ad = ((InterstitialAdFragment) object).getAd();
                        result = mMix.getItemPosition(ad);
                }
                return result;
        }

        @Override
        public int getCount() {
                return mMix.getCount();
        }
}
