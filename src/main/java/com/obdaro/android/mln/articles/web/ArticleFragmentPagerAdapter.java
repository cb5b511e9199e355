/*
 * Feeds a pager with article pages mixed with interstitial ad pages, and hands count, item
 * creation, ids and positions to an InterstitialItemMixer keyed by article id. The constructor
 * gives the mixer two binders: one turns an Integer id into a WebViewArticlePageFragment holding
 * that id in its arguments, the other wraps an ad in an InterstitialAdFragment. When the mix
 * changes, onMixUpdated posts placing the on-deck ad and a data-set refresh to the handler.
 * setPrimaryItem waits for the pager to reach the starting position, then requests ads two seconds
 * later and from then on keeps the mixer's active position in step with the pager.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public class ArticleFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter implements
		InterstitialItemMixer.MixUpdateCallback {

	private static final String TAG = ArticleFragmentPagerAdapter.class.getSimpleName();
	/**
	 * Holds the article ids and ads in page order; every count, item and position answer comes
	 * from here.
	 */
	private InterstitialItemMixer<Integer> mMix;
	private Handler mHandler;
	private int mStartPosition;
	/**
	 * Stays false until the pager first shows mStartPosition, so no ad request is made before
	 * that.
	 */
	private boolean mDoneGettingToStartPos = false;

	public ArticleFragmentPagerAdapter(FragmentManager fm, Context context, Category category, Subcategory subcategory, List<Article> items, int startingPosition) {
		super(fm);
		List<Integer> ids = getIdsForArticleList(items);
		Function<Object, Fragment> articleFragmentBinder = new Function<Object, Fragment>() {
			@Nullable
			@Override
			public Fragment apply(@Nullable Object input) {
				WebViewArticlePageFragment webViewPane = new WebViewArticlePageFragment();
				Bundle args = new Bundle();
				// The mixer passes article ids here, so the input must be an Integer or the cast
				// throws ClassCastException.
				args.putInt(WebViewArticlePageFragment.ARG_ARTICLE_ID, (Integer) input);
				webViewPane.setArguments(args);
				return webViewPane;
			}
		};
		Function<AdagogoAd,Fragment> adFragmentBinder = new Function<AdagogoAd, Fragment>() {
			@Nullable
			@Override
			public Fragment apply(@Nullable AdagogoAd input) {
				return InterstitialAdFragment.newInstance(input);
			}
		};
		// The ids given here set the first mix; swapArticles can replace them later.
		mMix = new InterstitialItemMixer<Integer>(context, category.getId(), category.getName(), subcategory.getId(), subcategory.getName(),ids , this, articleFragmentBinder, adFragmentBinder);
		mHandler = new Handler();
		mStartPosition = startingPosition;
		// Runs only after mMix and mHandler are assigned.
		super.init();
	}

	/**
	 * Keeps the order of the articles, and an empty list gives an empty id list.
	 */
	private List<Integer> getIdsForArticleList(List<Article> items) {
		ImmutableList.Builder<Integer> builder = ImmutableList.builder();
		for(Article article : items){
			builder.add(article.getId());
		}
		return builder.build();
	}

	@Override
	public void beforeMixUpdate() {
	}

	@Override
	public int getCount() {
		return mMix.getCount();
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
		// Any other object, or one the mixer no longer places, is reported as POSITION_NONE, which
		// makes the pager drop that page on the next refresh.
		int result = POSITION_NONE;
		if(object instanceof WebViewArticlePageFragment){
			Integer id = ((WebViewArticlePageFragment) object).getArticleId();
			result = mMix.getItemPosition(id);
		} else if(object instanceof InterstitialAdFragment){
			AdagogoAd ad = ((InterstitialAdFragment) object).getAd();
			result = mMix.getItemPosition(ad);
		}
		return result;
	}

	@Override
	public void onMixUpdated() {
		// Both steps run later on the thread of the handler's looper, which is the thread that
		// built the adapter, and not inside the mixer's callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMix.placeOnDeckAd();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// For example, with a start position of 3, calls for positions 0 to 2 are ignored; at 3
		// the flag latches, the mixer becomes active at 3, and ads are requested 2000 ms later.
		if (!mDoneGettingToStartPos) {
			if (position == mStartPosition) {
				Log.d(TAG, "Reached starting position: " + position);
				mDoneGettingToStartPos = true;
				mMix.setActivePosition(position);
				container.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMix.requestAds();
					}
				}, 2000);
			}
		} else if (position != mMix.getActivePosition()) {
			Log.d(TAG, "setPrimaryItem: pos= " + position);
			mMix.setActivePosition(position);
		}
	}

	/**
	 * Replaces the ids in the mix and refreshes, so getItemPosition moves pages still present and
	 * drops removed ones.
	 */
	public void swapArticles(List<Article> articles) {
		mMix.swapItems(getIdsForArticleList(articles));
		notifyDataSetChanged();
	}
}
