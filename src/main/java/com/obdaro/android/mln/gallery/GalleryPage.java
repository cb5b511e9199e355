/*
 * An ImageView that fills its parent and loads one media item's image URL through the shared
 * Universal Image Loader, showing a stub image until it arrives. It attaches PhotoView's zoom
 * handling. All the work happens in the constructor, and tapping the photo does nothing.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryPage extends ImageView {
    private static final String TAG = GalleryPage.class.getSimpleName();

    private String						mImageUrl       = null;

    /**
     * Shared by every page: memory and disc caching, exact scaling, and RGB_565 at 2 bytes per
     * pixel instead of 4, so a 1000x1000 image takes about 2 MB rather than 4 MB.
     */
    private static final DisplayImageOptions    mDefaultDisplayOptions =
            new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showStubImage(R.drawable.tile_noimage)
                    .cacheOnDisc(true)
                    .imageScaleType( ImageScaleType.EXACTLY )
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

    public GalleryPage(Context context, MediaItem mediaItem) {
        super(context);

        // The media item and its entry must be non-null, or the constructor throws
        // NullPointerException.
        MediaEntry entry = mediaItem.getEntry();

        mImageUrl = entry.getUrl();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(mImageUrl, this, mDefaultDisplayOptions);

        // Wraps this view so pinch and double-tap zoom apply to the loaded image.
        PhotoViewAttacher attacher =
                new PhotoViewAttacher(this);

        attacher.setOnPhotoTapListener(new PhotoTapListener());
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float xpos, float ypos) {
        }

    }

}
