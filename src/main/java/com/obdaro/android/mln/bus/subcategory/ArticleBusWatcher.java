/*
 * Forwards StyleChangedEvent posts from an Otto bus to a delegate held by weak reference, so the
 * watcher never keeps the delegate alive.
 */
package com.obdaro.android.mln.bus.subcategory;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class ArticleBusWatcher {

    public ArticleBusWatcher(ArticleBusWatcherDelegate delegate) {
        super();

        this.wDelegate = new WeakReference<>(delegate);
    }

    private WeakReference<ArticleBusWatcherDelegate> wDelegate;

    @Subscribe
    public void onStyleChanged(StyleChangedEvent event){
        // Once the delegate has been collected, get() returns null and the event is silently
        // dropped.
        ArticleBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processStyleChangedEvent(event);
        }
    }

    public static interface ArticleBusWatcherDelegate {
        public void processStyleChangedEvent(StyleChangedEvent evt);
    }
}
