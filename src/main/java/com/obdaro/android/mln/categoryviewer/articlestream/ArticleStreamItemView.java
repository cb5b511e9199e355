/*
 * Lays out one article stream cell as a vertical stack it measures by hand: an optional border
 * text on top, then either a header image with a decoration badge and title drawn over it, or a
 * plain title, then an optional summary. setItem picks image mode or summary mode from whether the
 * item has an image URL and sets each child's visibility and text. onMeasure reads those
 * visibilities, measures each shown child and stores its x/y in its LayoutParams. findChildViews
 * must have filled the child fields before either runs, and itemId lets a recycled view skip
 * rebinding the same item.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.common.StringUtils;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.List;

public class ArticleStreamItemView extends ArticleStreamBaseView {

  /**
   * Id of the item last bound by setItem; it starts at 0 and is written only after a full bind, so
   * a matching id means the children already show that item.
   */
  private int itemId;
  private ImageView headerImage;
  private TextView headerDecorationText;
  private TextView headerImageTitle;
  private TextView articleSummaryTitle;
  private TextView articleSummary;
  private TextView mBorderText;

  public ArticleStreamItemView(Context context) {
    super(context);
  }

  public ArticleStreamItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ArticleStreamItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // The width comes from the spec size whatever its mode, and the final measured width is always
    // this value; the height only feeds the UNSPECIFIED child specs.
    final int parentSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int parentSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
    // Running y offset: each visible child is placed at the current value and then adds its
    // height, so children stack top to bottom in the order below.
    int placedVerticalHeight = 0;

    if (mBorderText.getVisibility() == View.VISIBLE) {
      measureChild(mBorderText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED));
      placedVerticalHeight += mBorderText.getMeasuredHeight();

      LayoutParams borderTextLayoutParams = (LayoutParams) mBorderText.getLayoutParams();
      borderTextLayoutParams.x = 0;
      borderTextLayoutParams.y = 0;
    }


    final Resources resources = getResources();
    final float imageWidthToHeightRatio = resources.getFraction(R.dimen.stream_image_width_to_height_ratio, 1, 1);
    // Image height is the width less the padding offsets, scaled by the resource ratio; e.g. 1080
    // px width, zero offsets and a 0.5 ratio give Math.round(540.0) = 540.
    final int imageHeight = Math.round((parentSpecWidth - getLeftPaddingOffset() - getRightPaddingOffset()) * imageWidthToHeightRatio);
    Log.d("NFC", "imageHeight = " + imageHeight);
    if (headerImage.getVisibility() == View.VISIBLE) {
      // measure the image
      measureChild(headerImage, MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

      // set image rendering location
      LayoutParams imageLayoutParams = (LayoutParams) headerImage.getLayoutParams();
      // The image sits below the border text, or at the top when the border is gone.
      imageLayoutParams.x = 0;
      imageLayoutParams.y = placedVerticalHeight;

      // if it exists, measure the decoration text
      if (headerDecorationText.getVisibility() == View.VISIBLE) {

        // set badge location
        measureChild(headerDecorationText, MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));
        LayoutParams layoutParams = (LayoutParams) headerDecorationText.getLayoutParams();
        // The badge overlays the image's top-left corner, offset by the margin resources, and does
        // not advance placedVerticalHeight.
        layoutParams.setXY(resources.getDimensionPixelOffset(R.dimen.stream_decoration_left_margin),
            resources.getDimensionPixelSize(R.dimen.stream_decoration_top_margin) + placedVerticalHeight);
      }

      // measure and set title rendering location
      if (headerImageTitle.getVisibility() == View.VISIBLE) {
        // The title is capped at the image height so it fits over the image.
        measureChild(headerImageTitle, MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));
        LayoutParams layoutParams = (LayoutParams) headerImageTitle.getLayoutParams();
        // Bottom-aligns the title inside the image: with a 40 px border, a 540 px image and a 100
        // px title, y = 540 - 100 + 40 = 480.
        layoutParams.setXY(0, (headerImage.getMeasuredHeight() - headerImageTitle.getMeasuredHeight()) + placedVerticalHeight);
      }

      // Only the image's height advances the stack, since the badge and title overlap it.
      placedVerticalHeight += headerImage.getMeasuredHeight();
    } else {

      // measure the article summary title
      measureChild(articleSummaryTitle, MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED));

      // Without an image, the plain title takes the image's slot at full width with unbounded
      // height.
      LayoutParams articleSummaryTitleLayoutParams = (LayoutParams) articleSummaryTitle.getLayoutParams();
      articleSummaryTitleLayoutParams.x = 0;
      articleSummaryTitleLayoutParams.y = placedVerticalHeight;

      placedVerticalHeight += articleSummaryTitle.getMeasuredHeight();
    }

    if (articleSummary.getVisibility() == View.VISIBLE) {

      // Measure remaining space for the article summary
      measureChild(articleSummary, MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED));

      // The summary goes below whichever header was placed, at full width; its height is capped by
      // the setMaxLines call in the mode setters.
      LayoutParams layoutParams = (LayoutParams) articleSummary.getLayoutParams();
      layoutParams.setXY(0, placedVerticalHeight);
      placedVerticalHeight += articleSummary.getMeasuredHeight();
    }

    // Total height is the stacked children plus bottom padding; e.g. border 40 + image 540 +
    // summary 200 + padding 16 = 796. Top padding is not added here.
    setMeasuredDimension(parentSpecWidth, getPaddingBottom() + placedVerticalHeight);
  }

  public int getExistingItemId() {
    return itemId;
  }

  /**
   * Image mode shows the header image, hides the plain title, and puts the title text on the image
   * overlay when there is one.
   */
  private void enableImageTitleMode(StreamItem item) {
    headerImage.setVisibility(View.VISIBLE);
    articleSummaryTitle.setVisibility(View.GONE);

    if (item.getTitle().isPresent()) {
      headerImageTitle.setVisibility(View.VISIBLE);
      headerImageTitle.setText(item.getTitle().get());
    } else {
      headerImageTitle.setVisibility(View.GONE);
    }

    if (item.getImageUrl().isPresent()) {
      final String img = item.getImageUrl().get();
      // A placeholder picked from the URL length shows until the real image arrives; e.g. a
      // 47-character URL gives 47 % 3 = 2. With no URL, the base view's stub id is used instead.
      headerImage.setImageResource(STUB_COLORS[img.length() % 3]);
      final ImageLoader imgLoader = ImageLoader.getInstance();
      // When the memory cache already holds an entry for this URI, the image is shown with
      // MEM_ONLY_DISPLAY_OPTS and no FadeListener; otherwise it loads with DEFAULT_DISPLAY_OPTS
      // and a FadeListener.
      final List<String> memoryKeys = MemoryCacheUtil.findCacheKeysForImageUri(img, imgLoader.getMemoryCache());
      if (memoryKeys.isEmpty()) {
        imgLoader.displayImage(img, headerImage, DEFAULT_DISPLAY_OPTS, new FadeListener());
      } else {
        imgLoader.displayImage(img, headerImage, MEM_ONLY_DISPLAY_OPTS);
      }
    } else {
      headerImage.setImageResource(getStubImageId());
    }

    final Resources res = getResources();
    // Max lines and padding are reset on every bind because a recycled view may still carry the
    // other mode's values.
    articleSummary.setMaxLines(res.getInteger(R.integer.stream_w_img_summary_max_lines));
    articleSummary.setPadding(res.getDimensionPixelSize(R.dimen.stream_summary_left_padding),
        res.getDimensionPixelSize(R.dimen.stream_summary_top_padding),
        res.getDimensionPixelSize(R.dimen.stream_summary_right_padding),
        res.getDimensionPixelSize(R.dimen.stream_summary_bottom_padding));
  }

  /**
   * Summary mode hides every image-related child, the badge included, which is why setItem calls
   * setDecorationText only in image mode.
   */
  private void enableSummaryTitleMode(StreamItem item) {
    headerImage.setVisibility(View.GONE);
    headerImageTitle.setVisibility(View.GONE);
    headerDecorationText.setVisibility(View.GONE);

    if (item.getTitle().isPresent()) {
      articleSummaryTitle.setVisibility(View.VISIBLE);
      articleSummaryTitle.setText(item.getTitle().get());
    } else {
      articleSummaryTitle.setVisibility(View.GONE);
    }

    final Resources res = getResources();
    articleSummary.setMaxLines(res.getInteger(R.integer.stream_wo_img_summary_max_lines));
    articleSummary.setPadding(res.getDimensionPixelSize(R.dimen.stream_summary_left_padding),
        // we have no need for this in this mode
        0,
        res.getDimensionPixelSize(R.dimen.stream_summary_right_padding),
        res.getDimensionPixelSize(R.dimen.stream_summary_bottom_padding));
  }

  @Override
  protected void findChildViews() {
    // Must run before measuring or binding, since onMeasure and the mode setters use these fields
    // without null checks.
    setBackgroundResource(R.drawable.articlestream_item_background);
    mBorderText = (TextView) findViewById(R.id.borderText);
    headerImage = (ImageView) findViewById(R.id.headerImage);
    headerImageTitle = (TextView) findViewById(R.id.headerImageTitle);

    articleSummaryTitle = (TextView) findViewById(R.id.articleSummaryTitle);
    articleSummary = (TextView) findViewById(R.id.articleSummary);
    headerDecorationText = (TextView) findViewById(R.id.decorationText);
  }

  @Override
  public void setItem(StreamItem item) {
    super.setItem(item);

    // Rejects a null item with NullPointerException before the id comparison.
    Preconditions.checkNotNull(item);
    // Rebinding happens only for a different id, so a recycled view shown again for the same item
    // does not restart image loading.
    if (itemId != item.getId()) {

      if (item.getImageUrl().isPresent()) {
        enableImageTitleMode(item);
        setDecorationText(item);
      } else {
        enableSummaryTitleMode(item);
      }

      final Resources res = getContext().getResources();
      setSummary(item, res);
      setBorderText(item);
      // Stored last, so if binding throws partway, the old id stays and the next call retries the
      // bind.
      itemId = item.getId();
    }
  }

  private void setSummary(StreamItem item, Resources res) {
    if (item.getDescription().isPresent()) {
      final String summary = item.getDescription().get();
      articleSummary.setVisibility(View.VISIBLE);
      // Truncates to 800 characters before collapsing whitespace. A 1200-character description
      // keeps its first 800, and the text may shrink further when runs of two or more
      // whitespace-class characters become one space; a single whitespace character is left as it
      // is.
      final int safeMax = Math.min(summary.length(), 800);
      String cleanedSummary = summary.substring(0, safeMax);
      cleanedSummary = cleanedSummary.replaceAll(StringUtils.WHITESPACE_CHARCLASS + "{2,}", " ");

      articleSummary.setText(cleanedSummary);
    } else {
      articleSummary.setVisibility(View.GONE);
    }
  }

  /**
   * The badge shows the message and icon when a message is present and is hidden otherwise.
   */
  private void setDecorationText(StreamItem item) {
    if (item.getDecorationMessage().isPresent()) {
      headerDecorationText.setVisibility(View.VISIBLE);
      headerDecorationText.setText(item.getDecorationMessage().get());
      // An item without an icon clears the one a recycled view may still show (0 is none).
      headerDecorationText.setCompoundDrawablesWithIntrinsicBounds(item.getDecorationIconId().or(0), 0, 0, 0);
    } else {
      headerDecorationText.setVisibility(View.GONE);
    }
  }

  /**
   * The border text does not depend on the mode; onMeasure gives it the top slot only when it is
   * visible.
   */
  private void setBorderText(StreamItem item) {
    if (item.getBorderMessage().isPresent()) {
      mBorderText.setVisibility(View.VISIBLE);
      mBorderText.setText(item.getBorderMessage().get());
    } else {
      mBorderText.setVisibility(View.GONE);
    }
  }

}
