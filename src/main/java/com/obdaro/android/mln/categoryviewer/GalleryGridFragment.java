/*
 * Shows the image media of a slideshow subcategory in a grid and opens an interaction screen for
 * the tapped image. Only the first article of the content is used. getItemsForArticleSet records
 * that article in mSlideshowArticle and returns its image items. The initial adapter and each
 * refresh both go through that method, so a tapped position indexes the image list of the article
 * the adapter was last built from.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class GalleryGridFragment extends RefreshableSubcategoryBaseFragment<GridView> {
	private static final String TAG = GalleryGridFragment.class.getSimpleName();
	private Article mSlideshowArticle = null;
	private GalleryGridAdapter mAdapter = null;

	public static GalleryGridFragment newInstance(String catId, String subCatId) {
		final GalleryGridFragment f;
		f = new GalleryGridFragment();
		Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subCatId);
		f.setArguments(args);
		return f;
	}
	/**
	 * Side effect: replaces mSlideshowArticle; an empty article list sets it to null and yields an
	 * empty item list.
	 */
	private List<MediaItem> getItemsForArticleSet(List<Article> articles) {
		mSlideshowArticle = Iterables.getFirst(articles, null);
		return mSlideshowArticle == null ? ImmutableList.<MediaItem>of() : mSlideshowArticle.getMedia(MediaItem.MediaType.IMAGE);
	}

	@Override
	protected String getLoggingTag() {
		return TAG;
	}

	@Override
	public int getRefreshableViewLayoutId() {
		return R.layout.gallery_grid_layout;
	}

	@Override
	public void setupRefreshableView(AbsListView view) {
		Subcategory subcategory = getSubcategory();
		if (subcategory == null) {
			// With no subcategory yet the grid starts empty until updateRefreshableData supplies
			// articles.
			mAdapter = new GalleryGridAdapter(ImmutableList.<MediaItem>of());
		} else {
			VersionedSubcategoryContent content = getCurrentContent();
			mAdapter = new GalleryGridAdapter(getItemsForArticleSet(content.getArticles()));
		}
		view.setAdapter(mAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Subcategory subcategory = getSubcategory();
				// The position is handed on as the index into the slideshow article's image media.
				Optional<Intent> i = ArticleIntentFactory.getInteractionIntent(
								parent.getContext(),
								subcategory.getParent(),
								subcategory,
								mSlideshowArticle,
								MediaItem.MediaType.IMAGE,
								position
				);
				if (i.isPresent()) {
					startActivity(i.get());
				}
			}
		});
	}

	@Override
	public void updateRefreshableData(List<Article> data) {
		// The swap must come before the notification, because notifyDataSetChanged makes the grid
		// read the adapter's list again.
		mAdapter.swapItems(getItemsForArticleSet(data));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected Subcategory.SubcategoryType getSubcatType() {
		// Fixed type carried in this fragment's visibility events.
		return Subcategory.SubcategoryType.SLIDESHOW;
	}
}
