package com.obdaro.android.mln.content.warden;

import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.ContentFilter;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * The categories one navigation request produced.
 */
public class NavigationUpdate {

    private final List<Category> mCategories;

    private NavigationUpdate(List<Category> categories) {
        mCategories = Preconditions.checkNotNull(categories);
    }

    public static NavigationUpdate create(List<Category> categories) {
        return new NavigationUpdate(categories);
    }

    /**
     * The structure's categories, given the images update's images and overrides (matched by id;
     * categories only in the images update are not added), then filtered to what this device shows
     * and sorted by order. The filter runs after the merge: the images index has no live flags or
     * devices, so it must not be filtered itself.
     */
    public static NavigationUpdate merge(NavigationUpdate structure, NavigationUpdate images) {
        final List<Category> merged = Categories.merge(structure.mCategories, images.mCategories);
        final List<Category> shown = ContentFilter.create()
                .filterForDeviceType(Subcategory.SUPPORTS_ANDROID_TAG)
                .apply(merged);
        Collections.sort(shown);
        for (Category category : shown) {
            Collections.sort(category.getSubcategories());
        }
        return new NavigationUpdate(shown);
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("categories", mCategories).toString();
    }
}
