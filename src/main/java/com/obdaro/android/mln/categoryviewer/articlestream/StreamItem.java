/*
 * Read-only data for one stream entry that ArticleStreamItemView binds: an absent Optional hides
 * the matching child, and getId decides whether a recycled view must rebind.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.View;

import com.google.common.base.Optional;

public interface StreamItem {

  public Optional<String> getTitle();

  public Optional<String> getDescription();

  public Optional<String> getImageUrl();

  public Optional<String> getDecorationMessage();

  public Optional<Integer> getDecorationIconId();

  public Optional<String> getBorderMessage();

  public int getId();

  public void onVisible(View view, String categoryId, String subcatId, int position);

  public void onClicked(View view, String categoryId, String subcatId,
                        int position);

}
