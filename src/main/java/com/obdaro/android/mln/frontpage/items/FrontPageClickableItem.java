package com.obdaro.android.mln.frontpage.items;

import android.view.View;

/**
 * An item whose view opens something when tapped; the subclass sets itself as the view's click
 * listener when it binds the view.
 */
public abstract class FrontPageClickableItem extends FrontPageItem implements View.OnClickListener {

    protected FrontPageClickableItem(final String id, final int type) {
        super(id, type);
    }
}
