/*
 * Adapts a list of articles to MultiGalleryTileView cells laid out two per row. getView reuses a
 * recycled tile when it can. It re-binds the tile only when the parent has a width and the tile
 * holds a different article id, so a tile already showing its article is left alone. swapArticles
 * replaces the immutable copy of the list, and callers notify the grid afterwards.
 */
package com.obdaro.android.mln.categoryviewer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.android.mln.images.ImageTileView;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultiGalleryGridAdapter extends BaseAdapter {
	private static final String TAG = MultiGalleryGridAdapter.class.getSimpleName();
	private List<Article> mArticles = null;
	public MultiGalleryGridAdapter(List<Article> items) {
		mArticles = ImmutableList.copyOf(items);
	}
	@Override
	public int getCount() {
		return mArticles.size();
	}

	@Override
	public Article getItem(int position) {
		return mArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MultiGalleryTileView galleryTile;
		if (convertView != null && convertView instanceof MultiGalleryTileView) {
			galleryTile = (MultiGalleryTileView)convertView;
		} else {
			galleryTile = new MultiGalleryTileView(parent.getContext());
		}
		final int parentWidth = parent.getWidth();
		final Article article = mArticles.get(position);
		// A zero width means the parent is not laid out yet, so binding waits for a later call.
		// Each tile gets half the width, e.g. 1080 px gives 540 px, and ImageTileView supplies the
		// height for that width.
		if (parentWidth > 0 && galleryTile.getArticleId() != article.getId()) {
			Log.d(TAG, "getView: " + position + " cvNull:"+(convertView == null) +" loading tile");
			int viewWidth = Math.round(parentWidth / 2.0f);
			int viewHeight = ImageTileView.getApproxHeight(viewWidth);
			galleryTile.setRequestableSize(viewWidth, viewHeight);
			galleryTile.setArticle(article);
		}
		return galleryTile;
	}

	@Override
	public boolean isEmpty() {
		return mArticles.isEmpty();
	}

	public void swapArticles(List<Article> articles) {
		mArticles = ImmutableList.copyOf(articles);
	}
}
