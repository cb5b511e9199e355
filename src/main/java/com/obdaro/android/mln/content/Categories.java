/*
 * Static helpers for lists of categories. They merge an update into an existing list, build
 * predicates by type and id, flatten subcategories, and provide async functions that pick one
 * category from a list. The async functions do the lookup synchronously and wrap the result in an
 * already completed future, so they can be chained after a future that yields a category list.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class Categories {

    /**
     * Updates each category in primary in place from the update entry equal to it, meaning the
     * same id. Categories found only in update are not added, and none are removed. The same
     * primary list is returned, and neither list may be null. For example, primary [a, b] with
     * update [b2, c], where b2 has b's id, leaves [a, b] with b merged from b2.
     */
    public static List<Category> merge(List<Category> primary, List<Category> update) {
        Preconditions.checkNotNull(primary);
        Preconditions.checkNotNull(update);

        if (!primary.isEmpty() && !update.isEmpty()) {
            Iterator<Category> iPrimary = primary.iterator();

            while (iPrimary.hasNext()) {
                Category cat = iPrimary.next();
                int index = update.indexOf(cat);

                if (index >= 0) {
                    Category update_cat = update.get(index);
                    cat.merge(update_cat);
                }
            }

        }

        return primary;
    }

    public static Predicate<Category> getTypePredicate(final int type) {
        return new Predicate<Category>() {
            @Override
            public boolean apply(@Nullable Category input) {
                return (input != null) && (input.getType() == type);
            }
        };
    }

    public static Predicate<Category> getIdPredicate(final String id) {
        return new Predicate<Category>() {
            @Override
            public boolean apply(@Nullable Category input) {
                return (input != null) && (input.getId().equals(id));
            }
        };
    }

    /**
     * Concatenates subcategories in category order into a new immutable list.
     */
    public static List<Subcategory> accumulateSubcategories(List<Category> categories) {
        ImmutableList.Builder<Subcategory> subcatBuilder = ImmutableList.builder();

        for(Category cat : categories) {
            subcatBuilder.addAll(cat.getSubcategories());
        }

        return subcatBuilder.build();
    }


    /**
     * Completes at once with the first category whose id equals the given one, or absent when none
     * does.
     */
    private static class FilterCategoriesByIdFunction implements AsyncFunction<List<Category>, Optional<Category>> {
        String mId;

        public FilterCategoriesByIdFunction(String id) {
            this.mId = Preconditions.checkNotNull(id);
        }

        @Override
        public ListenableFuture<Optional<Category>> apply(List<Category> input) throws Exception {
            return Futures.immediateFuture(Iterables.tryFind(input, Categories.getIdPredicate(this.mId)));
        }
    }

    public static AsyncFunction<List<Category>, Optional<Category>> getFilterByIdFunction(String id) {
        return new FilterCategoriesByIdFunction(id);
    }

    /**
     * Completes at once with the first category of the given type, or absent when none has it.
     */
    private static class FilterCategoriesByTypeFunction implements AsyncFunction<List<Category>, Optional<Category>> {
        int mType;

        public FilterCategoriesByTypeFunction(int type) {
            this.mType = type;
        }

        @Override
        public ListenableFuture<Optional<Category>> apply(List<Category> input) throws Exception {
            return Futures.immediateFuture(Iterables.tryFind(input, Categories.getTypePredicate(this.mType)));
        }
    }

    public static AsyncFunction<List<Category>, Optional<Category>> getFilterByTypeFunction(int type) {
        return new FilterCategoriesByTypeFunction(type);
    }
}
