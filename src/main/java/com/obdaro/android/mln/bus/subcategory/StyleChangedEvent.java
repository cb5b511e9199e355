/*
 * Carries a category list set after construction, storing and returning the caller's list
 * reference as given, without copying it.
 */
package com.obdaro.android.mln.bus.subcategory;

import com.obdaro.android.mln.content.Category;

import java.util.List;

public class StyleChangedEvent {

    /**
     * Null until setCategories is called.
     */
    private List<Category> categories;

    /**
     * @return the categories
     */
    public List<Category> getCategories() {
        return this.categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
