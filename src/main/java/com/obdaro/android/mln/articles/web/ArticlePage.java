package com.obdaro.android.mln.articles.web;

import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;

/**
 * A page in the article pager; the hosting activity pushes content and font size index to it.
 */
public interface ArticlePage {

	void reloadContent();

	/**
	 * @param id Id of the article this page should show.
	 */
	void setArticleId(int id);

	boolean shouldOverrideBackPressed();

	/**
	 * @return Id of the article this page presents.
	 */
	int getArticleId();

	void setFontSizeIndex(int index);

	void setContent(Subcategory subcategory, VersionedSubcategoryContent content);
}
