/*
 * Bridges an Otto bus to a weakly held delegate for two event types, subcategory visibility and
 * article style changes, passing each event through unchanged. Each handler reads the weak
 * reference afresh, so events arriving after the delegate is collected are ignored rather than
 * failing.
 */
package com.obdaro.android.mln.bus.subcategory;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class SubcategoryBusWatcher {

    public SubcategoryBusWatcher(SubcategoryBusWatcherDelegate delegate) {
        super();

        this.wDelegate = new WeakReference<>(delegate);
    }

    private WeakReference<SubcategoryBusWatcherDelegate> wDelegate;

    @Subscribe
    public void onSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {

        SubcategoryBusWatcherDelegate delegate = this.wDelegate.get();

        if (delegate != null) {
            delegate.onSubcategoryVisibleEvent(event);
        }
    }

    @Subscribe
    public void onArticleStyleChangedEvent(ArticleStyleChangedEvent event){
        // Checked again here because the delegate can be collected between two events.
        SubcategoryBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.onArticleStyleChangedEvent(event);
        }
    }

    public static interface SubcategoryBusWatcherDelegate {
        public void onSubcategoryVisibleEvent(SubcategoryVisibleEvent event);
        public void onArticleStyleChangedEvent(ArticleStyleChangedEvent event);
    }
}
