/*
 * Shows a subcategory's articles as a grid of stream items and mixes in ads placed by a
 * StreamScrollingAdManager. setupRefreshableView creates the ad manager and adapter. Content and
 * ad changes both go through updateRefreshableData, which converts articles to stream items and
 * inserts ads at their recorded positions. Ad requests run the StreamAdGenerator on the
 * application executor and post each result back through mHandler before touching the ad manager
 * or adapter. An article id set by openToArticle is opened once setupView sees non-empty content,
 * and a bus watcher is registered only between onResume and onPause.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdagogoStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.InMobiStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.LimitingProxyAdSupplier;
import com.obdaro.android.mln.ads.streamads.ShutoffAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamAdGenerator;
import com.obdaro.android.mln.ads.streamads.StreamScrollingAdManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.bus.subcategory.ArticleStyleChangedEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryBusWatcher;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.items.ArticleStreamItemContainer;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SubcategoryArticleStreamFragment extends
    RefreshableSubcategoryBaseFragment<GridView> implements
    AdapterView.OnItemClickListener, SubcategoryBusWatcher.SubcategoryBusWatcherDelegate,
    StreamScrollingAdManager.VisibleAdObserver {

  private static final String TAG = SubcategoryArticleStreamFragment.class.getSimpleName();

  private List<StreamItem> mLastKnownAds;
  /**
   * Cached condensed-style flag; null means it has not yet been read from preferences (see
   * isCondensed()).
   */
  private Boolean isCondensed;
  private SubcategoryBusWatcher mSubcatWatcher;
  /**
   * Held weakly so the fragment does not keep a destroyed list view alive; every reader must
   * handle a cleared reference.
   */
  private WeakReference<AbsListView> mView;

  private StreamScrollingAdManager mAdMgr;

  private StreamAdGenerator mAdGenerator;

  /**
   * Guid of the article to open once content arrives; it is cleared after the first non-empty
   * content, whether or not a match was found.
   */
  private Optional<String> mOpenToArticleUuid;

  private boolean mHasContent;

  /**
   * Created in the constructor, so it posts to the looper of the thread that built the fragment;
   * ad results arrive on the executor thread and are handed over through it.
   */
  private Handler mHandler;

  private ArticleStreamAdapter mAdapter = null;

  public SubcategoryArticleStreamFragment() {
    mLastKnownAds = ImmutableList.of();
    mOpenToArticleUuid = Optional.absent();
    mHasContent = false;
    mHandler = new Handler();
  }

  /**
   * Each call starts one asynchronous ad request through requestAd.
   */
  @Override
  public void onNoAdsVisible() { requestAd(); }

  public static SubcategoryArticleStreamFragment newInstance(String catId,
                                                             String subcatId) {
    final SubcategoryArticleStreamFragment f = new SubcategoryArticleStreamFragment();
    f.setArguments(SubcategoryContentBaseFragment.createArguments(catId,
        subcatId));
    return f;
  }

  @Override
  public String getEmptyContentMessage() {
    final Category category = getCategory();
    final String msg;
    // Push categories get the notification message; a null category falls back to the default
    // message.
    if (null != category && category.getType() == Category.TYPE_PUSH) {
      msg = getString(R.string.no_notifications_available_message);
    } else {
      msg = super.getEmptyContentMessage();
    }
    return msg;
  }

  @Override
  protected String getLoggingTag() {
    return TAG;
  }

  @Override
  public int getRefreshableViewLayoutId() {
    return R.layout.categoryviewer_article_stream_layout;
  }

  public void openToArticle(String uuid) {
    // A null uuid becomes absent, which cancels any pending open.
    mOpenToArticleUuid = Optional.fromNullable(uuid);
    Log.d("MlnOpen", mOpenToArticleUuid + " > SubcategoryArticleStreamFragment");
  }

  private void tryOpenPushArticle(List<Article> articles, String openArticleGuid) {
    Article foundArticle = null;
    Log.d("MlnOpen", "Begin looking for article. Scanning through list of " + articles.size() + " articles");
    for (int i = 0; i < articles.size(); i++) {
      String articleGuid = articles.get(i).getGuid();
      Log.d("MlnOpen", "Checking if " + openArticleGuid + " equals " + articleGuid);
      // Null or empty guids are skipped and matching ignores case; the first match wins, and no
      // match opens nothing.
      if (!Strings.isNullOrEmpty(articleGuid) && articleGuid.equalsIgnoreCase(openArticleGuid)) {
        Log.d("MlnOpen", "Found it!");
        foundArticle = articles.get(i);
        break;
      }
    }
    if (null != foundArticle) {
      onArticleClicked(foundArticle);
    }
  }

  protected void onArticleClicked(Article article) {
    // The article screen gets the category/subcategory URI and the start article id, and is
    // started from the activity so its result comes back under REQUEST_ARTICLE_VIEWED.
    final Intent i = new Intent(getActivity(), ViewArticleStreamSetActivity.class);
    final MlnUri uri = MlnUri.create(getCategoryId(), getSubcategoryId());
    i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
    i.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, article.getId());
    getActivity().startActivityForResult(i, ViewCategoryActivity.REQUEST_ARTICLE_VIEWED);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fresh watcher for each resume; onPause unregisters this same instance.
    mSubcatWatcher = new SubcategoryBusWatcher(this);
    getSubcategoryBus().register(mSubcatWatcher);
  }

  /**
   * Unregisters the watcher onResume registered, so each resume has exactly one.
   */
  @Override
  public void onPause() {
    super.onPause();
    getSubcategoryBus().unregister(mSubcatWatcher);
  }

  private void createAdSuppliers() {
    // Builds the generator only while it is null; setupRefreshableView nulls it to force a
    // rebuild.
    if (null == mAdGenerator) {
      SharedPreferences settings = MobileLocalNews.getSharedPreferences(getActivity());

      // Setup the adagogo stream ad provider

      StreamAdGenerator.AdSupplier adagogoGen = new AdagogoStreamAdSupplier(getActivity(), this, getApplicationExecutor());
      // Limits are stored as strings and default to "0"; Integer.parseInt throws
      // NumberFormatException if the stored text is not an integer.
      final int adagogoLimit = Integer.parseInt(settings.getString(AppSettings.ARTICLE_STREAM_ADAGOGO_LIMIT, "0"));
      // Each supplier is wrapped in the limit proxy first, and the shutoff wrapper goes around
      // that.
      adagogoGen = ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(adagogoGen, adagogoLimit));

      StreamAdGenerator.AdSupplier inMobiGen = new InMobiStreamAdSupplier(getActivity());
      final int backfillLimit = Integer.parseInt(settings.getString(AppSettings.ARTICLE_STREAM_BACKFILL_LIMIT, "0"));
      inMobiGen = ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(inMobiGen, backfillLimit));

      // Create the StreamAdGenerator
      final List<StreamAdGenerator.AdSupplier> adSuppliers = ImmutableList.of(adagogoGen, inMobiGen);
      // Suppliers are handed to the generator in this order: Adagogo, then InMobi.
      mAdGenerator = new StreamAdGenerator(adSuppliers);
    }
  }

  private void requestAd() {
    // Nothing happens unless the fill option enables article list ads.
    if (getAdNetworkFillOption().enableArticleListAds()) {
      // Lazy creation, the ad generator is only built once an ad is requested
      createAdSuppliers();

      final AdGeneratorCallable callable = new AdGeneratorCallable(mAdGenerator);
      // The generator runs off the calling thread; an absent result places no ad, and a failure is
      // only logged.
      final ListenableFuture<Optional<StreamItem>> items = this.getApplicationExecutor().submit(callable);

      Futures.addCallback(items, new FutureCallback<Optional<StreamItem>>() {

        @Override
        public void onSuccess(final Optional<StreamItem> result) {
          if (result.isPresent()) {
            // Posted through mHandler so ad placement and the list rebuild run on the handler's
            // thread, not the executor's.
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                final int adPos = mAdMgr.getSuggestedAdPosition();
                Log.d(TAG, "placing ad @" + adPos);
                mAdMgr.placeAd(adPos, result.get());
                // Rebuilding from the current articles merges the new ad through mAdMgr.getAds().
                updateRefreshableData(getCurrentContent().getArticles());
              }
            });
          }
        }

        @Override
        public void onFailure(final Throwable t) {
          Log.d(TAG, "onFailure");
        }
      });

    }
  }

  @Override
  public void setupRefreshableView(AbsListView view) {
    // mView and mAdMgr must be set before setupView, since setupView and updateRefreshableData
    // read both.
    mView = new WeakReference<AbsListView>(view);
    mAdMgr = new StreamScrollingAdManager(getActivity(), this, getCategoryId(), getSubcategoryId());
    mAdMgr.changeVisibility(view, isVisibleToUser());
    setupView();

    mAdGenerator = null; // ensures createAdSuppliers is creating a new one
    createAdSuppliers();

    view.setVerticalFadingEdgeEnabled(false);

    // Image loading pauses during flings only (pauseOnScroll false, pauseOnFling true), and scroll
    // events are forwarded to mAdMgr.
    view.setOnScrollListener(new PauseOnScrollListener(
        ImageLoader.getInstance(), false, true, mAdMgr));
  }

  private void setupView() {
    // If the view has been collected, only a log line is written and nothing is rebuilt.
    final AbsListView view = mView.get();
    if (null == view) {
      Log.d(TAG, "NO VIEW IS AVAILIABLE " + getCategoryId() + " : " + getSubcategoryId());
    } else {
      final VersionedSubcategoryContent content = getCurrentContent();

      // Each call builds a new, empty adapter that updateRefreshableData fills below; this runs
      // again on style changes so the new condensed flag takes effect.
      mAdapter = new ArticleStreamAdapter(getSubcategory(),
          ImmutableList.<StreamItem>of(), isCondensed());

      // Transparent selector so the list does not draw its own
      // selection highlight over the items.
      final ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);

      view.setAdapter(mAdapter);
      view.setOnItemClickListener(this);
      view.setScrollingCacheEnabled(true);
      view.getDrawingCache(true);
      view.setScrollingCacheEnabled(true);
      view.setSelector(cd);
      updateRefreshableData(content.getArticles());

      // The pending open waits for non-empty content; with empty content the guid stays pending
      // for a later call.
      if (content.getArticles().size() > 0) {
        Log.d("MlnOpen", SubcategoryArticleStreamFragment.class.getSimpleName() + " received data (" + mOpenToArticleUuid + ")");
        mHasContent = true;
        if (mOpenToArticleUuid.isPresent()) {
          tryOpenPushArticle(content.getArticles(), mOpenToArticleUuid.get());
        }
        mOpenToArticleUuid = Optional.absent();
      }
    }
  }

  @Override
  public void updateRefreshableData(final List<Article> data) {
    final Context context = getActivity();
    final AbsListView view = mView.get();
    // Does nothing without an activity, with empty data or once the view is gone, so an empty
    // article list leaves the previous rows and ads on screen.
    if (null != context && !data.isEmpty() && null != view) {
      if (view.getAdapter() == null) {
        // the adapter may not be attached to the view yet
        view.setAdapter(mAdapter);
      }
      // create a new copy of the data sets
      List<StreamItem> streamItems =
          ArticleStreamItemContainer.convertArticles(getActivity(), getCategoryId(), getSubcategoryId(),
              data);
      // Ads are keyed by list position and inserted in the map's iteration order, each shifting
      // later items down, and a key past the end is clamped to an append. E.g. with 10 articles,
      // key 4 puts the ad at index 4 and moves articles 4..9 to 5..10; a later key 15 then appends
      // at index 11.
      final Map<Integer, StreamItem> ads = mAdMgr.getAds();
      if (!ads.isEmpty()) {
        final List<StreamItem> insertableItems = Lists.newArrayList(streamItems);
        for (final Map.Entry<Integer, StreamItem> entry : ads.entrySet()) {
          insertableItems.add(Math.min(insertableItems.size(), entry.getKey()), entry.getValue());
        }
        streamItems = ImmutableList.copyOf(insertableItems);
      }
      // When ads were merged, the adapter receives an immutable copy; it is then told to redraw.
      mAdapter.update(streamItems);
      mAdapter.notifyDataSetChanged();
    }
  }

  protected AbsListView getListView() {
    return getRefreshableView();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {
    // Only StreamItem rows react; any other object at the position is ignored.
    final Object target = parent.getItemAtPosition(position);
    if (target instanceof StreamItem) {
      ((StreamItem) target).onClicked(view, getCategoryId(),
          getSubcategoryId(), position);
    }
  }

  private Boolean isCondensed() {
    // Read once from preferences (default false) and cached; onArticleStyleChangedEvent overwrites
    // the cached value.
    if (null == isCondensed) {
      final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
      isCondensed = prefs.getBoolean(AppSettings.ARTICLE_STREAM_IS_CONDENSED, false);
    }
    return isCondensed;
  }

  @Override
  protected Subcategory.SubcategoryType getSubcatType() {
    final Subcategory subcat = getSubcategory();
    // A null subcategory reports UNKNOWN.
    return subcat != null ? getSubcategory().getType() : Subcategory.SubcategoryType.UNKNOWN;
  }

  @Override
  public void onArticleStyleChangedEvent(ArticleStyleChangedEvent event) {
    // Rebuilds the adapter so the new style applies to every row.
    isCondensed = event.getIsCondensed();
    setupView();
  }

  @Override
  public void setUserVisibleHint(final boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // mAdMgr is non-null only after setupRefreshableView has assigned mView, so checking it first
    // keeps mView.get() off a null reference; before setup, the hint only reaches the superclass.
    if (mAdMgr != null && null != mView.get()) {
      mAdMgr.changeVisibility(mView.get(), isVisibleToUser);
    }
  }

  /**
   * Wraps the generator so getAd can be submitted to the executor; a null generator is rejected at
   * construction.
   */
  public static class AdGeneratorCallable implements Callable<Optional<StreamItem>> {

    private StreamAdGenerator adGenerator;

    public AdGeneratorCallable(final StreamAdGenerator generator) {
      Preconditions.checkNotNull(generator);
      this.adGenerator = generator;
    }

    @Override
    public Optional<StreamItem> call() throws Exception {
      return adGenerator.getAd();
    }
  }


  @Override
  public void onSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {

  }

}
