/*
 * Builds one page fragment per subcategory, in the order of the list given, and picks the fragment
 * kind from the subcategory type. Positions index an immutable copy taken at construction, so
 * later changes to the caller's list do not reach the pager. getItemId is derived from the
 * subcategory id rather than the position.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.app.FragmentManager;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.TrafficWebViewFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WeatherWebViewFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.radio.RadioFragment;
import com.obdaro.android.mln.ugc.UGCFragment;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One page per subcategory of a category, in the category's order. The page kind follows the
 * subcategory type.
 */
public class SubcategoryPagerAdapter extends ReorderableFragmentStatePagerAdapter {
    private final String mCategoryId;
    private final List<Subcategory> mSubcategories;

    public SubcategoryPagerAdapter(ViewCategoryActivity activity, FragmentManager fm, String categoryId,
                                   List<Subcategory> subcategories) {
        super(fm);
        mCategoryId = categoryId;
        // ImmutableList.copyOf takes a snapshot of the list and throws on null elements.
        mSubcategories = ImmutableList.copyOf(subcategories);
        init();
    }

    public Subcategory getSubcategory(int position) {
        return mSubcategories.get(position);
    }

    public Subcategory.SubcategoryType getSubcategoryType(int position) {
        return getSubcategory(position).getType();
    }

    @Override
    public int getCount() {
        return mSubcategories.size();
    }

    @Override
    public long getItemId(int position) {
        // The hash of the subcategory id, so a subcategory keeps the same id at any position.
        return getSubcategory(position).getId().hashCode();
    }

    @Override
    public Fragment getItem(int position) {
        final Subcategory subcategory = getSubcategory(position);
        final String subcategoryId = subcategory.getId();
        // Slideshows get a grid, multi-slideshows and videos share the multi-gallery page, web and
        // audio pages take the subcategory's path as their address, UGC receives the whole
        // subcategory, and every other type falls to the article stream.
        switch (subcategory.getType()) {
            case SLIDESHOW:
                return GalleryGridFragment.newInstance(mCategoryId, subcategoryId);
            case MULTI_SLIDESHOW:
            case VIDEO:
                return MultiGalleryFragment.newInstance(mCategoryId, subcategoryId);
            case WEATHER:
                return WeatherWebViewFragment.newConditionsInstance(mCategoryId, subcategoryId);
            case RADAR:
                return WeatherWebViewFragment.newRadarInstance(mCategoryId, subcategoryId);
            case TRAFFIC:
                return TrafficWebViewFragment.newInstance(mCategoryId, subcategoryId);
            case WEB_VIEW:
                return WebViewFragment.newInstance(mCategoryId, subcategoryId, subcategory.getPath());
            case AUDIO_STREAM:
                return RadioFragment.newInstance(mCategoryId, subcategoryId, subcategory.getPath(),
                        subcategory.getImageUrl());
            case UGC:
                return UGCFragment.newInstance(subcategory);
            case ARTICLE:
            case ARTICLE_STREAM:
            case PUSH:
            default:
                // Any other feed shows as a stream of its articles.
                return SubcategoryArticleStreamFragment.newInstance(mCategoryId, subcategoryId);
        }
    }
}
