/*
 * Shows one category as a set of swipeable subcategory pages, with a scrolling top selector when
 * there are several subcategories. onCreate reads the target category and subcategory ids from
 * saved state or intent extras and sets up the layout, but the category itself is resolved only
 * later, in onNavigationAvailable, which then builds the pager and top bar through
 * configureWithCategory. Page swipes and selector taps both go through setSelectedSubcategory,
 * which keeps the focused position, the focused subcategory, both widgets and the options menu in
 * step. The options menu toggles a condensed article style that is saved to shared preferences and
 * posted on a per-activity Otto bus. An interstitial ad may be shown on resume when returning from
 * an article opened with REQUEST_ARTICLE_VIEWED.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.interstitials.InterstitialGenerator;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.bus.subcategory.ArticleStyleChangedEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.ads.InterstitialAd;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.ThreadEnforcer;

import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The activity for displaying a category. The subcategories are shown as a
 * set of pages in a view pager that can move back and forth between them.
 */
public class ViewCategoryActivity extends NavigationDependentActivity
        implements
        AdapterView.OnItemSelectedListener,
        ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * onActivityResult compares against this request code to decide whether the next onResume may
     * show an interstitial.
     */
    public static final int REQUEST_ARTICLE_VIEWED = 1;

    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * Key for both the intent extra and the saved-state entry holding a serialized MlnUri; with
     * the simple class name as prefix it reads "ViewCategoryActivity.EXTRA_TARGET_URI".
     */
    public final static String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";

    /**
     * ReadyForAdsWatcher re-posts itself on this handler after a delay while the pager content is
     * not ready.
     */
    private static Handler mHandler = new Handler();
    
    // The category we're displaying
    private Category mCategory;
    // The currently focused subcategory
    private Subcategory mSubcategory;

    /**
     * Both ids come from the target URI and are kept so the category can be looked up once
     * navigation data arrives; mInitialSubcat is null when the URI names no subcategory.
     */
    private String mCategoryId;
    private String mInitialSubcat;

    private View mRootView = null;
    /**
     * True when the category has more than one subcategory; it decides between the scrolling
     * selector and the fixed single-subcategory header.
     */
    private boolean mMultiSubcatMode = true;
    /**
     * Set by onActivityResult, read by checkInterstitialTrigger and cleared at the end of
     * onResume, so it holds for a single resume only.
     */
    private boolean mWaitingResumeAfterArticleView = false;
    /**
     * Type of the focused subcategory; onCreateOptionsMenu reads it to decide whether to add the
     * layout toggle.
     */
    private Subcategory.SubcategoryType mCurrentSubcategoryType;

    /**
     * Created only when the ad fill option enables full-screen interstitials and stays null
     * otherwise, so every use checks for null.
     */
    private InterstitialGenerator mInterstitialGen = null;

    private SubcategoryListView mSubcatTopSelector = null;
    private View mSubcatTopSelectorSingleSubcat = null;
    private SubcategoryViewPager mContentViewPager = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;

    /**
     * Index of the focused subcategory in the category's list; setSelectedSubcategory ignores a
     * position equal to this one.
     */
    private int mExistingPosition = 0;
    /**
     * Boxed so that null means the preference has not been read yet; getIsCondensed fills it on
     * first use.
     */
    private Boolean isCondensed = null;
    /**
     * Set only when the keyboard listener itself hid the selector, so the selector is restored
     * only in that case.
     */
    private boolean mHidTopBar = false;
    private boolean mKeyboardShown = false;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * The future is created already completed, so reading it through Futures.getUnchecked never
     * waits.
     */
    private ListenableFuture<Bus> mSubcategoryBus;

    /**
     * Requires a bundle holding an MlnUri under EXTRA_TARGET_URI and fails fast with
     * NullPointerException otherwise; a URI without a category id makes Optional.get throw
     * IllegalStateException.
     */
    private void readConfiguration(Bundle configBundle)
    {
        Preconditions.checkNotNull(configBundle, "Cannot configure category viewer without extras");
        MlnUri targetUri = Preconditions.checkNotNull(
                (MlnUri) configBundle.getSerializable(EXTRA_TARGET_URI),
                "Cannot start CategoryViewer from Intent w/o EXTRA_TARGET_URI");
        mCategoryId = targetUri.getCategoryId().get();
        mInitialSubcat = targetUri.getSubcategoryId().orNull();
    }

    /**
     * The order matters: mSubcategory and mExistingPosition are set before sendOpenEvent reads the
     * subcategory and before the pager and selector use the position. Example: subcategories [A,
     * B, C] with initial id "B" give position 1, so both widgets open on B.
     */
    private void configureWithCategory(Category category,
                                       String initialSubcatId)
    {
        mCategory = Preconditions.checkNotNull(category);
        Preconditions.checkState(category.hasSubcategories(),
                "Cannot start category viewer on category with no subcategories");

        List<Subcategory> subcategories = mCategory.getSubcategories();
        mMultiSubcatMode = willDisplayMultipleSubcategories(subcategories);

        mSubcategory = getInitialSubcategory(initialSubcatId, subcategories);
        mCurrentSubcategoryType = mSubcategory.getType();
        // indexOf finds the subcategory by equals in the same list the pager and selector are
        // built from, so the index is valid for both.
        mExistingPosition = subcategories.indexOf(mSubcategory);
        sendOpenEvent();
        setTitle(getCategoryTitle(mCategory));

        setupMainPanePager(subcategories);

        if (mMultiSubcatMode)
        {
            setupTopBar(subcategories);
        } else
        {
            // With a single subcategory the selector is hidden and the fixed header is shown in
            // its place.
            hideTopBar();
        }

        doneLoadingPager();

        // Clear any lingering notifications when showing the push subcategory.
        if (mCurrentSubcategoryType == Subcategory.SubcategoryType.PUSH)
        {
            // NotificationManager.cancelAll removes every notification this app has posted, not
            // only those for this category.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * Records an open subcategory event.
     */
    private void sendOpenEvent()
    {
        final MLNSession session = getSession();
        final MLNEvent event = session.getEventFactory().createSubcategoryEvent(mSubcategory);
        session.recordEvent(event);
    }

    /**
     * A null or empty id picks the first subcategory; a non-empty id with no matching child throws
     * IllegalArgumentException instead of falling back.
     */
    private Subcategory getInitialSubcategory(String initialSubcatId, List<Subcategory> subcategories)
    {
        Subcategory result;
        if (Strings.isNullOrEmpty(initialSubcatId))
        {
            result = Iterables.getFirst(subcategories, null);
        } else
        {
            Optional<Subcategory> subcatOpt = mCategory.getChildById(initialSubcatId);
            if (subcatOpt.isPresent() == false)
            {
                throw new IllegalArgumentException("Intent specified subcategory id did not have a matching db entry");
            }
            result = subcatOpt.get();
        }
        return result;
    }

    /**
     * Example: one subcategory gives false, so configureWithCategory hides the top bar.
     */
    private boolean willDisplayMultipleSubcategories(List<Subcategory> subcategories)
    {
        return subcategories.size() > 1;
    }

    /**
     * The selector lives in a ViewStub, so it is looked up by id first and the stub is inflated
     * only when no view with that id is found.
     */
    private void setupTopBar(List<Subcategory> subcategories)
    {
        mSubcatTopSelectorSingleSubcat =
                findViewById(R.id.singleSubcatHeader);
        mSubcatTopSelectorSingleSubcat.setVisibility(View.GONE);

        mSubcatTopSelector = (SubcategoryListView) findViewById(R.id.header);
        if (mSubcatTopSelector == null)
        {
            ViewStub stub = (ViewStub) findViewById(R.id.headerStub);
            mSubcatTopSelector = (SubcategoryListView) stub.inflate();
        }
        mSubcatTopSelector.setVisibility(View.VISIBLE);
        mSubcatTopSelector.setScrollToSelection(true);
        // Taps in the selector reach onItemSelected and then setSelectedSubcategory.
        mSubcatTopSelector.setOnItemSelectedListener(this);
        SubcategoryAdapter selectorAdapter =
                new SubcategoryAdapter(subcategories);
        mSubcatTopSelector.setAdapter(selectorAdapter);
        // If this selection reports back through onItemSelected, the position equals
        // mExistingPosition and setSelectedSubcategory does nothing.
        mSubcatTopSelector.setSelection(mExistingPosition);
    }

    /**
     * The selector may never have been inflated from its stub, hence the null check before hiding
     * it.
     */
    private void hideTopBar()
    {
        mSubcatTopSelector = (SubcategoryListView) findViewById(R.id.header);
        if (mSubcatTopSelector != null)
        {
            mSubcatTopSelector.setVisibility(View.GONE);
        }
        mSubcatTopSelectorSingleSubcat =
                findViewById(R.id.singleSubcatHeader);
        mSubcatTopSelectorSingleSubcat.setVisibility(View.VISIBLE);
        // onCreate requests an overlaid action bar, and giving the single header at least the
        // action bar's height keeps room for it above the pager.
        int actionBarHeight = getActionBar().getHeight();
        mSubcatTopSelectorSingleSubcat.setMinimumHeight(actionBarHeight);
    }

    /**
     * Reuses the pager found on an earlier call but always creates a new adapter for the given
     * list. The page listener holds the activity only weakly.
     */
    private void setupMainPanePager(List<Subcategory> subcategories)
    {
        if (mContentViewPager == null)
        {
            mContentViewPager = (SubcategoryViewPager) findViewById(R.id.pager);
        }
        mContentViewPager.setOnPageChangeListener(new
                SubcategoryPagerChangeListener(this));

        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this,
                getFragmentManager(),
                mCategory.getId(),
                subcategories);

        mContentViewPager.setAdapter(mSubcategoryContentAdapter);
        mContentViewPager.setCurrentItem(mExistingPosition);
    }

    private String getCategoryTitle(Category category)
    {
        String title = category.getName();
        if (Strings.isNullOrEmpty(title))
        {
            title = getString(R.string.default_category_name);
        }
        return title;
    }

    /**
     * Calls preparedForAds only while areAdsPrepared reports false, so repeated calls do not
     * prepare ads twice.
     */
    void doneLoadingPager()
    {
        if (!areAdsPrepared())
        {
            preparedForAds();
        }
    }

    /**
     * These getters dereference mCategory and mSubcategory, which stay null until
     * onNavigationAvailable configures the category, so calling them earlier throws
     * NullPointerException.
     */
    @Override
    public String getCategoryId()
    {
        return mCategory.getId();
    }

    @Override
    public String getCategoryName()
    {
        return mCategory.getName();
    }

    @Override
    public String getSubcategoryId()
    {
        return mSubcategory.getId();
    }

    @Override
    public String getSubcategoryName()
    {
        return mSubcategory.getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code resets the flag to false. Android delivers results before
        // onResume, so the flag is already set when onResume checks it.
        mWaitingResumeAfterArticleView = (REQUEST_ARTICLE_VIEWED == requestCode);
    }

    public PullToRefreshAttacher getPullToRefreshAttacher()
    {
        return mPullToRefreshAttacher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When isExpiring reports true the activity finishes at once without building any UI.
        if (!isExpiring())
        {

            // The bus is started first so getSubcategoryBus always has one to return.
            startSubcategoryBus();
            Bundle configurationInfo = getConfigurationInfo(savedInstanceState);
            readConfiguration(configurationInfo);

            // requestWindowFeature has to run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            setContentView(R.layout.categoryviewer_layout);

            // Create a PullToRefreshAttacher so we may attach it
            mPullToRefreshAttacher = PullToRefreshAttacher.get(this);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_semi_transparent));

            mRootView = findViewById(R.id.activityRootView);
            // The layout listener drives the keyboard detection in onGlobalLayout.
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else
        {
            finish();
        }
    }

    /**
     * Saved state wins over intent extras because onSaveInstanceState stores the focused
     * subcategory, so a recreated activity reopens on the page the user last had.
     */
    private Bundle getConfigurationInfo(Bundle savedInstanceState)
    {
        Bundle configurationInfo;
        if (savedInstanceState != null)
        {
            configurationInfo = savedInstanceState;
        } else
        {
            configurationInfo = getIntent().getExtras();
        }
        return configurationInfo;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The activity subscribes only while resumed; onPause unregisters it.
        getContentBus().register(this);

        // STATS
        MLNSession session = getSession();
        session.recordScreenChange("Category Screen");

        // Must run before the flag is cleared on the next line.
        checkInterstitialTrigger(session);
        mWaitingResumeAfterArticleView = false;
    }

    /**
     * Shows an ad only when a generator exists, the resume follows an article view, and the
     * generator reports it ready; the impression is prepared before show is called.
     */
    private void checkInterstitialTrigger(MLNSession session) {
        if (mInterstitialGen != null && mWaitingResumeAfterArticleView) {
            if (mInterstitialGen.isReady(this, session)) {
                Log.d(TAG, "Interstitial ad is ready to show!");
                InterstitialAd ad = mInterstitialGen.getAd();
                // ADS need to keep track of impressions!
                mInterstitialGen.prepareForImpression();
                ad.show();
            } else {
                Log.d(TAG, "Interstitial ad is not ready to show!");
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getContentBus().unregister(this);
    }

    @Override
    protected void onPrepareForAdsComplete(AdNetworkFillOption afo)
    {
        if (afo.enableFullScreenInterstitialsAds())
        {
            // The generator is tied to the category's id and name.
            mInterstitialGen = new InterstitialGenerator(this, mCategory.getId(), mCategory.getName());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same URI that onCreate already read from this bundle, setting the category and
        // initial subcategory ids again.
        readConfiguration(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
        // Stores the focused subcategory so a recreated activity opens on it; before the category
        // is configured mSubcategory is null and only the category id is saved.
        MlnUri uri;
        if (null != mSubcategory && null != mSubcategory.getId()) {
            uri = MlnUri.create(mCategoryId, mSubcategory.getId());
        } else {
            uri = MlnUri.create(mCategoryId);
        }
        outState.putSerializable(EXTRA_TARGET_URI, uri);
    }

    /**
     * Keeps the position, focused subcategory, pager, selector, ads and menu in step for both
     * pager swipes and selector taps. Example: a swipe from page 0 to 2 calls this with 2 and sets
     * the selector to 2; if the selector then reports position 2, the guard below ignores it.
     */
    public void setSelectedSubcategory(int position, Subcategory subcat)
    {
        if (position != mExistingPosition)
        {
            mExistingPosition = position;
            // The focused subcategory is what saved state and the ads' feed id report.
            mSubcategory = subcat;

            MLNSession session = getSession();
            MLNEvent event = session.getEventFactory().createSubcategoryEvent(subcat);
            session.recordEvent(event);

            // Keeps the interstitial generator reporting the newly focused subcategory.
            if (mInterstitialGen != null) {
                mInterstitialGen.setSubcategory(subcat.getId());
            }

            if (mSubcatTopSelector != null) {
                mSubcatTopSelector.setSelection(position);
            }

            // Passing false jumps to the page without a scroll animation.
            mContentViewPager.setCurrentItem(position, false);

            mCurrentSubcategoryType = subcat.getType();
            // Makes onCreateOptionsMenu run again so the layout toggle follows the new subcategory
            // type.
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Adapter positions match selector positions because both were built from the same
        // subcategory list.
        Subcategory subcat = mSubcategoryContentAdapter.getSubcategory(position);
        setSelectedSubcategory(position, subcat);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    @Override
    public void onGlobalLayout()
    {
        // A large height difference means the soft keyboard is showing
        int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
        // Example: at density 2.0 the threshold is ceil(75 × 2) = 150 px; a root view of 1920 px
        // over an activity root of 1100 px gives a difference of 820, which counts as a visible
        // keyboard.
        float scale = getResources().getDisplayMetrics().density;
        float height = (int) Math.ceil(75 * scale);
        if (heightDiff > height)
        {
            hideAd();
            mKeyboardShown = true;
            // The bar is hidden, and mHidTopBar set, only if it is currently visible, so a
            // selector hidden for other reasons is not shown again later.
            if (mSubcatTopSelector != null
                    && mSubcatTopSelector.getVisibility() != View.GONE)
            {
                mSubcatTopSelector.setVisibility(View.GONE);

                mHidTopBar = true;
            }
        } else if (mKeyboardShown)
        {
            // Once per closing of the keyboard: the ad comes back in either mode, the bar only
            // when this listener hid it.
            mKeyboardShown = false;
            showAd();
            if (mSubcatTopSelector != null && mHidTopBar)
            {
                mHidTopBar = false;
                mSubcatTopSelector.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Configures at most once, since mCategory is null only before the first match, and only once
     * categories exist; a category id with no match finishes the activity.
     */
    @Override
    protected void onNavigationAvailable()
    {
        if (!getCurrentCategories().isEmpty()
                && mCategory == null)
        {
            Optional<Category> optCat =
                    Iterables.tryFind(getCurrentCategories(),
                            Categories.getIdPredicate(mCategoryId));

            if (optCat.isPresent())
            {
                Category cat = optCat.get();
                configureWithCategory(cat, mInitialSubcat);
            } else
            {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The toggle item is added without an id, so it is matched by its title string, which must
        // stay the same as in onCreateOptionsMenu.
        if ("Adjust Layout".equals(item.getTitle()))
        {
            toggleIsCondensed();
            item.setIcon(getArticleListStyleIcon());
            handled = true;
        } else if (android.R.id.home == item.getItemId())
        {
            // Up navigation finishes the activity but still returns false.
            finish();
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only these article-style subcategory types get the layout toggle.
        if (mCurrentSubcategoryType == Subcategory.SubcategoryType.ARTICLE
                || mCurrentSubcategoryType == Subcategory.SubcategoryType.ARTICLE_STREAM
                || mCurrentSubcategoryType == Subcategory.SubcategoryType.PUSH)
        {
            menu.add("Adjust Layout")
                    .setIcon(getArticleListStyleIcon())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    private int getArticleListStyleIcon()
    {
        Log.d(TAG, "getArticleListStyleIcon - Returning the appropriate icon -> " + getIsCondensed());
        // Shows the tile icon while condensed and the list icon otherwise.
        return getIsCondensed() ? R.drawable.tile_btn : R.drawable.list_btn;
    }

    /**
     * The first call reads the saved preference, defaulting to false; later calls return the
     * cached value.
     */
    private boolean getIsCondensed()
    {
        if (isCondensed == null)
        {
            // Get default
            SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(getApplicationContext());
            isCondensed = sharedPreferences.getBoolean(AppSettings.ARTICLE_STREAM_IS_CONDENSED, false);
            Log.d(TAG, "getIsCondensed - Reading from preferences -> " + isCondensed);
        }
        Log.d(TAG, "getIsCondensed - Returning -> " + isCondensed);
        return isCondensed;
    }

    private void toggleIsCondensed()
    {
        // Toggle it
        isCondensed = !getIsCondensed();

        // Save new flag!
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AppSettings.ARTICLE_STREAM_IS_CONDENSED, isCondensed);
        // commit writes the preference synchronously before the change is posted.
        editor.commit();

        // Publish change
        Log.d(TAG, "toggleIsCondensed - Generating (and Producing) -> " + isCondensed);
        Bus subcategoryBus = getSubcategoryBus();
        subcategoryBus.post(generateArticleStyleChangedEvent());
    }

    /**
     * As an Otto producer, this method gives new subscribers on a bus where the activity is
     * registered the current style straight away; toggleIsCondensed also posts its result
     * directly.
     */
    @Produce
    public ArticleStyleChangedEvent generateArticleStyleChangedEvent()
    {
        return ArticleStyleChangedEvent
                .builder()
                .isCondensed(isCondensed)
                .build();
    }

    /**
     * Starts the bus on first use and then returns the same instance for the life of the activity.
     */
    public Bus getSubcategoryBus()
    {
        if (mSubcategoryBus == null)
        {
            startSubcategoryBus();
        }
        return Futures.getUnchecked(mSubcategoryBus);
    }

    private ListenableFuture<Bus> startSubcategoryBus()
    {
        if (mSubcategoryBus == null)
        {
            Log.d(TAG, "Start Article Bus thread:" + Thread.currentThread());
            // ThreadEnforcer.MAIN makes Otto throw if this bus is used from any thread other than
            // the main thread.
            mSubcategoryBus = Futures.immediateFuture(new Bus(ThreadEnforcer.MAIN, "MLN-Article"));
        }
        return mSubcategoryBus;
    }

    @Override
    public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {

    }

    /**
     * Holds the activity weakly so the pager's listener does not keep a finished activity
     * reachable.
     */
    private static class SubcategoryPagerChangeListener implements
            ViewPager.OnPageChangeListener
    {
        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity)
        {
            wActivity = new WeakReference<ViewCategoryActivity>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null)
            {
                Subcategory selectedSubcat =
                        activity.mSubcategoryContentAdapter.getSubcategory(position);
                // Routes swipes through the same update path as selector taps.
                activity.setSelectedSubcategory(position, selectedSubcat);

                activity.mSubcategoryContentAdapter.getSubcategoryType(position);
            }
        }
    }

    /**
     * Checks whether the pager has a child view at its current index, calls preparedForAds once it
     * does, and retries every 2000 ms until then. A missing pager counts as ready, and a collected
     * activity ends the retries.
     */
    private static class ReadyForAdsWatcher implements Runnable {
        private WeakReference<ViewCategoryActivity> wActivity;

        public ReadyForAdsWatcher(ViewCategoryActivity activity) {
            wActivity = new WeakReference<ViewCategoryActivity>(activity);
        }

        @Override
        public void run()
        {
            Log.d("ContentWatcher", "Determining if content is prepared!");
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null)
            {
                Log.d("ContentWatcher", "Has Activity!");
                // If there is a pager, we need one fragment to be ready
                boolean ready = true;
                if (activity.mContentViewPager != null)
                {
                    Log.d("ContentWatcher", "Has Pager!");
                    ready = false;
                    int current = activity.mContentViewPager.getCurrentItem();

                    View currentChild = activity.mContentViewPager.getChildAt(current);
                    if (currentChild != null)
                    {
                        Log.d("ContentWatcher", "Current child: " + current + " v:" + currentChild + "!");
                        currentChild.findViewById(R.id.list);
                        ready = true;
                    }
                }
                if (ready)
                {
                    Log.d("ContentWatcher", "Content is prepared!");
                    activity.preparedForAds();
                } else
                {
                    Log.d("ContentWatcher", "Content is NOT prepared!");
                    mHandler.postDelayed(this, 2000);
                }
            }
        }
    }
}
