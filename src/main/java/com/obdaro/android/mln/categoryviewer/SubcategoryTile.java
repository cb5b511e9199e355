/*
 * Inflates a fixed layout into itself and offers setSubcategoryData, which can be called again on
 * a reused tile. The title's text and color follow the selected flag, which is also set as the
 * view's own selected state, and the image is loaded through the shared ImageLoader. The image
 * view's tag holds the URL already requested, so rebinding the same subcategory starts no new
 * load.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * One tile of the subcategory bar: the subcategory's name over its image, drawn differently when
 * it is the selected one.
 */
public class SubcategoryTile extends FrameLayout {
    /**
     * Shared by all tiles: images are cached in memory and on disk, scaled exactly to the view and
     * decoded as RGB_565, two bytes per pixel with no alpha.
     */
    private static final DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final TextView mTitle;
    private final ImageView mImage;

    public SubcategoryTile(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.categoryviewer_subcat_list_tile, this, true);
        setBackgroundResource(R.drawable.categoryviewer_subcat_tile_bg);
        mTitle = (TextView) findViewById(R.id.itemTitle);
        mImage = (ImageView) findViewById(R.id.itemImage);
    }

    public void setSubcategoryData(Subcategory subcategory, boolean selected) {
        mTitle.setText(subcategory.getName());
        mTitle.setTextColor(getResources().getColor(selected
                ? R.color.categoryviewer_subcat_list_font_color_selected
                : R.color.categoryviewer_subcat_list_font_color_not_selected));
        setSelected(selected);

        final String imageUrl = subcategory.getImageUrl();
        // With no URL the image is cleared, its tag reset so a later URL loads again, and the view
        // collapsed so the title has the tile.
        if (Strings.isNullOrEmpty(imageUrl)) {
            mImage.setImageDrawable(null);
            mImage.setTag(null);
            mImage.setVisibility(View.GONE);
        } else {
            mImage.setVisibility(View.VISIBLE);
            // A recycled tile already showing this image keeps it.
            if (!Objects.equal(imageUrl, mImage.getTag())) {
                ImageLoader.getInstance().displayImage(imageUrl, mImage, mDisplayOptions);
                mImage.setTag(imageUrl);
            }
        }
    }
}
