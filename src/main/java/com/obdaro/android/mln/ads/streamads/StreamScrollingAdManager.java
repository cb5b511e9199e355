/*
 * Scroll listener for an article list. It tracks the visible item range and scroll direction,
 * tells visible StreamItems they are on screen, and tells a VisibleAdObserver when no placed ad
 * lies in or next to that range. onScroll feeds updateVisibleItems, which stores the range. While
 * changeVisibility has marked the list visible and the list has items, it also runs
 * notifyItemsOfVisibility and checkAdVisibility. placeAd records ads by list position and re-arms
 * the observer call, and getSuggestedAdPosition proposes the next position from the stored range
 * and direction.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class StreamScrollingAdManager implements AbsListView.OnScrollListener {

    private static final String TAG = StreamScrollingAdManager.class.getSimpleName();

    /**
     * Context, delegate and observer are held weakly; once one has been collected, calls to it are
     * silently skipped.
     */
    private final WeakReference<Context> wContext;
    private final WeakReference<AbsListView.OnScrollListener> wDelegate;
    private final WeakReference<VisibleAdObserver> wObserver;
    private final String mCatId;
    private final String mSubcatId;
    /**
     * Ads keyed by list position; the map is replaced, never modified, on each placeAd.
     */
    private Map<Integer,StreamItem> adHolder = ImmutableMap.of();
    private List<Integer> mNearestAdDistanceByIndex = ImmutableList.of();
    /**
     * These four stay at -1 until the first onScroll stores a real range.
     */
    private int mLastCheckedFirstIndex = -1;
    private int mLastCheckedLastIndex = -1;
    private int mLastCheckedVisibleItemCount = -1;
    private int mLastCheckedTotal = -1;
    private int mLastScrollState = SCROLL_STATE_IDLE;
    /**
     * True until the observer has been told once; placeAd sets it back so that a later gap can be
     * reported again.
     */
    private boolean mShouldNotify = true;
    private boolean mVisible = false;
    private ScrollDirection mLastCheckedScrollDirection = ScrollDirection.UNKNOWN;


    enum ScrollDirection {
        UNKNOWN,
        DOWN,
        UP;
    }

    public interface VisibleAdObserver {
        void onNoAdsVisible();
    }

    public <T extends Context & VisibleAdObserver> StreamScrollingAdManager (final T parent, final int maxAdCount, final int minimumSpacing, final String catId, final String subcatId ) {
        // parent serves as both context and observer, and no delegate is set.
        this( parent, parent, null, catId, subcatId );
    }

    public StreamScrollingAdManager ( final Context context, final VisibleAdObserver observer, final String catId, final String subcatId ) {
        this( context, observer, null, catId, subcatId );
    }

    public StreamScrollingAdManager ( final Context context, final VisibleAdObserver observer, final AbsListView.OnScrollListener delegate, final String catId, final String subcatId ) {
        Preconditions.checkNotNull( context );

        wContext = new WeakReference<Context>( context );
        wDelegate = new WeakReference<AbsListView.OnScrollListener>( delegate );
        wObserver = new WeakReference<VisibleAdObserver>( observer );

        mCatId = Preconditions.checkNotNull( catId );
        mSubcatId = Preconditions.checkNotNull( subcatId );

    }

    public void placeAd ( final int position, final StreamItem ad ) {
        final ImmutableMap.Builder<Integer, StreamItem> builder = ImmutableMap.builder();
        builder.putAll( adHolder );
        // ImmutableMap.Builder rejects a null ad, and build() throws IllegalArgumentException if
        // the position already holds an ad, so each position can be placed only once.
        builder.put( position, ad );
        adHolder = builder.build();
        mShouldNotify = true;
    }

    public Map<Integer,StreamItem> getAds () {
        return adHolder;
    }

    /**
     * With ads placed, the base index is one past the first visible item when the last scroll was
     * UP, and one past the last visible item otherwise. With no ads, it is the first visible item
     * for UP, and otherwise the second visible item capped at the last. Example: range 3..7,
     * direction DOWN, no ads gives min(7, 4) = 4. Before any scroll every index is -1, which gives
     * -1 with no ads and 0 with ads.
     */
    public int getSuggestedAdPosition () {
        int index;

        if ( adHolder.size() > 0 ) {
            if ( mLastCheckedScrollDirection.equals( ScrollDirection.UP ) ) {
                index = mLastCheckedFirstIndex + 1;
            } else {
                index = mLastCheckedLastIndex + 1;
            }
        } else {
            if ( mLastCheckedScrollDirection.equals( ScrollDirection.UP ) ) {
                index = mLastCheckedFirstIndex;
            } else {
                index = Math.min( mLastCheckedLastIndex, mLastCheckedFirstIndex + 1 );
            }
        }

        // Steps past occupied positions, upward for UP and downward otherwise, but only while the
        // index lies in 0..last visible. Example: range 3..7, direction UP, ads at 4 and 5 moves 4
        // to 5 to 6 and returns 6.
        while ( adHolder.containsKey( index ) && index >= 0 && index <= mLastCheckedLastIndex ) {
            if ( mLastCheckedScrollDirection.equals( ScrollDirection.UP ) ) {
                index = index + 1;
            } else {
                index = index - 1;
            }
        }

        return index;
    }

    public int getFirstVisiblePosition () {
        return mLastCheckedFirstIndex;
    }

    public int getLastVisiblePosition () {
        return mLastCheckedLastIndex;
    }

    /**
     *
     * Calculates whether there has been a change in the currently visible items
     * in this view or not.
     */
    private void updateVisibleItems (AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        boolean diffFirstItem = false;
        if ( firstVisibleItem != mLastCheckedFirstIndex ) {
            diffFirstItem = true;
        }
        boolean diffLastItem = false;
        // The last visible index is first + max(0, count - 1): first 10 with 5 visible gives 14,
        // and a count of 0 gives just 10.
        if ( (firstVisibleItem + Math.max( 0, visibleItemCount - 1 )) != mLastCheckedLastIndex ) {
            diffLastItem = true;
        }

        if ( diffFirstItem || diffLastItem ) {

            printDebug( firstVisibleItem, firstVisibleItem + Math.max( 1, visibleItemCount - 1 ) );

            final ScrollDirection direction;

            final ScrollDirection lastCheckedScrollDirection = mLastCheckedScrollDirection;
            // The direction is UP when the first index moved back, or when first + count fell
            // below the old last index. Otherwise it is DOWN. Example: old range 10..14, new first
            // 10 with 3 visible gives 13 < 14, so UP. With non-negative indices, the first call,
            // made against the initial -1 values, is always DOWN.
            if ( firstVisibleItem < mLastCheckedFirstIndex ) {
                direction = ScrollDirection.UP;
            } else {
                if ( (firstVisibleItem + visibleItemCount) < mLastCheckedLastIndex ) {
                    direction = ScrollDirection.UP;
                } else {
                    direction = ScrollDirection.DOWN;
                }
            }

            mLastCheckedFirstIndex = firstVisibleItem;
            mLastCheckedLastIndex = firstVisibleItem + Math.max( 0, visibleItemCount - 1 );
            mLastCheckedVisibleItemCount = visibleItemCount;
            mLastCheckedScrollDirection = direction;


        }
        // The total can change while the visible range stays the same (a list cleared, or grown
        // from none to one item).
        mLastCheckedTotal = totalItemCount;

        // Items and ads are checked on every scroll callback, even when the range has not changed,
        // but only while the list is marked visible and has items.
        if ( mLastCheckedTotal > 0 && mVisible ) {
            notifyItemsOfVisibility( view, mLastCheckedFirstIndex, mLastCheckedLastIndex );
            checkAdVisibility();
        } else {
            Log.d( TAG, "Not visible or no items: (visible: " + mVisible + ", items: " + mLastCheckedTotal + ")" );
        }

    }

    private void notifyItemsOfVisibility(AbsListView view, final int firstChild, final int lastChild) {


        // getChildAt takes an index among the current children, so i - firstChild maps list
        // position i to its child view. Only items that are StreamItems are told.
        for ( int i = firstChild; i <= lastChild; i++ ) {

            final Object o = view.getItemAtPosition( i );
            if ( o instanceof StreamItem ) {
                ((StreamItem) o).onVisible( view.getChildAt(i - (firstChild)), mCatId, mSubcatId, i );
            }

        }

    }

    private void checkAdVisibility() {

        boolean isAdVisible = false;

        if ( !adHolder.isEmpty() ) {

            final TreeSet<Integer> adKeys = Sets.newTreeSet( adHolder.keySet() );
            // The range is widened by one on each side, so an ad just off screen still counts:
            // with 3..7 visible, an ad at 8 counts but one at 9 does not.
            final NavigableSet<Integer> visibleAds = adKeys.subSet(mLastCheckedFirstIndex - 1, true, mLastCheckedLastIndex + 1, true );

            Log.d( TAG, "Ads visible : " + (mLastCheckedFirstIndex - 1) + " < " + Arrays.toString( visibleAds.toArray() ) + " > " + (mLastCheckedLastIndex + 1) );

            if ( !visibleAds.isEmpty() ) {
                isAdVisible = true;
            } else {
                isAdVisible = false;
            }

        }

        // The observer is told at most once per placeAd, and the flag is cleared even when the
        // observer has been collected. With no ads placed, the first check that sees items always
        // notifies.
        if ( mLastCheckedTotal > 0 && !isAdVisible && mShouldNotify ) {
            final VisibleAdObserver observer = wObserver.get();
            if ( null != observer ) {
                Log.d( TAG, "Notifying no ads visible!" );
                observer.onNoAdsVisible();
            }
            mShouldNotify = false;
        }
    }

    private void printDebug ( final int incomingFirst, final int incomingLast ) {

        Log.d( TAG, String.format("Existing: F(%d) L(%d) T(%s) D(%s)", mLastCheckedFirstIndex, mLastCheckedLastIndex, mLastCheckedTotal, mLastCheckedScrollDirection) );
        Log.d( TAG, String.format("Incoming: F(%d) L(%d)", incomingFirst, incomingLast ) );

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // State is updated before the delegate sees the event, so a delegate that calls
        // getSuggestedAdPosition or the visible-position getters gets the new range.
        updateVisibleItems( view, firstVisibleItem, visibleItemCount, totalItemCount );

        final AbsListView.OnScrollListener delegate = wDelegate.get();
        if ( delegate != null ) {
            delegate.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        mLastScrollState = scrollState;

        final AbsListView.OnScrollListener delegate = wDelegate.get();
        if ( delegate != null ) {
            delegate.onScrollStateChanged( view, scrollState );
        }
    }

    public void changeVisibility( AbsListView view, final boolean visible ) {

        // Repeated calls with the same value do nothing. Becoming visible replays notifications
        // for the stored range without reading the view's current positions; becoming hidden only
        // stops the checks in updateVisibleItems.
        if ( visible != mVisible ) {
            mVisible = visible;
            if ( mVisible && mLastCheckedTotal > 0 ) {
                notifyItemsOfVisibility( view, mLastCheckedFirstIndex, mLastCheckedLastIndex );
                checkAdVisibility();
            }
        }
    }
}
