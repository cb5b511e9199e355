/*
 * Receives three kinds of content-bus events through Otto @Subscribe methods and hands each to the
 * matching method of one delegate, so the delegate needs no bus annotations of its own. Each
 * handler reads the delegate once and does nothing when it is gone.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * Otto subscriber for the content bus that forwards navigation, subcategory content and visibility
 * events to one weakly held delegate. Events are dropped once the delegate is collected.
 */
public class ContentBusWatcher {

    public ContentBusWatcher(ContentBusWatcherDelegate delegate) {
        super();

        // The weak reference never keeps the delegate from being collected.
        this.wDelegate = new WeakReference<>(delegate);
    }

    private WeakReference<ContentBusWatcherDelegate> wDelegate;

    @Subscribe
    public void onNavigationUpdateEvent(NavigationUpdateEvent event) {
        // get() is read once into a local, so the null check and the call use the same object; a
        // second get() could return null after collection.
        ContentBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processNavigationUpdateEvent(event);
        }
    }

    @Subscribe
    public void onSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
        ContentBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processSubcategoryUpdateEvent(event);
        }
    }

    @Subscribe
    public void onSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
        ContentBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processSubcategoryVisibleEvent(event);
        }
    }

    /**
     * Has one method per subscribed event type, each given the posted event unchanged.
     */
    public static interface ContentBusWatcherDelegate {
        public void processNavigationUpdateEvent(NavigationUpdateEvent event);
        public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event);
        public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event);
    }
}
