package com.obdaro.android.mln.session;

/**
 * Content counts of the current session.
 */
public interface MLNMetricCounter {

    int getArticlesViewed();

    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
