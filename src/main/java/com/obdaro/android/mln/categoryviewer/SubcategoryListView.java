/*
 * Places one child per adapter position side by side from left to right and scrolls them sideways
 * by a pixel offset. Touches go to a GestureDetector: drags move the offset directly, flings start
 * a Scroller that a posted runnable steps each frame, and taps find the child under the finger and
 * call setSelection. Children are rebound in onMeasure when the data is marked stale or the child
 * count differs from the adapter count. onLayout first applies any pending reveal of the
 * selection, then clamps the offset and places the children. After each bind the child index
 * equals the adapter position, which the tap handler and getSelectedView rely on.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontal strip of the adapter's views that scrolls sideways. A tap selects a view; the
 * adapter is asked again for every view whenever the selection changes, so each view can show
 * whether it is the selected one.
 */
public class SubcategoryListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Change and invalidation only mark the children stale and request layout; the rebind itself
     * happens in the next onMeasure.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };
    /**
     * Set by the observer and by setAdapter, and cleared at the end of bindChildren.
     */
    private boolean mDataChanged = false;
    /**
     * An adapter position, which is also the child index; INVALID_POSITION after setAdapter.
     */
    private int mSelectedPosition = INVALID_POSITION;
    private boolean mScrollToSelection = false;
    /**
     * Set by setSelection and consumed by the next onLayout, because revealSelection needs
     * measured child widths and the view's width, which only exist after a measure pass.
     */
    private boolean mPendingScrollToSelection = false;
    /**
     * How far the strip is scrolled, in pixels from its start.
     */
    private int mScrollOffset = 0;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Each frame moves the strip to the scroller's current x and posts itself again while
     * computeScrollOffset reports the fling still running; onDown ends it with forceFinished.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollStripTo(mScroller.getCurrX());
                post(this);
            }
        }
    };

    public SubcategoryListView(Context context) {
        this(context, null);
    }

    public SubcategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stopping a running fling on touch-down lets the new tap or drag take over;
                // returning true is what makes the detector receive the rest of the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a drag starts, the parent is kept from taking over the horizontal motion.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the current x, so dragging left grows the
                // offset and reveals later children: offset 100, finger moves 12 px left, new
                // offset 112, then clamped.
                scrollStripTo(mScrollOffset + Math.round(distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because the offset moves opposite to the finger; the
                // fling's range 0 to getMaxScrollOffset keeps the runnable from passing either
                // end.
                mScroller.fling(mScrollOffset, 0, Math.round(-velocityX), 0, 0, getMaxScrollOffset(), 0, 0);
                post(mFlingRunnable);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Child bounds are in this view's coordinates and already shifted by the scroll,
                // so the tap's x compares with them directly; a tap in the padding or past the
                // last child selects nothing.
                final int x = Math.round(e.getX());
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        setSelection(i);
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering stops the old adapter's changes from marking this view stale.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Selection and scroll are reset and all old children dropped, so bindChildren reuses
        // nothing from the previous adapter.
        mSelectedPosition = INVALID_POSITION;
        mScrollOffset = 0;
        removeAllViewsInLayout();
        mDataChanged = true;
        requestLayout();
    }

    /**
     * When set, every change of selection scrolls the selected view fully into sight.
     */
    public void setScrollToSelection(boolean scrollToSelection) {
        mScrollToSelection = scrollToSelection;
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getSelectedView() {
        // Relies on child index matching position; null with no selection or before that
        // position's child is bound.
        if (mSelectedPosition == INVALID_POSITION || mSelectedPosition >= getChildCount()) {
            return null;
        }
        return getChildAt(mSelectedPosition);
    }

    /**
     * Rebinds every view, and tells the item-selected listener when the position changed.
     */
    @Override
    public void setSelection(int position) {
        // Children are rebound at once rather than at layout, so every view shows the new selected
        // state before the listener runs. The listener fires only on a real change to an in-range
        // position; a position of -1 or past the count clears the selection silently, and
        // reselecting the same position still rebinds and may reveal again.
        final boolean changed = position != mSelectedPosition;
        mSelectedPosition = position;
        bindChildren();
        if (mScrollToSelection) {
            mPendingScrollToSelection = true;
        }
        requestLayout();

        final OnItemSelectedListener listener = getOnItemSelectedListener();
        if (changed && listener != null && mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
            listener.onItemSelected(this, getChildAt(position), position, mAdapter.getItemId(position));
        }
    }

    /**
     * Asks the adapter for one view per position, handing back the view already at that position
     * so it can be reused.
     */
    private void bindChildren() {
        // When the adapter returns a different view, the old one is removed and the new one
        // inserted at the same index, keeping index equal to position; children past the count are
        // removed, e.g. shrinking from 5 to 3 rebinds 0 to 2 and drops 3 and 4.
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final View old = i < getChildCount() ? getChildAt(i) : null;
            final View child = mAdapter.getView(i, old, this);
            if (child != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                addViewInLayout(child, i, params, true);
            }
            // Set on every pass because a reused view may still carry the previous selection.
            child.setSelected(i == mSelectedPosition);
        }
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
        mDataChanged = false;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children without their own params take their natural width and the full height.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The count check also rebinds children that drifted from the adapter without an observer
        // callback.
        if (mDataChanged || getChildCount() != (mAdapter == null ? 0 : mAdapter.getCount())) {
            bindChildren();
        }
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int childrenHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final ViewGroup.LayoutParams params = child.getLayoutParams();
            // Width is unconstrained unless a child asks for an exact width, since the strip
            // scrolls instead of squeezing its children.
            final int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int childHeightSpec;
            if (params.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                // Children that wrap or match height are bounded by the height left after padding.
                childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(availableHeight, 0), MeasureSpec.AT_MOST);
            }
            child.measure(childWidthSpec, childHeightSpec);
            childrenHeight = Math.max(childrenHeight, child.getMeasuredHeight());
        }

        // Width is the spec's size in every mode; height is the tallest child plus padding,
        // replaced by an exact spec and capped by an AT_MOST one: tallest 80, padding 4 and 4,
        // gives 88, or 60 under AT_MOST 60.
        int height = childrenHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Reveal runs before the clamp, so any offset it sets past the end is pulled back into
        // range.
        if (mPendingScrollToSelection) {
            mPendingScrollToSelection = false;
            revealSelection();
        }
        // The content or the view's width may have changed since the offset was set, so it is
        // clamped again here.
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, getMaxScrollOffset()));
        int x = getPaddingLeft() - mScrollOffset;
        final int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private int getContentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    private int getMaxScrollOffset() {
        // Three children of 100 px in a 250 px view with 10 px padding each side leave 230
        // visible, so the maximum offset is 70; content narrower than the visible width gives 0
        // and no scrolling.
        return Math.max(0, getContentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    /**
     * Moves the strip the least distance that shows the whole selected view.
     */
    private void revealSelection() {
        // Start is the sum of widths before the selection: widths 100, 100, 100, visible 230,
        // offset 0, selecting 2 gives start 200, end 300 > 230, so offset 70; selecting 0 then
        // gives start 0 < 70, so offset 0.
        if (mSelectedPosition < 0 || mSelectedPosition >= getChildCount()) {
            return;
        }
        int start = 0;
        for (int i = 0; i < mSelectedPosition; i++) {
            start += getChildAt(i).getMeasuredWidth();
        }
        final int end = start + getChildAt(mSelectedPosition).getMeasuredWidth();
        final int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (start < mScrollOffset) {
            mScrollOffset = start;
        } else if (end > mScrollOffset + visibleWidth) {
            mScrollOffset = end - visibleWidth;
        }
    }

    private void scrollStripTo(int offset) {
        // Children are shifted in place with offsetLeftAndRight instead of a new layout, so drags
        // and flings redraw without a measure pass; dx is negative when the offset grows, moving
        // children left.
        final int clamped = Math.max(0, Math.min(offset, getMaxScrollOffset()));
        if (clamped != mScrollOffset) {
            final int dx = mScrollOffset - clamped;
            mScrollOffset = clamped;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(dx);
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's listener returns true for every gesture it handles; only events it does
        // not consume fall through to the default handling.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
