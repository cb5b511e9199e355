package com.obdaro.android.mln.content.navigation;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A place in the app's content: a category, optionally one of its subcategories, optionally an
 * article of that subcategory (by guid). Immutable; passed in intents and saved state.
 */
public class MlnUri implements Serializable {

    private static final long serialVersionUID = 2712345933716283571L;

    private static final String SCHEME = "mln://";

    private final String mCategoryId;
    private final String mSubcategoryId;
    private final String mArticleGuid;

    private MlnUri(String categoryId, String subcategoryId, String articleGuid) {
        mCategoryId = Preconditions.checkNotNull(categoryId);
        mSubcategoryId = subcategoryId;
        mArticleGuid = articleGuid;
    }

    public static MlnUri create(String categoryId) {
        return new MlnUri(categoryId, null, null);
    }

    public static MlnUri create(String categoryId, String subcategoryId) {
        return new MlnUri(categoryId, subcategoryId, null);
    }

    /**
     * A null subcategory id or guid leaves that part out.
     */
    public static MlnUri create(String categoryId, String subcategoryId, String articleGuid) {
        return new MlnUri(categoryId, subcategoryId, articleGuid);
    }

    public Optional<String> getCategoryId() {
        return Optional.of(mCategoryId);
    }

    public Optional<String> getSubcategoryId() {
        return Optional.fromNullable(mSubcategoryId);
    }

    public Optional<String> getArticleGuid() {
        return Optional.fromNullable(mArticleGuid);
    }

    /**
     * The path form, e.g. "mln://10/100/g1" or "mln://10"; used as the analytics label.
     */
    @Override
    public String toString() {
        return SCHEME + Joiner.on('/').skipNulls().join(mCategoryId, mSubcategoryId, mArticleGuid);
    }
}
