package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

/**
 * Blank cell that fills the second half of a row holding a single tile.
 */
public class EmptyFrontPageItem extends FrontPageItem {
    public static int TYPE_ID = 2;
    public static String ID = "-10000";

    public EmptyFrontPageItem() {
        super(ID, TYPE_ID);
    }

    @Override
    public View createViewForItem(final Context context) {
        return new View(context);
    }

    @Override
    public void updateViewForItem(final View view) {
    }

    public static EmptyFrontPageItem create() {
        return new EmptyFrontPageItem();
    }
}
