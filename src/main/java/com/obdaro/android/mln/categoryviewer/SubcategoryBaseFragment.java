/*
 * Base for fragments that each show one subcategory of a category inside ViewCategoryActivity. It
 * takes the subcategory bus from that activity in onAttach and reads the category and subcategory
 * ids in onCreate, from saved state or from the creation arguments. It stays registered on the bus
 * only between onResume and onPause. When it becomes visible with both ids known, it posts a
 * SubcategoryVisibleEvent carrying the ids and the subclass's subcategory type to both the
 * subcategory bus and the activity's content bus.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.squareup.otto.Bus;

public abstract class SubcategoryBaseFragment extends Fragment {
    public static final String TAG = SubcategoryBaseFragment.class.getSimpleName();
    /**
     * The keys carry the canonical class name as a prefix, so they don't clash with other entries
     * in the same Bundle.
     */
    public static final String CAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".CAT_ID";
    public static final String SUBCAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".SUBCAT_ID";
    private String mCategoryId;
    private String mSubcategoryId;
    protected Bus mSubcategoryBus;
    private boolean mIsConfigured = false;
    private boolean mIsVisible = false;

    /**
     * Either id may be null; the fragment then counts as unconfigured and setUserVisibleHint posts
     * no visibility events.
     */
    public static Bundle createArguments(String categoryId, String subcategoryId) {
        final Bundle args = new Bundle();
        args.putString(CAT_ID_KEY, categoryId);
        args.putString(SUBCAT_ID_KEY, subcategoryId);
        return args;
    }

    protected Bus getSubcategoryBus() {
        return mSubcategoryBus;
    }

    protected String getCategoryId() { return mCategoryId; }

    protected String getSubcategoryId() { return mSubcategoryId; }

    protected boolean isVisibleToUser() { return mIsVisible; }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not a ViewCategoryActivity; the bus has to be
        // set here because onResume and onPause use it.
        mSubcategoryBus = ((ViewCategoryActivity)activity).getSubcategoryBus();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, and an empty saved Bundle is treated
        // like none.
        if(savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mCategoryId = savedInstanceState.getString(CAT_ID_KEY);
            mSubcategoryId = savedInstanceState.getString(SUBCAT_ID_KEY);
        } else {
            Bundle args = getArguments();
            // Missing arguments throw NullPointerException with this message.
            Preconditions.checkNotNull(args, "You must create this fragment with arguments");
            mCategoryId = args.getString(CAT_ID_KEY);
            mSubcategoryId = args.getString(SUBCAT_ID_KEY);
        }
        // Configured only when both ids are present.
        if (mCategoryId != null && mSubcategoryId != null) {
            mIsConfigured = true;
        } else {
            mIsConfigured = false;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Bus subcategoryBus = getSubcategoryBus();
        subcategoryBus.unregister(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        Bus subcategoryBus = getSubcategoryBus();
        subcategoryBus.register(this);
        // Read again here because the hint may have changed while the fragment was paused.
        mIsVisible = getUserVisibleHint();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(CAT_ID_KEY,mCategoryId);
        outState.putString(SUBCAT_ID_KEY,mSubcategoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
        // The hint can arrive before onCreate has read the ids; mIsConfigured is still false then,
        // so no event is posted.
        if (mIsConfigured && mIsVisible ) {
            contentBecomesVisible();
        }
    }

    protected void contentBecomesVisible() {
        Log.d(TAG, "becomeVisiable " +  mCategoryId + " : " + mSubcategoryId + " -> " + mIsVisible);
        Bus subcategoryBus = getSubcategoryBus();
        Bus contentBus = ((ViewCategoryActivity)getActivity()).getContentBus();

        // The same event instance is posted to both buses, the subcategory bus first.
        SubcategoryVisibleEvent event = SubcategoryVisibleEvent.builder().categoryId(getCategoryId()).subcatId(getSubcategoryId()).subcatType(getSubcatType()).build();
        subcategoryBus.post(event);
        contentBus.post(event);
    }

    protected abstract Subcategory.SubcategoryType getSubcatType();

    protected ListeningExecutorService getApplicationExecutor() {
        Activity activity = getActivity();
        if (activity == null) {
            // Valid only while attached; the cast assumes the application object is
            // MobileLocalNews.
            throw new RuntimeException("Cannot access activity because we are not attached");
        }
        MobileLocalNews mobileLocalNews = (MobileLocalNews) activity.getApplicationContext();
        return mobileLocalNews.getSharedExecutor();
    }
}
