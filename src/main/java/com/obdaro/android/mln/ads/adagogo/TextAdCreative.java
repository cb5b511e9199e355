package com.obdaro.android.mln.ads.adagogo;

/**
 * A creative of a title, a text and an image, shown like an article card.
 */
public class TextAdCreative extends PositionableAdCreative {

    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private final String mContent;
    private final String mImageUrl;

    public TextAdCreative(final int position, final String title, final String content, final String imageUrl) {
        super(position);
        mTitle = title;
        mContent = content;
        mImageUrl = imageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
