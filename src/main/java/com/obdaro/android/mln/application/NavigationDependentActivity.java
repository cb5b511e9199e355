/*
 * Base for activities that need the navigation category list. A ContentBusWatcher is registered on
 * the content bus only while the activity is resumed. Each navigation update replaces the stored
 * categories with an immutable copy and calls onNavigationAvailable for the subclass. Until the
 * first update arrives, the list is empty.
 */
package com.obdaro.android.mln.application;

import android.os.Bundle;

import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.content.Category;
import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class NavigationDependentActivity extends AdExpirableActivity implements
		ContentBusWatcher.ContentBusWatcherDelegate {
	private ContentBusWatcher mWatcher;
	/**
	 * Starts as an empty list, so getCurrentCategories never returns null.
	 */
	private List<Category> mCategories = ImmutableList.of();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWatcher = new ContentBusWatcher(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The watcher is registered only between onResume and onPause, so updates posted while the
		// activity is paused are not delivered here.
		getContentBus().register(mWatcher);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentBus().unregister(mWatcher);
	}

	public final List<Category> getCurrentCategories() {
		return mCategories;
	}

	@Override
	public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
		// The copy keeps later changes to the event's list from reaching this activity.
		mCategories = ImmutableList.copyOf(event.getCategories());
		onNavigationAvailable();
	}

	@Override
	public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
		/*
		 * Not important here, but has to be implemented
		 */
	}

	protected abstract void onNavigationAvailable();

}
