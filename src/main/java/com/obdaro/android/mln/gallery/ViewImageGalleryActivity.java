/*
 * Full-screen image gallery for one article. onCreate reads the article id and start position from
 * the intent, lets a saved position override it, and sets up the pager without an adapter. When
 * the base activity reports subcategory content, subcategoryReady finds the article and builds the
 * adapter over its image items. On state save the current page is stored, so a recreated activity
 * reopens on it.
 */
package com.obdaro.android.mln.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaItem;
import com.google.common.base.Objects;

import java.util.List;

public class ViewImageGalleryActivity extends ArticleViewBaseActivity implements ViewPager.OnPageChangeListener {
	private static final String CREDIT_SPACING = "\n\n";
	private static final String TAG = ViewImageGalleryActivity.class.getSimpleName();
	public static final String EXTRA_ARTICLE_ID = TAG + ".EXTRA_ARTICLE_ID";
	public static final String EXTRA_ITEM_POSITION = TAG + ".EXTRA_ITEM_POSITION";
	private static final String SS_CURRENT_POSITION = TAG + ".SS_CURRENT_POSITION";

	private ZoomableImageViewPager mGalleryPager;
	private int initialPosition = 0;

	private GalleryFragmentPagerAdapter mGalleryPagerAdapter;
	private int mArticleId = -1;
	private Article mArticle = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent sourceIntent = getIntent();
		// With no intent the id stays 0, so only the finish() in that branch ends the activity.
		mArticleId = 0;
		if (sourceIntent == null) {
			finish();
		} else {
			mArticleId = sourceIntent.getIntExtra(EXTRA_ARTICLE_ID, -1);
			initialPosition = sourceIntent.getIntExtra(EXTRA_ITEM_POSITION, 0);
		}

		// A saved position wins over the intent's, so rotation keeps the reader's page.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(SS_CURRENT_POSITION)) {
			initialPosition = savedInstanceState.getInt(SS_CURRENT_POSITION);
		}

		// finish() only schedules the close; onCreate carries on, so the layout and pager are
		// still set up.
		if (mArticleId < 0)
			finish();

		setContentView(R.layout.gallery_pager);

		mGalleryPager = (ZoomableImageViewPager) findViewById(R.id.galleryPager);
		mGalleryPager.setOnPageChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen view is recorded only when the activity is not finishing.
		if (!isExpiring())
			getSession().recordScreenChange("Image Viewer Screen");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pager may be missing if state is saved before onCreate reached setContentView.
		if (mGalleryPager != null) {
			outState.putInt(SS_CURRENT_POSITION, mGalleryPager.getCurrentItem());
		}
	}

	@Override
	public void onSubcategoryContentUpdated() {
		subcategoryReady();
	}

	@Override
	public void onSubcategoryContentUnchanged() {
		subcategoryReady();
	}

	/**
	 * Runs for both updated and unchanged content. If several articles match the id, the last one
	 * wins. With no match or no images, no adapter is set. The adapter is set once, so a later
	 * content event does not move the reader back to the initial page.
	 */
	private void subcategoryReady() {
		final List<Article> articles = getContent().getArticles();
		for (final Article article : articles) {
			// Objects.equal boxes both ints and compares their values.
			if (Objects.equal(article.getId(), mArticleId)) {
				mArticle = article;
			}
		}
		if ((mArticle != null) && mArticle.hasImage() && (mGalleryPagerAdapter == null)) {
			final List<MediaItem> mediaList = mArticle.getMedia(MediaItem.MediaType.IMAGE);
			setupMediaItems(mediaList);
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	protected void setupMediaItems(final List<MediaItem> mediaList) {
		preparedForAds();
		mGalleryPagerAdapter = new GalleryFragmentPagerAdapter(getFragmentManager(), this, getCategory(), getSubcategory(), mediaList,
				initialPosition);
		// The adapter must be set before setCurrentItem, since a pager without one has no pages to
		// select.
		mGalleryPager.setAdapter(mGalleryPagerAdapter);
		mGalleryPager.setCurrentItem(initialPosition);
	}

}
