/*
 * Feeds a list view with one row per AppInfo, in the order of the given list. getView reuses or
 * inflates a row, fills in the app's name and sets its typeface by comparing the app's id with the
 * last-used id.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdaro.android.mln.R;

import java.util.List;

/**
 * Rows of the tester's app list: each app's name, the last used app in bold.
 */
public class AppInfoAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<AppInfo> mApps;
    private final String mLastUsedAppId;

    public AppInfoAdapter(Context context, List<AppInfo> apps, String lastUsedAppId) {
        mInflater = LayoutInflater.from(context);
        mApps = apps;
        mLastUsedAppId = lastUsedAppId;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it belongs to the row and not to the app if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a missing row is inflated. It is not attached to the parent because the list view
        // adds the returned row itself.
        if (row == null) {
            row = mInflater.inflate(R.layout.tester_app_list_item, parent, false);
        }
        AppInfo app = getItem(position);
        TextView name = (TextView) row.findViewById(R.id.appName);
        name.setText(app.getName());
        // The typeface is set on every call, not only for the bold row, because a recycled row may
        // still be bold from the app it showed before. A null last-used id leaves every row
        // normal.
        boolean lastUsed = mLastUsedAppId != null && mLastUsedAppId.equals(app.getId());
        name.setTypeface(null, lastUsed ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
