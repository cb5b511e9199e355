/*
 * Signal that holds a media type and a position, and passes them to ArticleIntentFactory to build
 * the intent that opens that item within the given article.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Optional;

public class OpenMedia extends OpenSignal {

    private MediaItem.MediaType type;
    private int index;

    public OpenMedia(MediaItem.MediaType type, int index) {
        this.type = type;
        this.index = index;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article) {
        // The category passed on is taken from the subcategory's parent, so subcategory must be
        // non-null. Whether the result is present is decided by the factory.
        return ArticleIntentFactory.getInteractionIntent(context, subcategory.getParent(), subcategory, article, type, index);
    }

    public int getTargetIndex() {
        return index;
    }

    public MediaItem.MediaType getTargetType() {
        return type;
    }

}
