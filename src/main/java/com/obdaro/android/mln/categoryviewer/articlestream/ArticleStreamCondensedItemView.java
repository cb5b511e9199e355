/*
 * Renders one compact article row: an optional border line across the top, then a left text column
 * that stacks decoration text, title and summary downward, and an optional image on the right.
 * setItem fills the child views and the hasImage, hasTitle and hasText flags from a StreamItem,
 * then requests layout. onMeasure reads those flags to size the image and fit as many text lines
 * as the remaining height allows, writing each child's position into its LayoutParams for the base
 * class's onLayout. Images load through the shared ImageLoader and fade in only when they are not
 * already in the memory cache.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.common.views.ViewUtils;
import com.obdaro.android.common.StringUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.List;

public class ArticleStreamCondensedItemView extends ArticleStreamBaseView {
    private String TAG = ArticleStreamCondensedItemView.class.getSimpleName();
    private ImageView mImage;
    private TextView mArticleText;
    private TextView mTitleText;
    private TextView mDecorationText;
    private TextView mBorderText;
    /**
     * Set by setItem, and by findChildViews in edit mode, then read by onMeasure to decide which
     * children get space.
     */
    private boolean hasImage = false;
    private boolean hasText = false;
    private boolean hasTitle = false;


    public ArticleStreamCondensedItemView(Context context) {
        super(context);
    }

    public ArticleStreamCondensedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ArticleStreamCondensedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findChildViews() {
        mBorderText = (TextView) findViewById(R.id.borderText);
        mImage = (ImageView) findViewById(R.id.headerImage);
        mTitleText = (TextView) findViewById(R.id.articleSummaryTitle);
        mArticleText = (TextView) findViewById(R.id.articleSummary);
        mDecorationText = (TextView) findViewById(R.id.decorationText);
        // A layout editor preview has no item, so a sample icon gives the image slot some content.
        if (isInEditMode()) {
            hasImage = true;
            mImage.setVisibility(View.VISIBLE);
            mImage.setImageResource(R.drawable.icon);
        }
    }


    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentSpecHeight = MeasureSpec.getSize(heightMeasureSpec);


        int textMaxWidth = parentSpecWidth;
        int fullItemHeight = 0;
        int placedVerticalHeight = 0;

        if (mBorderText.getVisibility() == View.VISIBLE) {
            // The border's height is unbounded so it takes what its text needs, and it sits above
            // everything else.
            measureChild(mBorderText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED));
            placedVerticalHeight = mBorderText.getMeasuredHeight();
            fullItemHeight += mBorderText.getMeasuredHeight();
        }
        // The position is set even when the border is hidden, because onLayout places every child.
        ArticleStreamBaseView.LayoutParams borderTextLayoutParams = (ArticleStreamBaseView.LayoutParams) mBorderText.getLayoutParams();
        borderTextLayoutParams.x = 0;
        borderTextLayoutParams.y = 0;

        // The row body is at least a quarter of the width tall: a width of 400 px gives 100.
        int remainingItemHeight = Math.round(0.25f * parentSpecWidth);

        // Example with a width of 400 and a 72 dp minimum that comes to 72 px: text gets 300, the
        // image slot 100, imageHeight is max(100,72)=100, imageWidth is max(min(100,100),72)=100,
        // and the image sits at x=300 just under the border. At a width of 200 the minimum wins:
        // the image is 72 by 72, and text keeps 150.
        if (hasImage) {
            textMaxWidth = Math.round(parentSpecWidth * 0.75f);
            int imageMaxWidth = parentSpecWidth - textMaxWidth;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int imageMinimumSide = ViewUtils.convertDpToNearPixel(72f, metrics);
            int imageHeight = Math.max(remainingItemHeight, imageMinimumSide);
            int imageWidth = Math.max(Math.min(imageHeight,imageMaxWidth), imageMinimumSide);
            // The body grows to the image height so the image always fits, and the text column
            // shares that same height.
            remainingItemHeight = Math.max(remainingItemHeight, imageHeight);

            int imageWidthSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
            int imageHeightSpec = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY);
            mImage.measure(imageWidthSpec, imageHeightSpec);
            ArticleStreamBaseView.LayoutParams imageLayoutParams = (ArticleStreamBaseView.LayoutParams) mImage.getLayoutParams();
            imageLayoutParams.x = textMaxWidth;
            imageLayoutParams.y = placedVerticalHeight;
        }


        // The total height is fixed here; the text children below only share this height and never
        // extend it.
        fullItemHeight += remainingItemHeight;

        // AT_MOST lets short text be narrower than the column.
        int textAreaWidthInsidePaddingSpec = MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.AT_MOST);

        if (mDecorationText.getVisibility() == View.VISIBLE) {
            mDecorationText.measure(textAreaWidthInsidePaddingSpec, MeasureSpec.makeMeasureSpec(
                    remainingItemHeight, MeasureSpec.AT_MOST));
            ArticleStreamBaseView.LayoutParams decorationTextLayoutParams = (ArticleStreamBaseView.LayoutParams) mDecorationText.getLayoutParams();
            decorationTextLayoutParams.x = 0;
            decorationTextLayoutParams.y = placedVerticalHeight;
            int measuredHeight = mDecorationText.getMeasuredHeight();
            placedVerticalHeight += measuredHeight;
            remainingItemHeight -= measuredHeight;
        }

        if (hasTitle) {
            // maxLines is set before measuring so the title is cut to the lines that fit. If it
            // still does not fit, it is hidden until a measure with room for it.
            int lineMax = guessMaxLines(mTitleText, remainingItemHeight);
            mTitleText.setMaxLines(lineMax);
            mTitleText.measure(textAreaWidthInsidePaddingSpec, MeasureSpec.makeMeasureSpec(
                    remainingItemHeight, MeasureSpec.AT_MOST));
            int measuredHeight = mTitleText.getMeasuredHeight();
            if (measuredHeight <= remainingItemHeight) {
                mTitleText.setVisibility(VISIBLE);
                ArticleStreamBaseView.LayoutParams titleTextLayoutParams = (ArticleStreamBaseView.LayoutParams) mTitleText.getLayoutParams();
                titleTextLayoutParams.x = 0;
                titleTextLayoutParams.y = placedVerticalHeight;
                placedVerticalHeight += measuredHeight;
                remainingItemHeight -= measuredHeight;
            } else {
                mTitleText.setVisibility(GONE);
            }
        }

        // The summary is fitted like the title, into whatever the decoration and title left. It is
        // measured even when there is no description, but is then hidden.
        int lineMax = guessMaxLines(mArticleText, remainingItemHeight);
        mArticleText.setMaxLines(lineMax);
        mArticleText.measure(textAreaWidthInsidePaddingSpec, MeasureSpec.makeMeasureSpec(
                remainingItemHeight, MeasureSpec.AT_MOST));
        int measuredHeight = mArticleText.getMeasuredHeight();
        if (!hasText || measuredHeight > remainingItemHeight) {
            mArticleText.setVisibility(GONE);
        } else {
            mArticleText.setVisibility(VISIBLE);
            ArticleStreamBaseView.LayoutParams articleTextLayoutParams = (ArticleStreamBaseView.LayoutParams) mArticleText.getLayoutParams();
            articleTextLayoutParams.x = 0;
            articleTextLayoutParams.y = placedVerticalHeight;
            placedVerticalHeight += measuredHeight;
            remainingItemHeight -= measuredHeight;
        }

        // The width always takes the full spec size, whatever the spec mode.
        setMeasuredDimension(parentSpecWidth, fullItemHeight);
    }

    /**
     * Floors the number of lines that fit inside the padding: 100 px left, 10 px padding top and
     * bottom, and 24 px lines give (100-20)/24 = 3.
     */
    private int guessMaxLines(TextView view, int remainingItemHeight) {
        int lineHeight = view.getLineHeight();
        return (remainingItemHeight - view.getPaddingBottom() - view.getPaddingTop()) / lineHeight;
    }


    @Override
    public void setItem(StreamItem item) {
        super.setItem(item);
        Preconditions.checkNotNull(item);
        init();
        // A recycled view that already shows this id keeps its children and its image load as they
        // are; a new id rebinds every child and the flags that onMeasure reads.
        if (getItemId() != item.getId()) {
            setBorderText(item);
            setDecorationText(item);
            setTitle(item);
            setItemText(item);
            setImage(item);
            setItemId(item.getId());
        }

        // Requested on every bind, so measuring runs again with the current flags.
        requestLayout();
    }

    private void setBorderText(StreamItem item) {
        if (item.getBorderMessage().isPresent()) {
            mBorderText.setVisibility(View.VISIBLE);
            mBorderText.setText(item.getBorderMessage().get());
        } else {
            mBorderText.setVisibility(View.GONE);
        }
    }

    private void setTitle(StreamItem item) {
        Optional<String> title = item.getTitle();
        if (title.isPresent()) {
            hasTitle = true;
            mTitleText.setVisibility(View.VISIBLE);
            mTitleText.setText(title.get());
        } else {
            hasTitle = false;
            mTitleText.setVisibility(GONE);
        }
    }

    private void setItemText(StreamItem item) {
        Optional<String> itemDescription = item.getDescription();
        if (itemDescription.isPresent()) {
            String desc = itemDescription.get();
            hasText = true;
            mArticleText.setVisibility(View.VISIBLE);
            // Only the first 800 characters are kept, then each run of two or more matches of
            // StringUtils.WHITESPACE_CHARCLASS becomes a single space.
            int max = Math.min(desc.length(), 800);
            String cleanedSummary = desc.substring(0, max).replaceAll(StringUtils.WHITESPACE_CHARCLASS + "{2,}", " ");
            mArticleText.setText(cleanedSummary);
        } else {
            hasText = false;
            mArticleText.setVisibility(GONE);
        }
    }

    private void setDecorationText(StreamItem item) {
        Optional<String> decorationMessage = item.getDecorationMessage();
        if (decorationMessage.isPresent()) {
            mDecorationText.setVisibility(View.VISIBLE);
            mDecorationText.setText(decorationMessage.get());
        } else {
            mDecorationText.setVisibility(GONE);
        }
    }

    private void setImage(StreamItem item) {
        Optional<String> imgUrl = item.getImageUrl();
        if (imgUrl.isPresent()) {
            String url = imgUrl.get();
            hasImage = true;
            // The stub colour shows until the load completes, and FadeListener fades from it.
            mImage.setImageResource(getStubImageId());

            ImageLoader imageLoader = ImageLoader.getInstance();
            // fade the image in only when it isn't already in the memory cache
            List<String> memoryKeys = MemoryCacheUtil.findCacheKeysForImageUri(url, imageLoader.getMemoryCache());
            // A cache miss loads with disc caching and the fade; a memory hit displays without the
            // listener, so a cached image appears at once.
            if (memoryKeys.isEmpty()) {
                imageLoader.displayImage(url, mImage, DEFAULT_DISPLAY_OPTS, new FadeListener());
            } else {
                imageLoader.displayImage(url, mImage, MEM_ONLY_DISPLAY_OPTS);
            }
            mImage.setVisibility(View.VISIBLE);
        } else {
            mImage.setVisibility(GONE);
            hasImage = false;
        }
    }

}
