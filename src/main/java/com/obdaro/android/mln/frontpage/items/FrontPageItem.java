package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

/**
 * One cell of a front-page row. The item builds its own view once and binds its data into that view
 * on every update, so a recycled view of the same type can be rebound to another item.
 */
public abstract class FrontPageItem {
    private final String mId;
    private final int mType;

    protected FrontPageItem(final String id, final int type) {
        mId = id;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    /**
     * Rows of the same item types share a view layout, so the type decides view recycling.
     */
    public int getItemType() {
        return mType;
    }

    public abstract View createViewForItem(Context context);

    public abstract void updateViewForItem(View view);
}
