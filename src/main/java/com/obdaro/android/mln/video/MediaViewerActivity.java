/*
 * Plays one audio or video stream on an article screen: either a media entry of an article found
 * by id, or a raw URL from the launch intent. onCreate attaches a MediaController to the VideoView
 * and records which source to use. The URL reaches the controller only after subcategory content
 * is reported ready. The controller then calls back through PlaybackListener, which may start
 * playback and record a media-played event, show the error view, or end the activity.
 */
package com.obdaro.android.mln.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.video.impl.MediaController;
import com.obdaro.android.mln.video.impl.PlaybackListener;
import com.google.common.base.Strings;

import java.util.List;

public class MediaViewerActivity extends ArticleViewBaseActivity implements PlaybackListener {

    /**
     * An article id takes precedence over a direct URL; item class and position can pick one media
     * item of that article.
     */
    public static final String EXTRA_DIRECT_URL = MediaViewerActivity.class.getName() + ":EXTRA_DIRECT_URL";
    public static final String EXTRA_ARTICLE_ID = MediaViewerActivity.class.getName() + ":EXTRA_ARTICLE_ID";
    public static final String EXTRA_ITEM_POSITION = MediaViewerActivity.class.getName() + ":EXTRA_ITEM_POSITION";
    public static final String EXTRA_ITEM_CLASS = MediaViewerActivity.class.getName() + ":EXTRA_ITEM_CLASS";

    private static final String SS_AUTO_PLAY = MediaViewerActivity.class.getName() + ":SS_AUTO_PLAY";
    public static final String METRIC_TITLE_PREFIX = "PLAYED:";

    private int articleId;
    /**
     * True until the first onPlaybackReady starts playback, and saved across recreation, so a
     * screen that already played does not start again by itself.
     */
    private boolean autoPlay;

    // views
    private VideoView videoView = null;
    private MediaController mMediaController = null;

    private String mPath;
    private Article mArticle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);

        final ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        videoView = (VideoView) findViewById(R.id.videoView);
        mMediaController = MediaControllerFactory.createController(this);
        videoLayout.addView(mMediaController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mMediaController.attachToComponents(videoView, this);

        // A missing saved value defaults to true, the same as a fresh launch.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true);
        } else {
            autoPlay = true;
        }

        final Intent sourceIntent = getIntent();
        if (sourceIntent == null) {
            finish();
        } else {
            // With neither extra, articleId stays 0 and mPath stays null, so subcategoryReady
            // later sets no URL and only the error view shows.
            if (sourceIntent.hasExtra(EXTRA_ARTICLE_ID)) {
                articleId = sourceIntent.getIntExtra(EXTRA_ARTICLE_ID, -1);
            } else if (sourceIntent.hasExtra(EXTRA_DIRECT_URL)) {
                mPath = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);
                // Setting -1 sends subcategoryReady down the direct-URL branch, since only ids
                // above zero are looked up.
                articleId = -1;
            } else {
                showErrorView();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground, and onResume does not
        // restart it.
        if (mMediaController != null) {
            mMediaController.pausePlayback();
        }
    }

    @Override
    public void onPlaybackError() {
        showErrorView();
    }

    @Override
    public void onPlaybackFinished() {
        finish();
    }

    @Override
    public void onPlaybackReady(String url) {
        // Playback starts only on the first ready callback; later ones just hide the progress bar
        // and record another event.
        if (autoPlay) {
            autoPlay = false;
            mMediaController.startPlayback();
        }

        setProgressBarVisibility(false);
        final MLNSession session = getSession();
        // In direct-URL mode mArticle is null; the event title is the prefix joined to the played
        // URL.
        final MLNEvent event = session.getEventFactory().createMediaPlayedEvent(
                getCategory(),
                getSubcategory(),
                mArticle,
                METRIC_TITLE_PREFIX + url
        );
        session.recordEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen change and the progress bar are skipped when isExpiring() is true;
        // onPlaybackReady hides the bar again.
        if (!isExpiring()) {
            getSession().recordScreenChange("Media Screen");
            setProgressBarVisibility(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SS_AUTO_PLAY, autoPlay);
    }

    /**
     * Either outcome means the subcategory content is available, so both trigger the article
     * lookup.
     */
    @Override
    public void onSubcategoryContentUpdated() {
        subcategoryReady();
    }

    @Override
    public void onSubcategoryContentUnchanged() {
        subcategoryReady();
    }

    private void subcategoryReady() {
        // Linear search by id over the loaded articles; if none matches, mArticle stays null and
        // nothing is played or shown.
        if (articleId > 0) {
            List<Article> articles = getContent().getArticles();
            for (Article article : articles) {
                if (articleId == article.getId()) {
                    mArticle = article;
                    break;
                }
            }
            if (mArticle != null) {
                // The item chosen (class and position from ArticleIntentFactory) is played; without
                // a valid choice, the best entry of all the article's audio and video.
                final MediaItem.MediaType itemClass = (MediaItem.MediaType) getIntent().getSerializableExtra(EXTRA_ITEM_CLASS);
                final int itemPosition = getIntent().getIntExtra(EXTRA_ITEM_POSITION, -1);
                final List<MediaItem> items = (itemClass == null) ? null : mArticle.getMedia(itemClass);
                // Example: class VIDEO, position 1 and two video items give a one-item sublist, so
                // only the second item's entries compete. Position 2, -1 or a null class falls
                // back to the whole article.
                MediaEntry entry = (items != null && itemPosition >= 0 && itemPosition < items.size())
                        ? VideoFilter.getMostCompatibleVideoEntry(items.subList(itemPosition, itemPosition + 1))
                        : VideoFilter.getMostCompatibleVideoEntry(mArticle);
                setPlayableEntry(entry);
            }
        } else {
            if (!Strings.isNullOrEmpty(mPath)) {
                if (mPath.contains(".m3u")) {
                    //nothing for now
                }

                // Direct URLs go to the controller unchanged, with an empty title.
                mMediaController.setPlayableUrl(mPath, "");
            }
        }
    }

    @Override
    public void onShareRequested() {
        final Intent chooser = getShareIntent(mArticle);
        startActivity(chooser);
    }

    @Override
    public void onVideoCloseRequested() {
        finish();
    }

    /**
     * A null entry does nothing, and an entry without a URL shows the error view. Otherwise the
     * entry's title is used, falling back to the article title when it is null or empty.
     */
    private void setPlayableEntry(final MediaEntry entry) {
        String url;
        String title;
        if (entry != null) {
            url = entry.getUrl();
            if (Strings.isNullOrEmpty(url)) {
                showErrorView();
            } else {
                if (Strings.isNullOrEmpty(entry.getTitle())) {
                    title = mArticle.getTitle();
                } else {
                    title = entry.getTitle();
                }
                mMediaController.setPlayableUrl(url, title);
            }
        }
    }

    /**
     * Once inflated, the stub leaves the view hierarchy and findViewById returns null, so repeat
     * calls skip the inflation.
     */
    private void showErrorView() {
        videoView.setVisibility(View.GONE);
        mMediaController.setVisibility(View.GONE);

        final ViewStub errorLayout = (ViewStub) findViewById(R.id.errorLayoutStub);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
