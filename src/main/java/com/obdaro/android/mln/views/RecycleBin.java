package com.obdaro.android.mln.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * A pool of views for reuse. A registered view is free while it has no parent. Views are held
 * weakly, so the pool keeps no view, and no activity behind it, alive; and a view is only handed
 * out for the context it was built with, so no screen gets a view of another (maybe finished)
 * activity.
 */
public class RecycleBin<T extends View> {

    private static final String TAG = RecycleBin.class.getSimpleName();

    private final List<WeakReference<T>> mViews = Lists.newArrayList();

    /**
     * @return A free view built with this context, or null when there is none.
     */
    public synchronized T getRecycledView(Context context) {
        T result = null;
        Iterator<WeakReference<T>> iterator = mViews.iterator();
        while (result == null && iterator.hasNext()) {
            T view = iterator.next().get();
            if (view == null) {
                iterator.remove();
            } else if (view.getParent() == null && view.getContext() == context) {
                result = view;
            }
        }
        return result;
    }

    public synchronized void registerNewView(T view) {
        if (!contains(view)) {
            mViews.add(new WeakReference<T>(view));
        }
    }

    /**
     * Offers a view, already removed from its parent, for reuse. A null view is ignored.
     */
    public synchronized void recycleView(T view) {
        if (view != null) {
            registerNewView(view);
        }
    }

    public synchronized void dumpViewList() {
        for (WeakReference<T> reference : mViews) {
            T view = reference.get();
            if (view != null) {
                Log.d(TAG, view + (view.getParent() == null ? " free" : " in use"));
            }
        }
    }

    private boolean contains(T view) {
        for (WeakReference<T> reference : mViews) {
            if (reference.get() == view) {
                return true;
            }
        }
        return false;
    }
}
