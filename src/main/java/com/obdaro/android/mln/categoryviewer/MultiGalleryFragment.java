/*
 * Shows one tile per article of a subcategory in a grid and, on a tap, opens the first interaction
 * screen that the article offers. The adapter is created once in setupRefreshableView, and it is
 * empty if the subcategory is not known yet. updateRefreshableData then swaps in each new article
 * list and notifies the grid. The reported subcategory type follows whatever the loaded
 * subcategory says.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultiGalleryFragment extends RefreshableSubcategoryBaseFragment<GridView> {
	private static final String TAG = MultiGalleryFragment.class.getSimpleName();
	private MultiGalleryGridAdapter mAdapter = null;

	public static MultiGalleryFragment newInstance(String catId, String subCatId) {
		final MultiGalleryFragment f;
		f = new MultiGalleryFragment();
		Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subCatId);
		f.setArguments(args);
		return f;
	}

	@Override
	protected String getLoggingTag() {
		return TAG;
	}

	@Override
	public int getRefreshableViewLayoutId() {
		return R.layout.multi_gallery_grid_layout;
	}

	@Override
	public void setupRefreshableView(AbsListView view) {
		Subcategory subcategory = getSubcategory();
		if (subcategory == null) {
			// Empty until content arrives through updateRefreshableData.
			mAdapter = new MultiGalleryGridAdapter(ImmutableList.<Article>of());
		} else {
			VersionedSubcategoryContent content = getCurrentContent();
			mAdapter = new MultiGalleryGridAdapter(content.getArticles());
		}
		view.setAdapter(mAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions map directly to article indices in the adapter's current list.
				Article article = mAdapter.getItem(position);
					Context context = getActivity();
					Subcategory subcategory = getSubcategory();
					Optional<Intent> optIntent = ArticleIntentFactory.getFirstInteractionIntent(
									context,
									subcategory.getParent(),
									subcategory,
									article);
					if (optIntent.isPresent()) {
						context.startActivity(optIntent.get());
					} else {
						// An article without an interaction intent is only logged, so the tap has
						// no visible effect.
						Log.d(TAG, "No playable items on article");
					}
			}
		});
	}

	@Override
	public void updateRefreshableData(List<Article> data) {
		mAdapter.swapArticles(data);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected Subcategory.SubcategoryType getSubcatType() {
		Subcategory subcat = getSubcategory();
		// Until the subcategory is available, the type is reported as UNKNOWN.
		return subcat != null ? getSubcategory().getType() : Subcategory.SubcategoryType.UNKNOWN;
	}
}
