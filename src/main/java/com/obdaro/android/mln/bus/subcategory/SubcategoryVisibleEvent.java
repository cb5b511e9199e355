package com.obdaro.android.mln.bus.subcategory;

import com.obdaro.android.mln.content.Subcategory;

/**
 * Immutable once built. No field is checked, so any of the three may be null if the builder setter
 * was skipped.
 */
public class SubcategoryVisibleEvent {

	private String mCategoryId;
	private String mSubcatId;
	private Subcategory.SubcategoryType mSubcatType;

	/**
	 * @return the mCategoryId
	 */
	public String getCategoryId() {
		return mCategoryId;
	}

	/**
	 * @return the mSubcatId
	 */
	public String getSubcatId() {
		return mSubcatId;
	}

	/**
	 * @return the mSubcatType
	 */
	public Subcategory.SubcategoryType getSubcatType() {
		return mSubcatType;
	}

	/**
	 * Constructs and returns a new builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private String mCategoryId;
		private String mSubcatId;
		private Subcategory.SubcategoryType mSubcatType;

		/**
		 * @param categoryId the CategoryId to set
		 */
		public Builder categoryId(String categoryId) {
			mCategoryId = categoryId;
			return this;
		}

		/**
		 * @param subcatId the SubcatId to set
		 */
		public Builder subcatId(String subcatId) {
			mSubcatId = subcatId;
			return this;
		}

		/**
		 * @param subcatType the SubcatType to set
		 */
		public Builder subcatType(Subcategory.SubcategoryType subcatType) {
			mSubcatType = subcatType;
			return this;
		}

		/**
		 * Returns the fully configured result
		 */
		public SubcategoryVisibleEvent build() {
			SubcategoryVisibleEvent event = new SubcategoryVisibleEvent();
			event.mCategoryId = this.mCategoryId;
			event.mSubcatId = this.mSubcatId;
			event.mSubcatType = this.mSubcatType;

			return event;
		}
	}

	@Override
	public String toString() {
		return "SubcategoryVisibleEvent [mCategoryId=" + mCategoryId
				+ ", mSubcatId=" + mSubcatId + ", mSubcatType=" + mSubcatType
				+ "]";
	}

}
