/*
 * A ViewPager that adds no behavior, only the constructors for creation in code and from XML.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a category's subcategory pages.
 */
public class SubcategoryViewPager extends ViewPager {

    public SubcategoryViewPager(Context context) {
        super(context);
    }

    public SubcategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
