package com.obdaro.android.mln.content;

/**
 * Something the user can share: a link and the title that goes with it.
 */
public interface Shareable {

    String getShareLink();

    String getShareTitle();
}
