package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.Category;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The current navigation: the categories the app shows, in order. The list is an immutable copy,
 * never null; its categories are shared with the warden.
 */
public class NavigationUpdateEvent {

    private final List<Category> mCategories;

    public NavigationUpdateEvent(List<Category> categories) {
        mCategories = ImmutableList.copyOf(categories);
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("Categories", mCategories.size()).toString();
    }
}
