/*
 * Builds the tile from the item_cell layout; updateViewForItem fills title and image from the
 * category and makes the item the view's click listener, so clicks only work on views that have
 * been updated. A click records a category event in the existing session, then starts the activity
 * with the category's MlnUri.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.images.FitWidthImageTileView;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;

/**
 * Front-page tile for one category; clicking it opens ViewCategoryActivity at that category.
 */
public class CategoryClickableItem extends FrontPageClickableItem {

	public static int TYPE_ID = 1;
	private Category mCategory = null;

	public CategoryClickableItem(final Category category) {
		// The category must not be null, since getId is called on it here.
		super(category.getId(), TYPE_ID);
		this.mCategory = category;
	}

	@Override
	public View createViewForItem(final Context context) {
		return new FitWidthImageTileView(context, R.layout.item_cell, R.id.itemTitle,
				R.id.itemImage);
	}

	@Override
	public void onClick(final View v) {
		final Context context = v.getContext();
		final MlnUri uri = MlnUri.create(mCategory.getId());
		final Intent i = new Intent(context, ViewCategoryActivity.class);
		i.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);

		final MLNSession session = MLNSession.getExistingInstance(context);
		final MLNEvent event = session.getEventFactory().createCategoryEvent(mCategory);
		session.recordEvent(event);
		context.startActivity(i);
	}

	@Override
	public void updateViewForItem(final View view) {
		// Only views from createViewForItem can be passed; any other view type throws
		// ClassCastException.
		final FitWidthImageTileView tv = (FitWidthImageTileView) view;
		tv.setTitle(mCategory.getName());
		tv.loadImageUrl(mCategory.getImageUrl());
		// A reused view's clicks go to the item that last updated it.
		tv.setOnClickListener(this);
	}

	public static CategoryClickableItem create(final Category category) {
		return new CategoryClickableItem(category);
	}
}
