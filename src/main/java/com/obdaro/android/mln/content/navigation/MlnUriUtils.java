package com.obdaro.android.mln.content.navigation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.FrontPageCategory;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

/**
 * Turns a place in the content into the screens that lead to it.
 */
public class MlnUriUtils {

    /**
     * The front page, then the category viewer at the uri's category (and subcategory), then the
     * article reader at its article. Back from each screen leads to the one before.
     */
    public static TaskStackBuilder getIntentStack(Context context, MlnUri uri) {
        final TaskStackBuilder builder = TaskStackBuilder.from(context);
        builder.addNextIntent(new Intent(context, FrontPageActivity.class));

        final String categoryId = uri.getCategoryId().get();
        if (!FrontPageCategory.FRONTPAGE_CAT_ID.equals(categoryId)) {
            final MlnUri categoryUri = MlnUri.create(categoryId, uri.getSubcategoryId().orNull());
            final Intent category = new Intent(context, ViewCategoryActivity.class);
            category.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, categoryUri);
            builder.addNextIntent(category);

            if (uri.getSubcategoryId().isPresent() && uri.getArticleGuid().isPresent()) {
                final Intent article = new Intent(context, ViewArticleStreamSetActivity.class);
                article.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
                builder.addNextIntent(article);
            }
        }
        return builder;
    }
}
