/*
 * Supplies a list with StreamItems from an immutable snapshot, building each row as either a
 * condensed or a full article view, chosen once at construction. The framework's three-argument
 * getView looks up the item by position and hands it to the overload, which inflates or reuses a
 * row and binds it through setItem. update swaps in a new snapshot and notifies observers so that
 * the visible rows are rebuilt.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ArticleStreamAdapter extends BaseAdapter {
    private boolean mViewsDrawn = false;
    private List<StreamItem> streamItems;
    private Subcategory mSubcategory;
    private boolean mIsCondensed;

    /**
     * copyOf takes a snapshot, so later changes to the caller's list do not reach the adapter, and
     * Guava rejects null elements with a NullPointerException. The subcategory must be non-null.
     */
    public ArticleStreamAdapter(final Subcategory subcategory, final List<StreamItem> articles, final boolean isCondensed) {
        mSubcategory = Preconditions.checkNotNull(subcategory);
        streamItems = ImmutableList.copyOf(articles);
        mIsCondensed = isCondensed;
    }

    /**
     * Position is not used; the row is bound from item alone. mIsCondensed is set only in the
     * constructor, so every row this adapter hands out is of one view class, and a recycled
     * convertView matches the cast below.
     */
    public View getView(int position, View convertView, ViewGroup parent, StreamItem item) {
        ArticleStreamBaseView view;
        if (mIsCondensed) {
            if (convertView == null) {
                view = (ArticleStreamCondensedItemView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.categoryviewer_article_stream_condensed_item, parent, false);
            } else {
                view = (ArticleStreamCondensedItemView) convertView;
            }
        } else {
            if (convertView == null) {
                view = (ArticleStreamItemView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.categoryviewer_article_stream_item, parent, false);
            } else {
                view = (ArticleStreamItemView) convertView;
            }
        }
        view.setItem(item);
        return view;
    }

    public int getCount() {
        return streamItems.size();
    }

    public Object getItem(final int position) {
        return streamItems.get(position);
    }

    public long getItemId(final int position) {
        return streamItems.get(position).getId();
    }

    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        StreamItem item = streamItems.get(position);
        return getView(position, convertView, parent, item);
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        return streamItems.isEmpty();
    }

    /**
     * Replaces the snapshot and notifies observers so the list asks again for getCount and redraws
     * the visible rows.
     */
    public void update(List<StreamItem> streamItems) {
        this.streamItems = ImmutableList.copyOf(streamItems);
        this.notifyDataSetChanged();
    }

    public Subcategory getSubcategory() {
        return mSubcategory;
    }

}
