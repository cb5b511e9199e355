package com.obdaro.android.mln.articles.web;

/**
 * Host of article pages. A page registers while it is resumed, so the host can hand it content and
 * font size changes and offer it the back key.
 */
public interface ArticlePageManager {

    void registerArticlePage(ArticlePage page);

    void unregisterArticlePage(ArticlePage page);
}
