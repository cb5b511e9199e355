/*
 * Runs the front-page screen. Unless the session is expiring, onCreate sets the layout, builds an
 * AlertController, configures the action bar and installs a CategorySelectorFragment. Once
 * navigation data is available, it checks whether any current category has the push type, shows at
 * most one popup, refreshes the fragment and prepares ads. The alert controller is registered on
 * the content bus in onResume and unregistered in onPause. It also gets first chance at menu
 * selections, ahead of the settings item. Each non-expiring resume stops the shared loading
 * stopwatch and records a screen change plus a front-page category event.
 */
package com.obdaro.android.mln.frontpage;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.FrontPageCategory;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.SettingsFragment;
import com.google.common.collect.Iterables;
import com.squareup.otto.Bus;

public class FrontPageActivity
        extends NavigationDependentActivity {
    private static final String TAG = FrontPageActivity.class.getSimpleName();
    /**
     * Created in onCreate and told to refresh its content in onNavigationAvailable.
     */
    private CategorySelectorFragment mFragment;
    private ActionBar mActionbar = null;
    /**
     * Stays null when onCreate returns early for an expiring session, which is why
     * onCreateOptionsMenu checks it.
     */
    private AlertController mAlertController = null;
    /**
     * Set in onNavigationAvailable from the current categories.
     */
    private boolean mHasPushCat = false;

    /**
     * These four overrides report fixed front-page identifiers and names instead of values taken
     * from a selected category.
     */
    @Override
    public String getCategoryId() {
        return FrontPageCategory.FRONTPAGE_CAT_ID;
    }

    @Override
    public String getCategoryName() {
        return FrontPageCategory.FRONTPAGE_CAT_NAME;
    }

    @Override
    public String getSubcategoryId() {
        return FrontPageCategory.FRONTPAGE_SUBCAT_ID;
    }

    @Override
    public String getSubcategoryName() {
        return FrontPageCategory.FRONTPAGE_SUBCAT_NAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves the layout unset and the controller and fragment fields null.
        if (isExpiring()) {
            Log.d(TAG, "onCreate: Expiring session so skipping front page creation");
            return;
        }

        setContentView(R.layout.frontpage_layout);

        // Receives the saved bundle; onSaveInstanceState passes the outgoing bundle to the same
        // controller.
        mAlertController = new AlertController(this, getContentWarden(), savedInstanceState);

        mActionbar = getActionBar();
        mActionbar.setDisplayShowHomeEnabled(true);
        final String appName = MobileLocalNews.getAppName();
        // A title of up to 12 characters is shown, while a 15-character name hides the title,
        // leaving the logo enabled below.
        if(appName.length() <= 12) {
            mActionbar.setTitle(appName);
        } else {
            mActionbar.setDisplayShowTitleEnabled(false);
        }
        mActionbar.setDisplayUseLogoEnabled(true);
        mFragment = CategorySelectorFragment.create(getAdNetworkFillOption());

        final FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.content, mFragment);
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        tx.commit();
    }

    /**
     * Shows at most one dialog per call. When push is available and the opt-in status is 3, the
     * opt-in dialog appears only if the Play services check passes; in that branch the review
     * prompt is never considered. Otherwise the review prompt follows the count rule below.
     */
    private void launchUserPopups(final boolean appHasPush) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(FrontPageActivity.this);
        final int optInStatus = PushUtils.getOptInStatus(prefs);

        if (appHasPush && optInStatus == 3) {
            if (PushUtils.checkPlayServices(this)) {
                final FragmentManager fragmentManager = getFragmentManager();
                final PushNotificationOptInFragment dialog = PushNotificationOptInFragment.newInstance();
                dialog.show(fragmentManager, "dialog");
            }
        } else {
            final int useCount = prefs.getInt(MobileLocalNews.APP_OPEN_COUNT, 0);
            final boolean alreadyRequested = prefs.getBoolean(AppSettings.REQUESTED_APP_REVIEW, false);
            // With an open count of 10 and no earlier request the prompt is shown; with a count of
            // 9, or once the flag is set, nothing happens.
            if (useCount >= 10 && !alreadyRequested) {
                // The flag is committed before the dialog is shown, so later calls skip the prompt
                // however the dialog is closed.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppSettings.REQUESTED_APP_REVIEW, true);
                editor.commit();

                final FragmentManager fragmentManager = getFragmentManager();

                final MarketReviewFragment dialog = new MarketReviewFragment();
                dialog.show(fragmentManager, "dialog");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The controller adds its items first, and only when onCreate got far enough to create it.
        if (mAlertController != null) {
            mAlertController.onCreateOptionsMenu(this, menu);
        }

        final MenuItem settings = menu.add("Settings");
        settings.setTitle(getResources().getString(R.string.settings_menu));
        settings.setIcon(R.drawable.menu_gear);
        // Never shown as an action, so settings always sits in the overflow menu.
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // true: the window shows the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The settings item was added without an id, so it is recognised by its title text, only
        // after the controller declines the item.
        boolean result = mAlertController.onOptionsItemSelected(item);
        if (!result && getResources().getString(R.string.settings_menu).equals(item.getTitle())) {
            FragmentTransaction tx = getFragmentManager().beginTransaction();
            // Replaces the whole activity content rather than R.id.content, and the back-stack
            // entry lets Back return to the front page.
            tx.replace(android.R.id.content, new SettingsFragment());
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tx.addToBackStack("settings");
            tx.commit();
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        final Bus contentBus = getContentBus();
        // Mirrors the register call in onResume so the controller receives bus events only while
        // resumed.
        mAlertController.unregister(contentBus);
    }

    @Override
    protected void onNavigationAvailable() {
        // True when at least one current category matches the push type predicate.
        mHasPushCat = Iterables.any(getCurrentCategories(), Categories.getTypePredicate(Category.TYPE_PUSH));
        launchUserPopups(mHasPushCat);

        // instanceof is also false for null, so this skips the refresh when onCreate returned
        // before creating the fragment.
        if (mFragment instanceof CategorySelectorFragment) {
            mFragment.contentUpdated();
        }
        preparedForAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Bus contentBus = getContentBus();
        // Registration happens before the expiring check, so it pairs with the unconditional
        // unregister in onPause.
        mAlertController.register(contentBus);
        if (!isExpiring()) {
            // The stopwatch is a shared static, so only the first resume while it runs logs the
            // elapsed load time; later resumes find it stopped.
            if (MobileLocalNews.STOPWATCH != null && MobileLocalNews.STOPWATCH.isRunning()) {
                MobileLocalNews.STOPWATCH.stop();
                Log.d("LoadingTimer", "FrontPage visible: " + MobileLocalNews.STOPWATCH.elapsedMillis());
            }

            final MLNSession session = getSession();
            final Category fpCat = FrontPageCategory.getInstance();
            // The event is built from the front-page singleton category, not from a user
            // selection.
            final MLNEvent event = session.getEventFactory().createCategoryEvent(fpCat);

            session.recordScreenChange("Front Page Screen");
            session.recordEvent(event);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mAlertController.onSaveInstanceState(outState);
    }

    /**
     * The front page takes no action on subcategory visibility events.
     */
    @Override
    public void processSubcategoryVisibleEvent(final SubcategoryVisibleEvent event) {
    }
}
