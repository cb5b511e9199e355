package com.obdaro.android.mln.images;

import android.content.Context;

/**
 * An image tile that takes the width it is given and sets its own height from it.
 */
public class FitWidthImageTileView extends ImageTileView {

    public FitWidthImageTileView(final Context context, final int layout, final int titleId, final int imageId) {
        super(context, layout, titleId, imageId);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = getApproxHeight(width);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
