package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row of one or two front-page items laid side by side in equal widths. A single item takes
 * the whole width.
 */
public class FrontPageItemRow {
    private final List<FrontPageItem> mItems = new ArrayList<FrontPageItem>(2);

    public void addItem(final FrontPageItem item) {
        mItems.add(item);
    }

    /**
     * The row's view type: the item type for a single item, else the two types as two digits, e.g.
     * 13 for a category beside an ad. With item types below 6 this stays in 0..59.
     */
    public int getCurrentContentCheck() {
        if (mItems.size() == 1) {
            return mItems.get(0).getItemType();
        }
        return mItems.get(0).getItemType() * 10 + mItems.get(1).getItemType();
    }

    /**
     * Reuses convertView when it was built for the same item types, so each child is the view its
     * item created; otherwise builds a new row.
     */
    public View getView(final Context context, final View convertView) {
        final int check = getCurrentContentCheck();
        LinearLayout row;
        if (convertView instanceof LinearLayout && Integer.valueOf(check).equals(convertView.getTag())
                && ((LinearLayout) convertView).getChildCount() == mItems.size()) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            row.setTag(check);
            for (final FrontPageItem item : mItems) {
                final View child = item.createViewForItem(context);
                final LinearLayout.LayoutParams params;
                if (mItems.size() == 1) {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                }
                row.addView(child, params);
            }
        }
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).updateViewForItem(row.getChildAt(i));
        }
        return row;
    }
}
