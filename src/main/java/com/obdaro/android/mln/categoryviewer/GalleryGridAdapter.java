/*
 * Supplies a grid with square image cells, one per media item, sized from the grid's measured
 * width and filled asynchronously by the shared Universal Image Loader instance. The item list is
 * held as an immutable copy that swapItems replaces in one step, so a swap only reaches the screen
 * after the caller calls notifyDataSetChanged. Each cell keeps in its tag the URL it last loaded,
 * which lets getView skip reloading a recycled cell that already shows the right image.
 */
package com.obdaro.android.mln.categoryviewer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/*
NOTE: This adapter operates on a special IGNORANCE_IS_BLISS principle.  When you call swapItems, the list on this adapter is replaced. This would mean that items at the same index, or a given view WILL change on next invalidation.
 */
public class GalleryGridAdapter extends BaseAdapter {
	private List<MediaItem> mItems = null;
	/**
	 * Shared by every cell: bitmaps are cached in memory and on disc, scaled exactly to the view
	 * bounds, and decoded as RGB_565, which takes two bytes per pixel instead of four.
	 */
	private final static DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();

	public GalleryGridAdapter(List<MediaItem> items) {
		// Copying means later changes to the caller's list do not reach the grid until swapItems
		// is called; a null list or a null element makes copyOf throw.
		mItems = ImmutableList.copyOf(items);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MediaItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView image;
		// A recycled view is reused only when it is an ImageView; anything else, including null,
		// is replaced by inflating the item layout.
		if (convertView instanceof ImageView) {
			image = (ImageView)convertView;
		} else {
			image = (ImageView)LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_grid_item_layout, parent, false);
		}
		final int desiredSize;
		final int parentWidth = parent.getMeasuredWidth();
		// Four cells per row, less a 10 px margin: a 1080 px parent gives round(270.0) - 10 = 260
		// px. Before the parent is measured its width is 0, giving -10, so nothing is loaded and
		// the tag stays unset for a later pass.
		int approxSize = Math.round(parentWidth / 4.0f);
		desiredSize = approxSize - 10;
		if (desiredSize > 0) {
			MediaItem mediaItem = getItem(position);
			if (mediaItem != null) {
				MediaEntry mediaEntry = mediaItem.getEntry();
				if (mediaEntry != null) {
					String imageUrl = mediaEntry.getUrl();

					// only reload when the view isn't already showing this url
					if (imageUrl != null &&
									!Objects.equal(imageUrl, image.getTag())) {
						// The cell is sized only when a new URL is loaded, so the loader can scale
						// the bitmap to those bounds.
						AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) image.getLayoutParams();
						if (layoutParams == null) {
							layoutParams = new AbsListView.LayoutParams(desiredSize, desiredSize);
						} else {
							layoutParams.width = desiredSize;
							layoutParams.height = desiredSize;
						}
						image.setLayoutParams(layoutParams);
						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(imageUrl, image, mDefaultDisplayOptions);
						// This tag is what the URL check compares against on the next call for
						// this view.
						image.setTag(imageUrl);
					}
				}
			}
		}
		return image;
	}
	public void swapItems(List<MediaItem> items) {
		mItems = ImmutableList.copyOf(items);
	}
}
