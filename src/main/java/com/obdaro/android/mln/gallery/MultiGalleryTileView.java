/*
 * Image tile for an article on the fit-width tile base, showing its title and thumbnail.
 * setArticle reloads only when the article id changes.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.images.FitWidthImageTileView;

public class MultiGalleryTileView  extends FitWidthImageTileView {



    private int mArticleId;

    public MultiGalleryTileView(Context context) {

        super(context, R.layout.item_cell, R.id.itemTitle,
                R.id.itemImage);
    }

    public int getArticleId() {
        return mArticleId;
    }

    public void setArticle(Article item) {
        // A fresh tile holds id 0, so an article with id 0 is not loaded until another article has
        // been set.
        if( mArticleId != item.getId() ) {
            mArticleId = item.getId();

            setTitle(item.getTitle());
            loadImageUrl(item.getThumbnailUrl());
        }
    }
}
