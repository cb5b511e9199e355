/*
 * Builds the front-page list as rows of items for a ListView-style adapter. Categories, ads and an
 * optional weather item are merged into one flat list. That list is then grouped two items per
 * row, with the weather item kept on a row of its own. Every data setter stores its input,
 * rebuilds both lists through populate and notifies observers. Each row supplies its own view and
 * view type. updateWeather pushes new data into existing weather items without rebuilding.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAds;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.frontpage.items.AdagogoClickableItem;
import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.EmptyFrontPageItem;
import com.obdaro.android.mln.frontpage.items.FrontPageItem;
import com.obdaro.android.mln.frontpage.items.FrontPageItemRow;
import com.obdaro.android.mln.frontpage.items.WeatherFrontPageItem;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.List;

public class FrontPageRowListAdapter extends BaseAdapter {
    /**
     * The weather item goes in at this list index, or at the end when fewer items exist.
     */
    private static final int WEATHER_INDEX = 4;
    /**
     * Empty immutable defaults let getCount and populate work before any data arrives.
     */
    private List<Category> mCategories = ImmutableList.of();
    private List<AdagogoAd> mAds = ImmutableList.of();
    /**
     * The flat list is kept so updateWeather can reach weather items after rows are built.
     */
    private List<FrontPageItem> mRowItems = ImmutableList.of();
    private List<FrontPageItemRow> mRows = ImmutableList.of();
    private boolean mEnableWeather;
    /**
     * The latest weather, applied to each newly created weather item so a rebuild keeps the
     * current reading.
     */
    private WeatherLocationData mWeatherData;
    private AdagogoWebView.AdagogoInteractionListener mAdListener;

    public FrontPageRowListAdapter(final Context context, final boolean enableWeather) {
        mEnableWeather = enableWeather;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(final int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids come from the row's hashCode.
        return mRows.get(position).hashCode();
    }

    @Override
    public int getItemViewType(final int position) {
        // The row's value is used as its view type, which the adapter contract requires to be
        // below getViewTypeCount.
        return mRows.get(position).getCurrentContentCheck();
    }

    @Override
    public int getViewTypeCount() {
        return 60;
    }

    @Override
    public boolean isEmpty() {
        return mRows.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row creates its view, or reuses convertView, with the parent's context.
        return mRows.get(position).getView(parent.getContext(), convertView);
    }

    /**
     * Passing null ads keeps the stored ads and their listener.
     */
    public void setCategoryList(final Iterable<Category> categories) {
        setData(categories, null, null);
    }

    public void setAds(final Iterable<AdagogoAd> ads, final
    AdagogoWebView.AdagogoInteractionListener listener) {
        setData(null, ads, listener);
    }

    /**
     * A null categories or ads argument keeps the previously stored list (for ads, with their
     * listener), so each list can be refreshed independently.
     */
    public void setData(final Iterable<Category> categories, final Iterable<AdagogoAd>
            ads, final AdagogoWebView.AdagogoInteractionListener listener) {
        if (categories != null) {
            mCategories = ImmutableList.copyOf(categories);
        }
        if (ads != null) {
            mAds = ImmutableList.copyOf(ads);
            mAdListener = listener;
        }
        // The rebuild always uses the stored lists, so a null argument above still yields a full
        // list.
        populate(mCategories, mAds, mAdListener);
    }

    private void populate(final Iterable<Category> categories,
                          final Iterable<AdagogoAd> ads,
                          final AdagogoWebView.AdagogoInteractionListener listener) {
        // Order matters: categories come first, then ads are inserted at their positions, and
        // weather is inserted last at its index.
        final ArrayList<FrontPageItem> items = new ArrayList<>();
        insertRowItemsForCategories(items, categories);
        addRowItemsForAds(items, ads, listener);
        if (mEnableWeather) {
            addRowItemForWeather(items);
        }
        mRowItems = ImmutableList.copyOf(items);
        mRows = createRowsFromItems(mRowItems);

        notifyDataSetChanged();
    }

    /**
     * Pairs items into rows. For example, C1, C2, W, C3 becomes [C1,C2], [W], [C3, Empty]. An item
     * followed by weather stays alone without padding, since the weather item must start its own
     * row. Only a trailing odd item gets an EmptyFrontPageItem.
     */
    private List<FrontPageItemRow> createRowsFromItems(final List<FrontPageItem> rowItems) {
        final ImmutableList.Builder<FrontPageItemRow> builder =
                ImmutableList.builder();
        final PeekingIterator<FrontPageItem> peekingIterator =
                Iterators.peekingIterator(rowItems.iterator());

        while (peekingIterator.hasNext()) {
            final FrontPageItem item = peekingIterator.next();
            final FrontPageItemRow row = new FrontPageItemRow();
            row.addItem(item);
            if (item.getItemType() == WeatherFrontPageItem.TYPE_ID) {
                //add only item since it will take up full width
            } else if (peekingIterator.hasNext()) {
                if (peekingIterator.peek().getItemType() != WeatherFrontPageItem.TYPE_ID) {
                    row.addItem(peekingIterator.next());
                }
            } else {
                row.addItem(EmptyFrontPageItem.create());
            }
            builder.add(row);
        }
        return builder.build();
    }

    private void addRowItemForWeather(final List<FrontPageItem> rowItems) {
        // With 6 items the weather lands at index 4, the fifth place; with 2 items it is appended
        // at index 2.
        final int index = Math.min(rowItems.size(), WEATHER_INDEX);
        final WeatherFrontPageItem item = WeatherFrontPageItem.create();
        if (mWeatherData != null) {
            item.updateWeather(mWeatherData);
        }
        rowItems.add(index, item);
    }

    private void addRowItemsForAds(final ArrayList<FrontPageItem> rowItems,
                                   final Iterable<AdagogoAd> ads, final
                                   AdagogoWebView.AdagogoInteractionListener listener) {
        // Throws NullPointerException on null, but populate passes mAds, which starts as an empty
        // list.
        Preconditions.checkNotNull(ads);
        Preconditions.checkNotNull(rowItems);
        if (!Iterables.isEmpty(ads)) {
            // The limit is the category count taken before any ad is inserted, and ads are
            // filtered with a predicate built from it.
            int maxItemCount = rowItems.size();
            final Predicate<AdagogoAd> adPositionCheck =
                    AdagogoAds.getMaxPositionPredicate(maxItemCount);
            final Iterable<AdagogoAd> adsToPlace =
                    Iterables.filter(ads, adPositionCheck);

            if (!Iterables.isEmpty(adsToPlace)) {
                for (AdagogoAd ad : adsToPlace) {
                    // Creative positions are 1-based, so position 1 goes to index 0. Each insert
                    // shifts the items after it, so later ads index into a list that already holds
                    // the earlier ones.
                    int insertAt = ad.getCreative().getPosition() - 1;
                    rowItems.add(insertAt, AdagogoClickableItem.create(ad, listener));
                }
            }
        }
    }

    /**
     * Inserts items at the end of the list for creating rows. Is regarded by
     * {@link #createRowsFromItems(List)}
     */
    private void insertRowItemsForCategories(final ArrayList<FrontPageItem> items,
                                             final Iterable<Category> categories) {
        // Adds one clickable item per category, in iteration order.
        for (Category cat : categories) {
            items.add(CategoryClickableItem.create(cat));
        }
    }

    public void updateWeather(final WeatherLocationData weatherLocationData) {
        // Ignored when weather is disabled. Otherwise the data is kept for future rebuilds and
        // applied to every weather item already built.
        if (mEnableWeather) {
            mWeatherData = weatherLocationData;
            for (final FrontPageItem item : mRowItems) {
                if (item instanceof WeatherFrontPageItem) {
                    ((WeatherFrontPageItem) item).updateWeather(mWeatherData);
                }
            }
        }
    }
}
