/*
 * Pages platform fragments for a pager, keeping live fragments and the saved states of removed
 * ones in two maps keyed by getItemId. instantiateItem and destroyItem queue adds and removes on
 * one FragmentTransaction that the first of them opens, and finishUpdate commits it. mItemIds is
 * refreshed in init and notifyDataSetChanged and decides which saved states survive a data change.
 * saveState writes both maps into one Bundle and restoreState rebuilds them from it.
 * setPrimaryItem tracks the single page whose menu and user-visible hint are on.
 */
package com.obdaro.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pager adapter for platform fragments that keeps only the fragments near the current page and
 * saves the state of the others. Fragments and saved states are kept by item id rather than by
 * position, so items may change places between data changes and still get their own state back.
 * Subclasses call {@link #init()} at the end of their constructors.
 */
public abstract class ReorderableFragmentStatePagerAdapter extends PagerAdapter {
    /**
     * Bundle keys: one array of ids, then one entry per saved state and one per added fragment,
     * each named by its prefix plus the id, e.g. "s42" and "f42" for item 42.
     */
    private static final String KEY_STATE_IDS = "states";
    private static final String KEY_STATE_PREFIX = "s";
    private static final String KEY_FRAGMENT_PREFIX = "f";

    private final FragmentManager mFragmentManager;
    /**
     * Opened by the first add or remove of an update and cleared by finishUpdate, so all changes
     * of one pass are committed together.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Holds states of fragments that were destroyed while added, until their id leaves mItemIds or
     * restoreState clears the map.
     */
    private final Map<Long, Fragment.SavedState> mSavedState = new HashMap<Long, Fragment.SavedState>();
    /**
     * Holds live fragments by item id; instantiateItem reuses an entry instead of creating a
     * second fragment for the same id.
     */
    private final Map<Long, Fragment> mFragments = new HashMap<Long, Fragment>();
    /**
     * Used only to prune mSavedState; it stays empty until init runs.
     */
    private List<Long> mItemIds = new ArrayList<Long>();
    private Fragment mCurrentPrimaryItem = null;

    public ReorderableFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Reads the current item ids; it needs getCount and getItemId to work.
     */
    protected void init() {
        mItemIds = readItemIds();
    }

    /**
     * A new fragment for the item at the position.
     */
    public abstract Fragment getItem(int position);

    /**
     * A stable id for the item at the position; by default the position itself.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Calls getCount and getItemId, so it cannot run before the subclass has its data, which is
     * why the constructor leaves the list empty.
     */
    private List<Long> readItemIds() {
        final int count = getCount();
        final List<Long> ids = new ArrayList<Long>(count);
        for (int i = 0; i < count; i++) {
            ids.add(getItemId(i));
        }
        return ids;
    }

    /**
     * Searches by identity and returns null for a fragment the adapter no longer holds.
     */
    private Long getIdOf(Object fragment) {
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Saved states of items that are gone are dropped.
        mItemIds = readItemIds();
        // retainAll on the key set removes map entries: with ids [7, 9] and states for 5 and 9,
        // the state of 5 is dropped.
        mSavedState.keySet().retainAll(mItemIds);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final long id = getItemId(position);
        final Fragment existing = mFragments.get(id);
        // A fragment already held for this id is returned as is, even if its position moved.
        if (existing != null) {
            return existing;
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        final Fragment fragment = getItem(position);
        final Fragment.SavedState state = mSavedState.get(id);
        // A fresh fragment gets the state saved when its id was last destroyed, so it comes back
        // as it was.
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        // New pages start hidden; setPrimaryItem turns these on for the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final Long id = getIdOf(fragment);
        if (id != null) {
            mFragments.remove(id);
            // The state is saved only for a fragment still added; a fragment not found in
            // mFragments is removed without saving.
            if (fragment.isAdded()) {
                mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        // Clearing this keeps setPrimaryItem from touching a removed fragment.
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
        mCurTransaction.remove(fragment);
    }

    /**
     * Only the primary page shows its menu and is told it is visible to the user.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets an update after the activity saved its state go through
            // instead of throwing; executePendingTransactions then runs the adds and removes at
            // once.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Items are the fragments themselves, so a view matches the fragment whose root view it
        // is.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        final Bundle state = new Bundle();
        // The id array and the state entries are filled in the same pass, so each listed id has an
        // entry.
        final long[] ids = new long[mSavedState.size()];
        int i = 0;
        for (Map.Entry<Long, Fragment.SavedState> entry : mSavedState.entrySet()) {
            ids[i++] = entry.getKey();
            state.putParcelable(KEY_STATE_PREFIX + entry.getKey(), entry.getValue());
        }
        state.putLongArray(KEY_STATE_IDS, ids);
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            final Fragment fragment = entry.getValue();
            // putFragment stores a reference that getFragment resolves on restore, which needs an
            // added fragment.
            if (fragment.isAdded()) {
                mFragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + entry.getKey(), fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        final Bundle bundle = (Bundle) state;
        // The class loader is set before any parcelable is read so the SavedState objects can be
        // unparceled.
        bundle.setClassLoader(loader);
        // Both maps are replaced, not merged.
        mSavedState.clear();
        mFragments.clear();
        final long[] ids = bundle.getLongArray(KEY_STATE_IDS);
        if (ids != null) {
            for (long id : ids) {
                final Fragment.SavedState saved = bundle.getParcelable(KEY_STATE_PREFIX + id);
                if (saved != null) {
                    mSavedState.put(id, saved);
                }
            }
        }
        for (String key : bundle.keySet()) {
            // The state id array and state keys do not start with "f", so only fragment keys
            // match; "f42" gives id 42.
            if (key.startsWith(KEY_FRAGMENT_PREFIX)) {
                final long id = Long.parseLong(key.substring(KEY_FRAGMENT_PREFIX.length()));
                final Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    // Restored fragments start with their menu hidden until setPrimaryItem picks
                    // one.
                    fragment.setMenuVisibility(false);
                    mFragments.put(id, fragment);
                }
            }
        }
    }
}
