/*
 * Extends the subcategory base fragment with content tracking and ad targeting. onAttach picks up
 * the application's content bus and the ad fill setting. onCreate runs after the base has read the
 * ids and builds a NotifyingContentContainer for them, with this fragment as its delegate. It
 * wraps the container in a ContentBusWatcher, which is registered on the content bus only between
 * onResume and onPause. The container calls onNavigationPresent, which asks the ContentWarden for
 * an update, and onSubcategoryContentUpdateFinish, which reposts the visibility event while the
 * fragment is visible.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.squareup.otto.Bus;

import java.util.Map;

public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment implements AdAdvisor, NotifyingContentContainer.ContentDelegate {
    public static final String TAG = SubcategoryContentBaseFragment.class.getSimpleName();
    protected Bus mContentBus;
    private ContentBusWatcher mContentWatcher;
    private NotifyingContentContainer mContentContainer;
    private ContentWarden mWarden;
    private AdNetworkFillOption mAdOption;

    protected abstract String getLoggingTag();

    /**
     * Builds ad targeting from the container's ids and names; ImmutableMap.Builder throws on a
     * null value, so the category and subcategory must be loaded and named before ads are
     * requested.
     */
    @Override
    public final Map<String, String> getAdRequestParams() {
        ImmutableMap.Builder<String, String> advice = ImmutableMap.builder();

        advice.put("catId", mContentContainer.getCategoryId());
        advice.put("catName", mContentContainer.getCategory().getName());
        advice.put("feedId", mContentContainer.getSubcategoryId());
        advice.put("subcatName", mContentContainer.getSubcategory().getName());
        return advice.build();
    }

    protected Bus getContentBus() {
        return mContentBus;
    }

    @Override
    public final String getContentTag() {
        return "default";
    }

    @Override
    public final Location getLocation() {
        return MobileLocalNews.getDetectedLocation();
    }

    protected Category getCategory() {
        return mContentContainer.getCategory();
    }

    protected Subcategory getSubcategory() {
        return mContentContainer.getSubcategory();
    }

    protected VersionedSubcategoryContent getCurrentContent() {
        return mContentContainer.getContent();
    }

    protected AdNetworkFillOption getAdNetworkFillOption() {
        // Falls back to NONE when no setting has been read, as before onAttach.
        return Objects.firstNonNull(mAdOption, AdNetworkFillOption.NONE);
    }

    @Override
    public void onAttach(Activity activity) {
        // This bus comes from the application, whereas contentBecomesVisible in the base class
        // posts to the activity's content bus.
        mContentBus = ((MobileLocalNews) activity.getApplicationContext()).getContentBus();
        mAdOption = AppSettings.getAdOption(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first because it sets the ids that the container is built
        // from.
        super.onCreate(savedInstanceState);
        mContentContainer = new NotifyingContentContainer(getCategoryId(), getSubcategoryId(), this);
        mContentWatcher = new ContentBusWatcher(mContentContainer);
        final MobileLocalNews mln = (MobileLocalNews) getActivity().getApplicationContext();
        // The warden is fetched before the navigation check because onNavigationPresent uses it
        // straight away.
        mWarden = mln.getContentWarden();
        if (mContentContainer.isNavigationalLocationSet()) {
            onNavigationPresent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Bus contentBus = getContentBus();
        // Paired with the registration in onResume, so the watcher receives content events only
        // while the fragment is resumed.
        contentBus.unregister(mContentWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bus contentBus = getContentBus();
        contentBus.register(mContentWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void requestSubcategory() {
        // Hands the container's subcategory, as it stands at call time, to the shared warden.
        mWarden.requestSubcategory(mContentContainer.getSubcategory());
    }

    protected void requestSubcategoryUpdate() {
        mWarden.requestSubcategoryUpdate(mContentContainer.getSubcategory());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onNavigationPresent() {
        requestSubcategoryUpdate();
    }

    @Override
    public void onSubcategoryContentUpdateStart() {
    }

    @Override
    public void onSubcategoryContentUpdateFinish() {
        // Reposting the visibility event after an update lets listeners pick up the new content
        // for the subcategory on screen; a hidden fragment posts nothing.
        if (isVisibleToUser()) {
            contentBecomesVisible();
        }
    }
}
