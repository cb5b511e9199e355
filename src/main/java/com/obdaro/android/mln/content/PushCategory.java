/*
 * Wraps a single subcategory as a category with a name. Creation links that subcategory back to
 * its parent. The category reports no image, order 0, the push type, and is always live.
 */
package com.obdaro.android.mln.content;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class PushCategory extends Category {

    /**
     * Links the subcategory back so its getParent() returns this category. A null subcategory
     * throws here.
     */
    public static PushCategory create( final String name, final Subcategory subcategory ) {
        final PushCategory result = new PushCategory( name, subcategory );
        subcategory.setParent(result);
        return result;
    }

    private static final long serialVersionUID = 3362466992648284331L;

    private String mName;
    private Subcategory mSubcategory;

    /**
     * Private, so every instance comes from create(), and the subcategory's parent link is
     * therefore always set.
     */
    private PushCategory( final String name, final Subcategory subcategory ) {
        this.mName = name;
        this.mSubcategory = subcategory;
    }

    @Override
    public String getImageUrl() {
        // Always null, so any caller that loads an image from a category must handle a null url
        // here.
        return null;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getOrder() {
        // Fixed at 0, so every push category has the same order value.
        return 0;
    }

    @Override
    public List<Subcategory> getSubcategories() {
        // Always a one-element list holding the single subcategory given at creation.
        return ImmutableList.copyOf( Lists.newArrayList(mSubcategory) );
    }

    @Override
    public int getType() {
        return TYPE_PUSH;
    }

    @Override
    public boolean isLive() {
        return true;
    }

}
