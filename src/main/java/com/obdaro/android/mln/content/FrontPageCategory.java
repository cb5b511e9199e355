/*
 * Supplies one shared Category that overrides every getter with a constant: id "0", name "Front
 * Page", order 0, always live, type -1, no image URL and an empty subcategory list.
 */
package com.obdaro.android.mln.content;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The Front Page dynamically created category. It has no
 * sub-categories.
 */
public class FrontPageCategory extends Category {
    public static final String FRONTPAGE_CAT_NAME = "Front Page";
    public static final String FRONTPAGE_CAT_ID = "0";
    public static final String FRONTPAGE_SUBCAT_NAME = "Front Page";
    /**
     * The subcategory id reuses the category id, so both are "0".
     */
    public static final String FRONTPAGE_SUBCAT_ID = FRONTPAGE_CAT_ID;
    private static final long serialVersionUID = -5695290280160269087L;

    /**
     * This is created when the class loads, and getInstance always returns it. Because each getter
     * returns a constant, any state the instance holds does not change what it reports.
     */
    private static FrontPageCategory instance = new FrontPageCategory();

    public static FrontPageCategory getInstance(){
        return instance;
    }

    @Override
    public String getId(){
        return FRONTPAGE_CAT_ID;
    }

    @Override
    public String getName(){
        return FRONTPAGE_CAT_NAME;
    }

    @Override
    public List<Subcategory> getSubcategories() {
        return ImmutableList.of();
    }

    @Override
    public int getOrder(){
        return 0;
    }

    @Override
    public boolean isLive(){
        return true;
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public String getImageUrl() {
        return null;
    }
}
