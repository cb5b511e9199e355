/*
 * Carries a single condensed flag for articles; the nested Builder collects the flag and build()
 * copies it into a new event, which offers no setter afterward.
 */
package com.obdaro.android.mln.bus.subcategory;

public class ArticleStyleChangedEvent {

    private boolean mIsCondensed;

    public boolean getIsCondensed() {
        return this.mIsCondensed;
    }

    /**
     * Constructs and returns a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * False unless isCondensed(true) is called, so build() on a fresh builder yields a
         * non-condensed event.
         */
        private boolean mIsCondensed;

        /**
         * @param isCondensed the condensed flag to set
         */
        public Builder isCondensed(boolean isCondensed) {
            this.mIsCondensed = isCondensed;
            return this;
        }

        /**
         * Returns the fully configured result
         */
        public ArticleStyleChangedEvent build() {
            ArticleStyleChangedEvent event = new ArticleStyleChangedEvent();
            event.mIsCondensed = this.mIsCondensed;

            return event;
        }
    }

    @Override
    public String toString() {
        return "ArticleStyleChangedEvent [mIsCondensed=" + this.mIsCondensed + "]";
    }

}
