package com.obdaro.android.mln.bus.content;

import android.util.Log;

import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategories;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class provides a simple {@link ContentBusWatcher.ContentBusWatcherDelegate} implementation
 * that tracks a single category and subcategory and notifies a delegate of changes.
 * 
 */
public class NotifyingContentContainer implements
		ContentBusWatcher.ContentBusWatcherDelegate {

	/**
	 * A simple interface used as a content delegator.
	 * 
	 */
	public static interface ContentDelegate {

		void onNavigationPresent();

		void onNavigationNoLongerValid();

		void onSubcategoryContentUpdateStart();

		void onSubcategoryContentUpdated();

		void onSubcategoryContentUnchanged();

		void onSubcategoryContentUpdateFailed();

		void onSubcategoryContentUpdateFinish();

	}

	private static final String TAG = NotifyingContentContainer.class
			.getSimpleName();

	private final String mCatId;
	/**
	 * Held weakly so this container does not keep the delegate alive. Once it is collected,
	 * navigation and content events are dropped without notice.
	 */
	private final WeakReference<ContentDelegate> wDelegate;
	private final String mSubcatId;
	private Category mCategory;
	private Subcategory mSubcategory;
	/**
	 * Starts as EMPTY_CONTENT so hasSubcategoryContent and the checksum comparison have a value
	 * before the first content update.
	 */
	private VersionedSubcategoryContent mContent = VersionedSubcategoryContent.EMPTY_CONTENT;

	/**
	 * Constructs and returns a new instance
	 * 
	 * @param categoryId
	 *            the category id to track
	 * @param subcategoryId
	 *            the subcategory id to track
	 * @param delegate
	 *            the delegate to notify of events
	 */
	public NotifyingContentContainer(String categoryId, String subcategoryId,
			ContentDelegate delegate) {
		super();
		this.mCatId = Preconditions.checkNotNull(categoryId);
		this.mSubcatId = Preconditions.checkNotNull(subcategoryId);
		this.wDelegate = new WeakReference<ContentDelegate>(
				Preconditions.checkNotNull(delegate));
	}

	/**
	 * @return the mCategory
	 */
	public Category getCategory() {
		return mCategory;
	}

	public String getCategoryId() {
		return mCatId;
	}

	/**
	 * @return the mSubcategory
	 */
	public Subcategory getSubcategory() {
		return mSubcategory;
	}

	public String getSubcategoryId() {
		return mSubcatId;
	}

	/**
	 * @return the mContent
	 */
	public VersionedSubcategoryContent getContent() {
		return mContent;
	}

	@Override
	public void processNavigationUpdateEvent(NavigationUpdateEvent evt) {

		// The constructor rejects null ids but not empty ones, so an empty id passes construction
		// and fails here with IllegalStateException on the first navigation event.
		Preconditions.checkState(!Strings.isNullOrEmpty(this.mCatId),
				"Had null or empty category id");

		Preconditions.checkState(!Strings.isNullOrEmpty(this.mSubcatId),
				"Had null or empty subcategory id");

		List<Category> categories = evt.getCategories();
		final ContentDelegate delegator = this.wDelegate.get();

		// Navigation is resolved only once. After the location is set, later navigation updates
		// are ignored, so a category that disappears afterwards never triggers
		// onNavigationNoLongerValid. An empty category list returns without telling the delegate
		// anything.
		if (delegator == null || categories.isEmpty() || isNavigationalLocationSet()) {
			Log.d(TAG,
					"Ignoring navigation update: isEmpty:"
							+ categories.isEmpty());
			return;
		}
		Category category = null;
		Subcategory subcategory = null;

		Optional<Category> optCat = Iterables.tryFind(categories,
				Categories.getIdPredicate(this.mCatId));

		if (optCat.isPresent()) {

			category = optCat.get();
			final Optional<Subcategory> optSubcat = Iterables.tryFind(category
					.getSubcategories(), Subcategories
					.getIdPredicate(this.mSubcatId));

			if (optSubcat.isPresent()) {
				subcategory = optSubcat.get();
			}

		}
		// A missing category and a missing subcategory are reported the same way. The location
		// stays unset, so a later navigation update can still resolve it.
		if (category == null || subcategory == null) {
			delegator.onNavigationNoLongerValid();
		} else {
			this.setInternalNavigationalLocation(category, subcategory);
			delegator.onNavigationPresent();
		}
	}

	private void setInternalNavigationalLocation(Category category,
			Subcategory subcategory) {

		this.mCategory = Preconditions.checkNotNull(category);
		this.mSubcategory = Preconditions.checkNotNull(subcategory);
		Log.d(TAG, "Setting navigation location cat:" + category + " subcat:"
				+ subcategory);
	}

	public boolean isNavigationalLocationSet() {
		return this.mCategory != null && this.mSubcategory != null;
	}

	public boolean hasSubcategoryContent() {
		return !this.mContent.isEmpty();
	}

	/**
	 * For its own subcategory, this implementation first confirms that the
	 * navigation state has been received previous to the call by using
	 * {@link #isNavigationalLocationSet()}.
	 * 
	 * <p>
	 * After confirmation it calls
	 * {@link #processSubcategoryUpdate(ContentDelegate, Subcategory, VersionedSubcategoryContent)}
	 * forwarding the result obtained from the {@link SubcategoryUpdateEvent}
	 * </p>
	 */
	@Override
	public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent evt) {

		final Subcategory target = evt.getTarget();

		final ContentDelegate delegate = this.wDelegate.get();

		// Only the subcategory id is compared, not the category. Events for other subcategories
		// are ignored, and a null target throws here.
		if (delegate == null || !Objects.equal(target.getId(), this.mSubcatId)) {
			return;
		}

		// Throws IllegalStateException if this subcategory's content arrives before navigation
		// has resolved. Navigation events must be delivered first.
		Preconditions.checkState(isNavigationalLocationSet(),
				"Received subcategory content event before navigation set");

		// Start and Finish always bracket exactly one of Failed, Updated or Unchanged.
		delegate.onSubcategoryContentUpdateStart();

		if (evt.hadError()) {
			delegate.onSubcategoryContentUpdateFailed();
		} else {
			processSubcategoryUpdate(delegate, target, evt.getContent());
		}

		delegate.onSubcategoryContentUpdateFinish();

	}

	/**
	 * Returns without processing.
	 * 
	 * @see com.obdaro.android.mln.bus.content.ContentBusWatcher.ContentBusWatcherDelegate#processSubcategoryVisibleEvent(com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent)
	 */
	@Override
	public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
		/* NOOP */
	}

	/**
	 * Replaces the stored content only when the checksum differs.
	 */
	private final void processSubcategoryUpdate(ContentDelegate delegate,
			Subcategory subcategory, VersionedSubcategoryContent newContent) {

		// Null-safe comparison. Equal checksums, including two null ones, count as unchanged and
		// keep the existing content instance.
		if (Objects
				.equal(newContent.getChecksum(), mContent.getChecksum())) {
			delegate.onSubcategoryContentUnchanged();
		} else {
			this.mContent = newContent;
			delegate.onSubcategoryContentUpdated();
		}

	}



}
