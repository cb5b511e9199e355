/*
 * Adapts articles into stream items. convertArticles builds one container per article. Each
 * constructor works out the display fields once through convertArticle into an immutable
 * StreamItemContainer, and the getters forward to it. The media tag text and the icon are both
 * chosen from the article's primary media type and the number of items of that type, so the two
 * helpers must stay in step. A click opens the article viewer for the item's category and
 * subcategory and asks for a result, so the category screen can learn that an article was read.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ArticleStreamItemContainer implements StreamItem {
    private final String catId;
    private final String subCatId;
    private final Article article;
    private final StreamItemContainer delegate;

    /**
     * Private, so instances are made only through convertArticles.
     */
    private ArticleStreamItemContainer(Context ctx, Article article, String catId, String subCatId) {
        this.article = article;
        this.catId = catId;
        this.subCatId = subCatId;

        delegate = convertArticle(ctx, article);
    }

    private static StreamItemContainer convertArticle(Context ctx, Article article){
        Preconditions.checkNotNull(article);
        Resources res = ctx.getResources();

        final StreamItemContainer.Builder builder = StreamItemContainer.builder();

        builder.title(article.getTitle());
        // getMediaTagText may return null, and the builder stores that as absent.
        builder.decorationMessage(getMediaTagText(article, res));
        // getMediaIcon returns -1 for no icon, and decorationIconId wraps it with fromNullable, so
        // the no-icon case arrives as a present -1 rather than as absent.
        builder.decorationIconId(getMediaIcon(article, res));
        builder.description(article.getContentWithoutHTML());
        builder.imageUrl(article.getThumbnailUrl());
        builder.id(article.getId());

        return builder.build();
    }

    /**
     * Returns null when there are no items of the primary type, or when there is a single item of
     * a type other than video or audio. Video uses a plural resource, so one and three videos each
     * get their matching form. Audio uses a plain formatted string with the count. Other types get
     * the plural photo tag only from two items up.
     */
    private static String getMediaTagText(Article article, Resources res) {
        final MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        final List<MediaItem> mediaItems = article.getMedia(mediaType);

        String mediaTag = null;

        if (mediaItems.size() > 0) {
            switch (mediaType) {
                case VIDEO:
                    mediaTag = res.getQuantityString(R.plurals.stream_video_tag,
                            mediaItems.size(),
                            mediaItems.size());
                    break;
                case AUDIO:
                    mediaTag = res.getString(R.string.stream_audio_tag,
                            mediaItems.size());
                    break;
                default:
                    // A lone image gets no label. For example, 3 photos give the plural photo tag
                    // formatted with 3.
                    if (mediaItems.size() > 1) {
                        mediaTag = res.getQuantityString(R.plurals.stream_photo_tag,
                                mediaItems.size(),
                                mediaItems.size());
                    } else {
                        // just an image, no label

                    }
                    break;
            }
        }
        return mediaTag;
    }

    /**
     * Matches getMediaTagText case for case, so an item that carries a tag also carries an icon,
     * and one without a tag gets -1.
     */
    private static Integer getMediaIcon(Article article, Resources res) {
        int iconId = -1; // -1 means no icon
        final MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        final List<MediaItem> mediaItems = article.getMedia(mediaType);

        if (mediaItems.size() > 0) {
            switch (mediaType) {
                case VIDEO:
                    iconId = R.drawable.video_label;
                    break;
                case AUDIO:
                    iconId = R.drawable.audio_label;
                    break;
                default:
                    if (mediaItems.size() > 1) {
                        iconId = R.drawable.photo_label;
                    } else {
                        // just an image, no label
                    }
                    break;
            }
        }
        return iconId;
    }

    @Override
    public void onClicked(View view, String catId, String subcatId, int pos) {
        final Context ctx = view.getContext();

        // The view's context must be an Activity, because the launch below casts it in order to
        // get a result back.
        Intent articleIntent = new Intent(ctx, ViewArticleStreamSetActivity.class);

        // The URI combines the catId passed to this click with the subcategory id stored when the
        // item was built.
        MlnUri uri = MlnUri.create(catId, subCatId);

        articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
        articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, article.getId());
        // For a result, so the category screen knows on its next resume that an article was read.
        ((Activity) ctx).startActivityForResult(articleIntent, ViewCategoryActivity.REQUEST_ARTICLE_VIEWED);
    }

    @Override
    public void onVisible(View view, String catId, String subcatId, int pos) {
        // Nothing to do
    }

    @Override
    public int getId() {
        return delegate.getId();
    }

    @Override
    public Optional<String> getBorderMessage() {
        return delegate.getBorderMessage();
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return delegate.getDecorationMessage();
    }

    @Override
    public Optional<String> getTitle() {
        return delegate.getTitle();
    }

    @Override
    public Optional<String> getDescription() {
        return delegate.getDescription();
    }

    @Override
    public Optional<String> getImageUrl() {
        return delegate.getImageUrl();
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return delegate.getDecorationIconId();
    }

    /**
     * Keeps the input order, and an empty list gives an empty immutable list. A null article makes
     * convertArticle's precondition throw a NullPointerException.
     */
    public static List<StreamItem> convertArticles(Context ctx, String catId, String subCatId, List<Article> articles) {
        final ImmutableList.Builder<StreamItem> listBuilder = ImmutableList.builder();
        // Convert each Article into an ArticleStreamItemContainer
        for (Article article : articles) {
            listBuilder.add(new ArticleStreamItemContainer(ctx, article, catId, subCatId));
        }
        return listBuilder.build();
    }
}
