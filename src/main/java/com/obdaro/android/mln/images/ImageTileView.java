package com.obdaro.android.mln.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * A tile with an image and a title over it, inflated from the layout given to the constructor. The
 * image loads through the shared image loader, with the no-image art until it arrives or when it
 * fails.
 */
public class ImageTileView extends FrameLayout {
    /**
     * Tiles are 4:3, so the height is three quarters of the width.
     */
    private static final float HEIGHT_TO_WIDTH = 0.75f;

    private static final DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.tile_noimage)
            .showImageForEmptyUri(R.drawable.tile_noimage)
            .showImageOnFail(R.drawable.tile_noimage)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final TextView mTitle;
    private final ImageView mImage;

    public ImageTileView(final Context context, final int layout, final int titleId, final int imageId) {
        super(context);
        LayoutInflater.from(context).inflate(layout, this, true);
        mTitle = (TextView) findViewById(titleId);
        mImage = (ImageView) findViewById(imageId);
    }

    /**
     * The tile height for a tile of the given width, e.g. 300 for 400.
     */
    public static int getApproxHeight(final int width) {
        return Math.round(width * HEIGHT_TO_WIDTH);
    }

    public void setTitle(final String title) {
        mTitle.setText(title);
    }

    public void loadImageUrl(final String url) {
        ImageLoader.getInstance().displayImage(url, mImage, mDisplayOptions);
    }

    /**
     * The image loader decodes the image at no more than this size.
     */
    public void setRequestableSize(final int width, final int height) {
        mImage.setMaxWidth(width);
        mImage.setMaxHeight(height);
    }
}
