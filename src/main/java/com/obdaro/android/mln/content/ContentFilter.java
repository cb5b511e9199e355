/*
 * Decides which categories and subcategories to drop, configured through chained setters. By
 * default it drops dead categories, dead subcategories, subcategories of unknown type and
 * categories left empty, with no device restriction. Checking a category first prunes its filtered
 * subcategories in place and only then tests for emptiness, so the category objects change even
 * though the list form returns a new list.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class ContentFilter {

    private boolean filterEmptyCategories = true;
    private boolean filterUnknownSubcategoryTypes = true;
    private boolean filterDeadCategories = true;
    private boolean filterDeadSubcategories = true;
    private String filterForDeviceType = null;

    private ContentFilter(){

    }

    public static ContentFilter create(){
        return new ContentFilter();
    }

    /**
     * Returns true when the category should be dropped. The subcategory pass runs even for a dead
     * category, and the empty test sees the list after pruning, so a category whose subcategories
     * are all filtered out is dropped too.
     */
    public boolean apply(Category category) {
        Preconditions.checkNotNull(category);

        boolean shouldFilter = false;

        if(filterDeadCategories && !category.isLive()) {

            shouldFilter = true;
        }

        Iterator<Subcategory> iSubcats = category.getSubcategories().iterator();

        while(iSubcats.hasNext()) {

            if(apply(iSubcats.next())) {
                iSubcats.remove();
            }

        }

        if(filterEmptyCategories && !category.hasSubcategories()) {
            shouldFilter = true;
        }

        return shouldFilter;
    }

    /**
     * Removes filtered categories from a copy and leaves the caller's list as it was. Every
     * category checked, whether kept or dropped, still has its subcategories pruned.
     */
    public List<Category> apply(List<Category> categories) {
        List<Category> modifiableCopy = Lists.newArrayList(categories);

        Iterator<Category> iCats = modifiableCopy.iterator();

        while(iCats.hasNext()){
            Category cat = iCats.next();

            if(apply(cat)) {
                iCats.remove();
            }
        }

        return modifiableCopy;
    }

    /**
     * Checks in order: device support when a device type is set, then unknown type, then liveness,
     * and the first match decides. A null or empty device type turns the device check off.
     */
    public boolean apply(Subcategory subcategory) {
        Preconditions.checkNotNull(subcategory);

        boolean shouldFilter = false;

        if(!Strings.isNullOrEmpty(filterForDeviceType) && !subcategory.supportsDevice(filterForDeviceType)){
            shouldFilter = true;
        } else if(filterUnknownSubcategoryTypes && Subcategory.SubcategoryType.UNKNOWN.equals(subcategory.getType())) {
            shouldFilter = true;
        } else if(filterDeadSubcategories && !subcategory.isLive()) {
            shouldFilter = true;
        }

        return shouldFilter;
    }

    /**
     * Each setter returns this, so options can be chained after create().
     */
    public ContentFilter filterDeadCategories(boolean option) {
        filterDeadCategories = option;
        return this;
    }

    public ContentFilter filterDeadSubcategories(boolean option) {
        filterDeadSubcategories = option;
        return this;
    }

    public ContentFilter filterEmptyCategories(boolean option){
        filterEmptyCategories = option;
        return this;
    }

    public ContentFilter filterForDeviceType(String deviceType){
        filterForDeviceType = deviceType;
        return this;
    }

    public ContentFilter filterUnknownSubcategoryTypes(boolean option){
        filterUnknownSubcategoryTypes = option;
        return this;
    }



}
