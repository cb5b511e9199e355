/*
 * Builds the Intent that opens one of an article's media items of a given type. Images go to the
 * gallery activity. Video goes to a YouTube intent when the article has an entry of that MIME
 * type, and otherwise to the media viewer, as does audio. The public methods check arguments and
 * the item position and return absent when no item exists there; createIntent chooses the target
 * per type.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.mln.video.VideoItemUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

public class ArticleIntentFactory
{

    //if image/video/audio return opt of intent which will launch that view.  else return absent.

    public static Optional<Intent> getFirstInteractionIntent(Context context, Category category, Subcategory subcategory, Article article)
    {

        // Only the article is checked here; the primary media type and position 0 are passed on.
        Preconditions.checkNotNull(article);
        MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        return ArticleIntentFactory.getInteractionIntent(context, category, subcategory, article, mediaType, 0);
    }

    public static Optional<Intent> getFirstInteractionIntent(Context context, Category category, Subcategory subcategory,Article article, MediaItem.MediaType mediaType)
    {
        // Passes the caller's media type at position 0, with no checks of its own.
        return ArticleIntentFactory.getInteractionIntent(context, category, subcategory,article, mediaType, 0);
    }

    public static Optional<Intent> getInteractionIntent(Context context, Category category, Subcategory subcategory,Article article, MediaItem.MediaType mediaType, int itemPosition)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(mediaType);
        Optional<Intent> intent;
        // A negative position is rejected without reading the article's media.
        if (itemPosition < 0)
        {
            intent = Optional.absent();
        }
        else
        {
            final List<MediaItem> items = article.getMedia(mediaType);
            // For example, with 3 items, position 3 gives absent and position 2 gives an intent.
            if (items.isEmpty() || itemPosition >= items.size())
            {
                intent = Optional.absent();
            } else {
                // fromNullable is used because createIntent returns null for any type other than
                // image, video and audio.
                intent = Optional.fromNullable(createIntent(context, category, subcategory,article, mediaType, itemPosition));
            }
        }
        return intent;
    }

    private static Intent createIntent(Context context, Category category, Subcategory subcategory,Article article, MediaItem.MediaType mediaType, int itemPosition)
    {
        Intent viewIntent = null;
        if (MediaItem.MediaType.IMAGE.equals(mediaType))
        {
            viewIntent = new Intent(context, ViewImageGalleryActivity.class);
            viewIntent.putExtra(ViewImageGalleryActivity.EXTRA_ARTICLE_ID, article.getId());
            // Category and subcategory are dereferenced here and in the non-YouTube branches, so
            // null for either throws NullPointerException.
            viewIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(category.getId(), subcategory.getId()));
            viewIntent.putExtra(ViewImageGalleryActivity.EXTRA_ITEM_POSITION, itemPosition);
        } else if (MediaItem.MediaType.VIDEO.equals(mediaType))
        {
            // The first entry with this MIME type decides the route; if there is none, the media
            // viewer is used.
            MediaEntry ytmedia = VideoItemUtils.getFirstEntryOfMimeType("doapp/youtube", article);
            if (ytmedia != null)
            {
                viewIntent = MediaEntry.getYouTubeIntent(context, ytmedia);
            }
            else
            {
                viewIntent = new Intent(context, MediaViewerActivity.class);
                viewIntent.putExtra(MediaViewerActivity.EXTRA_ARTICLE_ID, article.getId());
                viewIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(category.getId(), subcategory.getId()));
                viewIntent.putExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, itemPosition);
                // The media type is passed so the viewer can tell video from audio.
                viewIntent.putExtra(MediaViewerActivity.EXTRA_ITEM_CLASS, mediaType);
            }

        }
        else if (MediaItem.MediaType.AUDIO.equals(mediaType))
        {
            viewIntent = new Intent(context, MediaViewerActivity.class);
            viewIntent.putExtra(MediaViewerActivity.EXTRA_ARTICLE_ID, article.getId());
            viewIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(category.getId(), subcategory.getId()));
            viewIntent.putExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, itemPosition);
            viewIntent.putExtra(MediaViewerActivity.EXTRA_ITEM_CLASS, mediaType);
        }
        return viewIntent;
    }

}
