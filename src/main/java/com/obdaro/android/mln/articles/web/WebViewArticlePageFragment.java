/*
 * Shows one article in a WebView taken from a pool shared by every instance of this fragment.
 * onCreateView takes a WebView from the pool or makes one, starts loading the article template in
 * the background and configures the view; onDestroyView hands it back. setContent, setArticleId
 * and the finished template task all go through setIfReady, which acts only once the article id,
 * subcategory, content, template and activity are all there. The fragment also turns page signals
 * into app actions, puts HTML5 video full screen over the window, stops playback when hidden or
 * paused, and blocks JavaScript dialogs.
 */
package com.obdaro.android.mln.articles.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.GeneralRecordableEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.views.RecycleBin;
import com.obdaro.android.mln.web.WebUtils;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * The activity registers the fragment as an article page while it is resumed. The web clients call
 * back into it for signals and for full screen video.
 */
public class WebViewArticlePageFragment extends Fragment implements ArticlePage, SignalReceiver, WebBrowserChromeClient.WebViewVideoSupportCallback {

    public static final String ARG_ARTICLE_ID = "ARTICLE_ID";
    public static final String ARG_FONT_SIZE = "FONT_SIZE";
    public static final String ARG_DEBUG = "DEBUG";
    private static final String TAG = WebViewArticlePageFragment.class.getSimpleName();
    /**
     * Static, so one pool serves every fragment. Each onCreateView takes one view from it, and
     * each onDestroyView puts that view back.
     */
    public static final RecycleBin<InternalWebView> sRecycleBin = new RecycleBin<>();
    /**
     * The chrome client gets this fragment as its video callback, so the custom view show and hide
     * calls and the video poster and progress view requests come back here.
     */
    private final WebChromeClient mChromeClient = new WebViewArticlePageChrome(this);
    private final ExtensibleWebClient mViewClient = new ExtensibleWebClient();
    private InternalWebView mWebView;
    private FrameLayout mContentLayout, mCustomViewContainer;
    /**
     * -1 means no article yet, and setIfReady does nothing while it stays -1. onResume sets it
     * again from the ARG_ARTICLE_ID argument.
     */
    private int mArticleId = -1;
    private VersionedSubcategoryContent mContent;
    private Subcategory mSubcategory;
    private Resources mRes;
    /**
     * mMetricRecorded stops the article metric from firing twice for the same instance. mIsVisible
     * follows the user visible hint, which pager adapters set.
     */
    private boolean mMetricRecorded = false, mIsVisible = false;
    /**
     * Assigned on a background thread by primeArticleTemplate and read by setIfReady on the main
     * thread once the task is done.
     */
    private ArticleTemplate mTemplate = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    private Bitmap mDefaultVideoPoster = null;
    private View mVideoProgressView = null;
    private FrameLayout mFullscreenContainer = null;
    private View mCustomView = null;

    /**
     * Runs on every onCreateView, on new and recycled views alike, so each fragment applies the
     * same settings and installs its own clients over those of the view's last owner.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebview() {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // The app cache goes in the app-wide WebView cache directory, so every pooled view shares
        // one cache location.
        mWebView.getSettings().setAppCachePath(MobileLocalNews.getWebViewCacheDir(mWebView.getContext()).getAbsolutePath());
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        // This view gets recycled and reused, make sure it gets focus on touch.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning false lets the WebView still handle the event itself, so scrolling and
                // link taps keep working after focus is requested.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // The signal extension is given this fragment, which implements SignalReceiver.
        mViewClient.addExtension(new MLNSignalExtension(this));

        mViewClient.addExtension(new FacebookAuthExtension(this));

        // Both clients are attached only after the extensions are added, so the first page load
        // already goes through them.
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mViewClient);
    }

    @Override public Bitmap getDefaultVideoPoster() {
        // Never assigned in this class, so it stays null.
        return mDefaultVideoPoster;
    }

    @Override public View getVideoLoadingProgressView() {
        // The progress view is inflated the first time it is asked for and reused after that. If
        // the fragment is detached before that first request, the method returns null.
        if (!isDetached() && mVideoProgressView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }
    
    @Override public void onAppEvent(AppEventSignal signal){
        Context activity = getActivity();
        // getActivity is null when the fragment is detached, and then the event is dropped. A
        // session must already exist for getExistingInstance.
        if(activity != null){
            MLNSession session = MLNSession.getExistingInstance(activity);
            Clock clock = session.getClock();
            GeneralRecordableEvent event = GeneralRecordableEvent.create(clock.timestamp(), signal.getEventCategory(), signal.getEventAction(), signal.getEventLabel());
            session.recordEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the container's context, so container must not be null; a fragment with no
        // container would throw here.
        Context context = container.getContext();
        mRes = context.getResources();
        mContentLayout = new FrameLayout(context);

        // It is added before the WebView, so it lies under the WebView in the FrameLayout's
        // drawing order.
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        mContentLayout.addView(mCustomViewContainer);

        // The hint can be set before the view exists, so its value is copied here.
        mIsVisible = getUserVisibleHint();
        mWebView = sRecycleBin.getRecycledView(context);
        if (mWebView == null) {
            mWebView = new InternalWebView(context);
            // A view made here goes into the pool, so onDestroyView can take it back and later
            // fragments can reuse it.
            sRecycleBin.registerNewView(mWebView);
        } else {
            // Resume the recycled view through reflection.
            try {
                // A recycled view may have been paused by stopWebViewPlayback or by its last
                // owner, so it is resumed before use. Failures of the reflective call are ignored
                // on purpose.
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {}
            mWebView.resumeTimers();
        }
        mContentLayout.addView(mWebView);
        sRecycleBin.dumpViewList();
        // The template task finishes with onPostExecute on the main thread, which runs after this
        // method returns. That means configureWebview has already run when setIfReady first
        // touches the view.
        primeArticleTemplate();
        configureWebview();
        return mContentLayout;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The WebView that onCreateView took goes back to the pool with the view that holds it, so
        // a view made again takes one and returns one. Detaching the WebView from this layout
        // first means it has no parent when another fragment adds it to its own layout.
        mContentLayout.removeAllViews();
        sRecycleBin.recycleView(mWebView);
    }

    @Override public void onHideCustomView() {

        // Assumes the host is a ViewArticleStreamSetActivity; the cast fails under any other
        // activity. The callback is told only after the container is gone from the decor view.
        ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
        FrameLayout decor = (FrameLayout) activity
            .getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    @Override public void onNavigationSignal(NavigationSignal signal) {
        String url = signal.getTargetUrl();
        // Loads the target URL in this same WebView, in place of the article page.
        mWebView.loadUrl(url);
    }

    @Override public void onOpenSignal(OpenSignal openSignal) {
        Context context = getActivity();
        // getArticle throws IllegalStateException if setContent has not run yet. Nothing opens
        // unless the article exists, the activity is attached and the signal gives an intent.
        Article article = getArticle().orNull();
        if (article != null && context != null) {
            final Optional<Intent> oIntent = openSignal.getIntent(context, mSubcategory, article);
            if (oIntent.isPresent()) {
                context.startActivity(oIntent.get());
            }
        }
    }

    @Override public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Playback stops before the page is unregistered, so no hidden page keeps playing audio or
        // video.
        stopWebViewPlayback();
        Activity activity = getActivity();
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).unregisterArticlePage(this);
        }
    }

    @Override public void onReady() {
    }

    @Override public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Read again on each resume, so it replaces any value set through setArticleId. It does
        // not trigger a reload.
        mArticleId = getArguments().getInt(ARG_ARTICLE_ID);
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).registerArticlePage(this);
        }
    }

    @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        // The video view goes into a new container added to the window's decor view, so it covers
        // the whole window and not just this page. The callback is kept so the WebView can be told
        // later when the view is gone.
        ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
        FrameLayout decor = (FrameLayout) activity
            .getWindow().getDecorView();

        mFullscreenContainer = new FrameLayout(activity.getBaseContext());
        mFullscreenContainer.setBackgroundColor(0xEE000000);
        mFullscreenContainer.addView(view);

        decor.addView(mFullscreenContainer);
        mCustomView = view;
        mCustomViewCallback = callback;
    }

    private void recordArticleMetric() {
        if (!mMetricRecorded) {
            // The host must be a ViewArticleStreamSetActivity. The flag is set only after an
            // article was found, so a missing article leaves the metric to fire on a later call.
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
            Optional<Article> optArticle = getArticle();
            if (optArticle.isPresent()) {
                activity.fireArticleMetric(optArticle.get());
                mMetricRecorded = true;
            }
        }
    }

    /**
     * Example: if the view's tag already holds ARTICLE, mSubcategory is ARTICLE and forceLoad is
     * false, only a JavaScript loadArticle call is sent. If forceLoad is true or the types differ,
     * the full HTML is built from the template and loaded.
     */
    private void setIfReady(boolean forceLoad) {
        Context context = getActivity();
        if (mArticleId != -1 && mSubcategory != null &&
                !mContent.isEmpty() && mTemplate != null && context != null) {
            Optional<Article> optArticle = getArticle();
            if (optArticle.isPresent()) {
                Article article = optArticle.get();
                // The tag lives on the WebView itself, so it survives recycling and shows which
                // template a pooled view last loaded. An untagged view counts as UNKNOWN.
                Subcategory.SubcategoryType loadedSubcategoryType = Objects.firstNonNull((Subcategory.SubcategoryType) mWebView.getTag(R.id.article_web_view_loaded_tag), Subcategory.SubcategoryType.UNKNOWN);

                if (!forceLoad && mSubcategory.getType().equals(loadedSubcategoryType)) {
                    final String js = WebUtils.buildJsCall("loadArticle", article.getJson());
                    mWebView.loadUrl(js);
                } else {
                    if (article != null) {
                        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                        // A stored font size index is used, or the default index if none is
                        // stored. It is passed to the template.
                        int textSize = prefs.getInt(AppSettings.ARTICLE_FONT_SIZE_INDEX, AppSettings.DEFAULT_ARTICLE_FONT_SIZE_INDEX);
                        String linkId = prefs.getString(AppSettings.LINK_ID_KEY, "");
                        String displayableHTML ;
                        String baseUrl;
                        // ARTICLE and PUSH subcategories use the single-article template and base
                        // URL; every other type uses the stream template and its base URL.
                        if ( mSubcategory.getType().equals(Subcategory.SubcategoryType.ARTICLE) || mSubcategory.getType().equals(Subcategory.SubcategoryType.PUSH)) {
                            displayableHTML = mTemplate.getDisplayableContentForArticle(article, textSize, MobileLocalNews.isInTestMode(), linkId);
                            baseUrl = prefs.getString(AppSettings.ARTICLE_BASE_URL, "https://static.news.example/articleview/v1/default-template/");
                        } else {
                            displayableHTML = mTemplate.getDisplayableContentForArticleStream(article, textSize,MobileLocalNews.isInTestMode(), linkId);
                            baseUrl = prefs.getString(AppSettings.ARTICLE_STREAM_BASE_URL, "https://static.news.example/articlestreamview/v1/default-template/");
                        }

                        // The base URL is where relative references in the generated HTML are
                        // resolved, and it can be changed through shared preferences.
                        mWebView.loadDataWithBaseURL(baseUrl, displayableHTML, "text/html", "utf-8", null);
                        Log.d("MLN_TIMER", "called load article for article: " + article.getTitle());
                        if (shouldRecordArticleMetric()) {
                            recordArticleMetric();
                        }
                    }
                    // The tag is written only after a full load, so the next call with the same
                    // type and forceLoad false can use the JavaScript path.
                    mWebView.setTag(R.id.article_web_view_loaded_tag, mSubcategory.getType());
                }
            }
        }
    }

    @Override public void setFontSizeIndex(int index) {
        // No readiness check is made, so mWebView must already exist. The call goes straight to
        // the page's setFontSize function.
        final String js = WebUtils.buildJsCall("setFontSize", Integer.toString(index));
        mWebView.loadUrl(js);
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibilityHint: " + this + " to " + isVisibleToUser);
        mIsVisible = isVisibleToUser;
        // Can be called before onCreateView; stopWebViewPlayback handles a null mWebView. Becoming
        // visible records the metric once content is present.
        if (!isVisibleToUser) {
            stopWebViewPlayback();
        } else if (shouldRecordArticleMetric()) {
            recordArticleMetric();
        }
    }

    @Override public boolean shouldOverrideBackPressed() {
        boolean override = false;
        // When full screen video is showing, a back press closes it and is consumed. Without
        // video, the press is left to the activity.
        if (mCustomView != null) {
            override = true;
            onHideCustomView();
        }
        return override;
    }

    @Override public void reloadContent() {
        // Forces a full HTML load, even when the view already holds the same subcategory type.
        setIfReady(true);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Keeps the saved state bundle from being empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private boolean shouldRecordArticleMetric() {
        // mContent must be non-null, because recordArticleMetric calls getArticle, whose
        // checkState would throw otherwise.
        return mContent != null && mIsVisible && !mMetricRecorded;
    }

    private void stopWebViewPlayback() {
        if (mWebView != null) {
            Log.d(TAG, "Calling onPause on internal webview: " + this);

            try {
                // Calling onPause on the WebView stops media playback; onResume right after keeps
                // the view usable if it is shown again. pauseTimers and resumeTimers apply to
                // every WebView in the process, not only this one.
                WebView.class.getMethod("onPause").invoke(mWebView);
                // Pauses all rendering timers on the web context and then resumes them.
                mWebView.pauseTimers();
                mWebView.resumeTimers();

                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {}
        }

        if (mCustomView != null) {
            // The activity is told before the full screen container is removed from the decor
            // view.
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
            activity.onChildEndingFullScreen();
            ((FrameLayout) activity.getWindow().getDecorView()).removeView(mFullscreenContainer);
            if (mCustomViewCallback != null) {
                Log.d(TAG, "setUserVisibilityHint: calling onCustomViewHidden" + this);
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
        }
    }

    @Override public void setContent(Subcategory subcategory, VersionedSubcategoryContent content) {
        // A null argument throws NullPointerException. Because mSubcategory is assigned first, a
        // null content leaves the new subcategory in place and mContent unchanged.
        mSubcategory = Preconditions.checkNotNull(subcategory);
        mContent = Preconditions.checkNotNull(content);
        reloadContent();
    }

    @Override public void setArticleId(int articleId) {
        mArticleId = articleId;
        reloadContent();
    }

    @Override public int getArticleId() {
        return mArticleId;
    }

    public Optional<Article> getArticle() {
        Preconditions.checkState(mContent != null, "Cannot request article before content is set");
        // The article is looked up by mArticleId in the content's article list.
        return Articles.getArticle(mArticleId, mContent.getArticles());
    }

    private void primeArticleTemplate() {
        // The template loads at most once per fragment instance. If it fails, mTemplate stays null
        // and setIfReady keeps doing nothing.
        if (mTemplate == null) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mTemplate = ArticleTemplate.getInstance(getActivity());
                    } catch (Exception e) {
                        Log.d(TAG, "Could not fetch article template");
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    setIfReady(true);
                }
            };
            TaskUtils.execute(task);
        }
    }

    /**
     * Cancels each alert, confirm and prompt and returns true, so the WebView counts it as handled
     * and no dialog appears.
     */
    public class WebViewArticlePageChrome extends WebBrowserChromeClient {
        public WebViewArticlePageChrome(WebBrowserChromeClient.WebViewVideoSupportCallback callback) {
            super(callback);
        }

        @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Log.d(TAG, "blocking js alert from: " + url);
            return true;
        }

        @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Log.d(TAG, "blocking js confirm from: " + url);
            return true;
        }

        @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            Log.d(TAG, "blocking js prompt from: " + url);
            return true;
        }
    }

    /**
     * Static, so a pooled view does not hold on to the page that made it.
     */
    public static class InternalWebView extends WebView {
        public InternalWebView(Context context) {
            super(context);
        }
    }
}
