package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable (PhotoView) pages. A pinch that ends while the pager is intercepting can
 * leave the pager with a pointer index the event no longer has, and ViewPager then throws
 * IllegalArgumentException; such an event is simply not intercepted.
 */
public class ZoomableImageViewPager extends ViewPager {

    public ZoomableImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
