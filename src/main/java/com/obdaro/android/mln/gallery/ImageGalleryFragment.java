/*
 * Shows one gallery image, zoomable through PhotoView, above a footer holding a title and
 * description. The media item comes from the arguments under ARG_MEDIA_ITEM, as the pager adapter
 * sets them. onCreateView loads the image, fills the footer with the credit appended to the
 * description, and hides the footer when both texts are empty. Tapping the photo toggles the
 * footer with slide animations. isAnimating ignores taps until a slide-out ends, but on slide-in
 * only until it starts.
 */
package com.obdaro.android.mln.gallery;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryFragment extends Fragment {

	private static final String TAG = ImageGalleryFragment.class.getSimpleName();

	/**
	 * Separator placed between the description and the appended credit.
	 */
	private static final String CREDIT_SPACING = "\n\n";

	public static final String ARG_MEDIA_ITEM = TAG + ".ARG_MEDIA_ITEM";

	private MediaItem mMediaItem;
	@SuppressWarnings("unused")
	private Integer mImageOrder;
	private boolean mDescriptionVisible = false;
	private LinearLayout mFooterLayout;
	public static final int HIDE_FOOTER = 1;
	public static final int SHOW_FOOTER = 2;
	public static final int HIDE_DELAY = 7500;
	private boolean isAnimating = false;

	private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.showStubImage(R.drawable.tile_noimage).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The arguments must hold a media item under ARG_MEDIA_ITEM, or the image load below
		// throws.
		mMediaItem = (MediaItem) getArguments().getSerializable(ARG_MEDIA_ITEM);

		final View rootView = inflater.inflate(R.layout.gallery_item, container, false);

		final PhotoView photoView = (PhotoView) rootView.findViewById(R.id.image);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(mMediaItem.getEntry().getUrl(), photoView, mDefaultDisplayOptions);

		photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(final View view, final float xpos, final float ypos) {

				toggleFooter();

			}
		});

		mFooterLayout = (LinearLayout) rootView.findViewById(R.id.footerLayout);
		final FrameLayout descriptionLayout = (FrameLayout) rootView.findViewById(R.id.descriptionLayout);
		final TextView titleView = (TextView) rootView.findViewById(R.id.descriptionTitle);
		final TextView descriptionView = (TextView) rootView.findViewById(R.id.descriptionContent);

		String title = null;
		String desc = null;
		String credit = null;

		final MediaEntry mediaEntry = mMediaItem.getEntry();

		// With no entry, title, description and credit all stay null and the footer ends hidden.
		if (mediaEntry != null) {

			title = mediaEntry.getTitle();
			desc = mediaEntry.getDescription();
			credit = mediaEntry.getCredit();
		}

		// A description "A" with credit "B" becomes "A\n\nB", and a null description becomes just
		// "B". An empty but non-null description still gets the spacing, giving "\n\nB".
		if ((credit != null) && (credit.length() > 0)) {
			if (desc != null)
				desc = desc.concat(CREDIT_SPACING).concat(credit);
			else
				desc = credit;
		}

		// The description area is always made visible here; whether the footer shows at all is
		// decided further down.
		if ((descriptionLayout != null) && (descriptionLayout.getVisibility() != View.VISIBLE)) {
			descriptionLayout.setVisibility(View.VISIBLE);
		}

		// Becomes true when the title or the description has any text.
		boolean show = false;

		if ((title == null) || (title.length() == 0)) {
			titleView.setVisibility(View.GONE);
		} else {
			show = true;
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}

		if ((desc == null) || (desc.length() == 0)) {
			descriptionView.setVisibility(View.GONE);
		} else {
			show = true;
			descriptionView.setText(desc);
			descriptionView.setVisibility(View.VISIBLE);
		}

		mDescriptionVisible = show;

		// A footer with nothing to show starts hidden; later taps go through toggleFooter.
		if (!show)
			mFooterLayout.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onPause");
		mMediaItem.getOrder();
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause");
		mMediaItem.getOrder();
	}

	@SuppressWarnings("javadoc")
	public MediaItem getMediaItem() {
		return mMediaItem;
	}

	private void toggleFooter() {
		// Taps during an animation are ignored, so two animations never overlap on the footer.
		if (!isAnimating) {
			if (mFooterLayout.getVisibility() == View.VISIBLE) {
				hideFooter();
			} else {
				showFooter();
			}
		}
	}

	private void showFooter() {
		// If the fragment is detached, getActivity() returns null, and the exception is caught and
		// printed with the footer left as it was.
		try {
			final Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
					R.anim.gallery_footer_slidein);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
					// The footer must be visible for the slide-in to be drawn, so it is shown as
					// the animation starts. The flag clears here too, so a tap mid-slide can
					// already start a slide-out.
					mFooterLayout.setVisibility(View.VISIBLE);
					isAnimating = false;
				}
			});
			isAnimating = true;
			mFooterLayout.startAnimation(animation);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void hideFooter() {
		try {
			final Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
					R.anim.gallery_footer_slideout);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The footer stays visible until the slide-out ends; hiding it earlier would
					// cut off the animation.
					mFooterLayout.setVisibility(View.GONE);
					isAnimating = false;
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
				}
			});
			isAnimating = true;
			mFooterLayout.startAnimation(animation);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

}
