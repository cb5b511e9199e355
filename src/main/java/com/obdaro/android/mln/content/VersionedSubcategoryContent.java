package com.obdaro.android.mln.content;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * One loaded version of a subcategory's feed: its articles and the checksum of the response they
 * came from, with the time the user last looked at the subcategory. Immutable; a new access time
 * gives a new instance through {@link #buildFromExisting(VersionedSubcategoryContent, Optional)}.
 */
public class VersionedSubcategoryContent implements Serializable {

    private static final long serialVersionUID = -1418000424862096817L;

    /**
     * No articles yet. Its checksum is the empty string, which no served checksum equals, so the
     * first response is always parsed.
     */
    public static final VersionedSubcategoryContent EMPTY_CONTENT = builder().setChecksum("").build();

    private ImmutableList<Article> mArticles;
    private String mChecksum;
    private String mFirstImage;
    private String mFirstDescription;
    private LocalDateTime mUpdateTime;
    private Optional<Long> mLastLocalAccess;

    private VersionedSubcategoryContent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The same content with lastLocalAccess as its access time.
     */
    public static VersionedSubcategoryContent buildFromExisting(VersionedSubcategoryContent existing,
                                                                Optional<Long> lastLocalAccess) {
        final VersionedSubcategoryContent result = new VersionedSubcategoryContent();
        result.mArticles = existing.mArticles;
        result.mChecksum = existing.mChecksum;
        result.mFirstImage = existing.mFirstImage;
        result.mFirstDescription = existing.mFirstDescription;
        result.mUpdateTime = existing.mUpdateTime;
        result.mLastLocalAccess = Preconditions.checkNotNull(lastLocalAccess);
        return result;
    }

    /**
     * Never null; empty when the feed had no items.
     */
    public List<Article> getArticles() {
        return mArticles;
    }

    public String getChecksum() {
        return mChecksum;
    }

    /**
     * Epoch milliseconds of the user's last visit to the subcategory, absent if none is known.
     */
    public Optional<Long> getLastLocalAccess() {
        return mLastLocalAccess;
    }

    public boolean isEmpty() {
        return mArticles.isEmpty();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("articles", mArticles.size())
                .add("checksum", mChecksum)
                .add("updateTime", mUpdateTime)
                .add("lastLocalAccess", mLastLocalAccess)
                .toString();
    }

    public static class Builder {
        private final ImmutableList.Builder<Article> mArticles = ImmutableList.builder();
        private String mChecksum;
        private String mFirstImage;
        private String mFirstDescription;
        private LocalDateTime mUpdateTime;
        private Optional<Long> mLastLocalAccess = Optional.absent();

        /**
         * A null list (a feed without items) adds nothing.
         */
        public Builder addArticles(List<Article> articles) {
            if (articles != null) {
                mArticles.addAll(articles);
            }
            return this;
        }

        public Builder setChecksum(String checksum) {
            mChecksum = checksum;
            return this;
        }

        public Builder setFirstImage(String firstImage) {
            mFirstImage = firstImage;
            return this;
        }

        public Builder setFirstDescription(String firstDescription) {
            mFirstDescription = firstDescription;
            return this;
        }

        public Builder setUpdateTime(LocalDateTime updateTime) {
            mUpdateTime = updateTime;
            return this;
        }

        public Builder setLastAccessTime(Optional<Long> lastLocalAccess) {
            mLastLocalAccess = Preconditions.checkNotNull(lastLocalAccess);
            return this;
        }

        public VersionedSubcategoryContent build() {
            final VersionedSubcategoryContent result = new VersionedSubcategoryContent();
            result.mArticles = mArticles.build();
            result.mChecksum = mChecksum;
            result.mFirstImage = mFirstImage;
            result.mFirstDescription = mFirstDescription;
            result.mUpdateTime = mUpdateTime;
            result.mLastLocalAccess = mLastLocalAccess;
            return result;
        }
    }
}
