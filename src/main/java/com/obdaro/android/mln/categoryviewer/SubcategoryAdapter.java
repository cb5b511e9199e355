/*
 * Feeds Subcategory objects to a SubcategoryListView as fixed-size SubcategoryTile views and marks
 * the tile at the list's selected position. The list is held by reference, not copied, and
 * getCount treats a null list as empty. getView casts its parent to SubcategoryListView, so this
 * adapter can only serve that view type.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.content.Subcategory;

import java.util.List;

public class SubcategoryAdapter extends BaseAdapter {
    private final static String TAG = SubcategoryAdapter.class.getSimpleName();

    private List<Subcategory> mSubcategoryList;

    public SubcategoryAdapter(List<Subcategory> subcategories) {
        mSubcategoryList = subcategories;
    }

    @Override
    public int getCount() {
        return mSubcategoryList != null ? mSubcategoryList.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return mSubcategoryList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids come from the subcategory's hashCode, and hasStableIds reports them as stable, so
        // the list view keys items by that hash.
        Subcategory sc = mSubcategoryList.get(index);
        return sc.hashCode();
    }

    public String getSubcategoryId(int index) {
        Subcategory sc = mSubcategoryList.get(index);
        return sc.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        SubcategoryTile tile;

        if (convertView instanceof SubcategoryTile) {
            Log.d(TAG, "getView: " +position +" is not null, recycling");
            tile = (SubcategoryTile)convertView;
        } else {
            Log.d(TAG, "getView: " +position +" is null, creating new tile!");
            tile = new SubcategoryTile(context);
            // The tile size is given in density-independent units: 150 by 125 dp becomes 300 by
            // 250 px at density 2.0, and the int cast drops any fraction.
            float dip = context.getResources().getDisplayMetrics().density;

            AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(
                            (int)(150 * dip),
                            (int)(125 * dip));

            tile.setLayoutParams(listParams);
        }

        SubcategoryListView slv = (SubcategoryListView)parent;
        // Selection is read again on every call, so a recycled tile has its highlight reset along
        // with its data.
        boolean selected = slv.getSelectedItemPosition() == position;

        tile.setSubcategoryData(mSubcategoryList.get(position),selected);
        return tile;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
