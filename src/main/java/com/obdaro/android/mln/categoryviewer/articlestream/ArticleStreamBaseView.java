/*
 * Provides the shared frame for article stream rows: a ViewGroup that places each child at
 * absolute x and y coordinates held in its own LayoutParams. Subclasses fill in those coordinates
 * while measuring, and onLayout then applies them. Child lookup is left to the subclass's
 * findChildViews and runs once, lazily, on the first of setItem, onMeasure or onLayout. The class
 * also holds the image-loading options, a per-view stub colour, and a listener that cross-fades a
 * loaded bitmap over the stub.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public abstract class ArticleStreamBaseView extends ViewGroup {

    /**
     * Caches in memory and on disc, scales exactly to the target view, and decodes as RGB_565,
     * which uses two bytes per pixel and has no alpha.
     */
    static final DisplayImageOptions DEFAULT_DISPLAY_OPTS = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    /**
     * Same as the default options without disc caching; the subclass uses these when the image is
     * already in the memory cache.
     */
    static final DisplayImageOptions MEM_ONLY_DISPLAY_OPTS = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .build();
    protected static final int[] STUB_COLORS = new int[]{
            R.drawable.blue,
            R.drawable.brown,
            R.drawable.green,
    };

    public ArticleStreamBaseView(Context context) {
        super(context);
    }

    public ArticleStreamBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleStreamBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Id of the item last bound; subclasses compare it with a new item to skip rebinding. It
     * starts at 0.
     */
    protected int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    private int itemId;
    private boolean inited = false;

    /**
     * Picks one of the three stub drawables from this view's hashCode, so a given view instance
     * keeps the same colour across rebinds.
     */
    public int getStubImageId() {
        return STUB_COLORS[Math.abs(hashCode()) % STUB_COLORS.length];
    }

    /**
     * The inited guard makes findChildViews run once per view, whichever of setItem, onMeasure or
     * onLayout comes first; an inflated view's children exist only after inflation, not in the
     * constructor.
     */
    public void init() {
        if (!inited) {
            findChildViews();
            inited = true;
        }
    }

    abstract protected void findChildViews();


    void setItem(StreamItem item) {
        init();
    }


    /**
     * Only ensures child lookup; subclasses call this, then measure their children and call
     * setMeasuredDimension themselves.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        init();

        // Each child is placed at the x and y its LayoutParams received during measuring, sized to
        // its measured width and height.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ArticleStreamBaseView.LayoutParams lp = (ArticleStreamBaseView.LayoutParams) child.getLayoutParams();
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    /**
     * Only this class's LayoutParams are accepted, so others are converted through
     * generateLayoutParams, and the cast in onLayout holds.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ArticleStreamBaseView.LayoutParams;
    }

    @Override
    protected ArticleStreamBaseView.LayoutParams generateDefaultLayoutParams() {
        return new ArticleStreamBaseView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ArticleStreamBaseView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ArticleStreamBaseView.LayoutParams(getContext(), attrs);
    }

    /**
     * Per-child layout information associated with ArticleStreamBaseView.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The location of the child within the view group.
         */
        int x, y;

        /**
         * Creates a new set of layout parameters with the specified width
         * and height.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Creates a new set of layout parameters from the given attributes.
         */
        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        /**
         * Changes the location value for this set of layout parameters.
         */
        public void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Conversion keeps only width and height; x and y start at 0.
     */
    @Override
    protected ArticleStreamBaseView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ArticleStreamBaseView.LayoutParams(p.width, p.height);
    }

    /**
     * Only onLoadingComplete acts; the other callbacks do nothing.
     */
    protected static class FadeListener implements ImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view instanceof ImageView) {
                Resources resources = view.getResources();
                Drawable currentDrawable = ((ImageView) view).getDrawable();
                // When the view already shows a drawable, such as the stub set before loading, a
                // 250 ms cross-fade runs from it to the new bitmap; otherwise the bitmap is set
                // directly.
                if (currentDrawable != null) {
                    Drawable[] arrayDrawable = new Drawable[2];
                    arrayDrawable[0] = (currentDrawable);
                    arrayDrawable[1] = new BitmapDrawable(resources, loadedImage);
                    TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
                    transitionDrawable.setCrossFadeEnabled(true);
                    ((ImageView) view).setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(250);
                } else {
                    ((ImageView) view).setImageBitmap(loadedImage);
                }

            }
        }
    }
}
