/*
 * A content category with subcategories. It is sorted by its order value and then by id, and it is
 * identified by id alone for equals and hashCode. Categories from different sources are combined
 * by merge: an incoming value replaces this one's only when it is set, and matching subcategories
 * are merged in turn. The factory that takes a subcategory list links each subcategory back to the
 * new category as its parent.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class Category implements Comparable<Category>, Serializable {
    public static final int TYPE_REGULAR = 1;
    public static final int TYPE_BREAKING_NEWS = 2;
    public static final int TYPE_PUSH = 5;

	private static final long serialVersionUID = 6382232360943180939L;
    private int order;
    private int type;
    private boolean live;
	private String id;
	private String name;
	private String image;
    /**
     * Starts as an empty immutable list, which the two factories without a subcategory list keep.
     * The list-taking factory replaces it with a mutable copy, which ContentFilter.apply can prune
     * in place.
     */
    private List<Subcategory> subcategories = ImmutableList.of();





    static Category create(String name, String id, int order, int type, boolean isLive) {
		Category result = new Category();
		result.id = id;
		result.name = name;
        result.order = order;
        result.type = type;
        result.live = isLive;
		return result;
	}
	
    /**
     * Copies the given list into a mutable ArrayList and sets each subcategory's parent to the new
     * category.
     */
    public static Category create(String name, String id, int order,
            int type, boolean isLive, List<Subcategory> subcategories,
            String imageUrl) {
        Category result = new Category();
        result.id = id;
        result.name = name;
        result.order = order;
        result.type = type;
        result.live = isLive;
        result.image = imageUrl;
        result.subcategories = Lists.newArrayList(subcategories);

        for (Subcategory s : result.subcategories) {
            s.setParent(result);
        }

        return result;
    }

	/**
	 * Uses -1 for order and type, values that merge treats as unset. Merging such a category into
	 * another one therefore keeps the other's order and type.
	 */
	public static Category create(String name, String id, String imageUrl) {
		Category result = new Category();	
		result.id = id;
		result.name = name;
        result.image = imageUrl;
		result.order = -1;
		result.type = -1;
		result.live = false;
		return result;
	}

	Category() {
	}
	
	/**
	 * Sorts by order first and breaks ties by id; for example, (order 1, id "b") sorts before
	 * (order 2, id "a").
	 */
	@Override
	public int compareTo(Category another) {
		return ComparisonChain.start()
			.compare(order, another.order)
			.compare(id, another.id).result();
	}

    /**
     * Compares only id, as hashCode does, so list lookups such as indexOf find categories by id.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal;

        if (o instanceof Category) {
            Category that = (Category) o;
            equal = Objects.equal(this.id, that.id);
        } else {
            equal = false;
        }

        return equal;
    }

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return this.image;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

    public List<Subcategory> getSubcategories() {
        return this.subcategories;
    }

    public Optional<Subcategory> getChildById(String id) {
        return Iterables.tryFind(subcategories,
                Subcategories.getIdPredicate(id));
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public boolean hasSubcategories() {
        return !getSubcategories().isEmpty();
    }
    
    public boolean isLive() {
		// push categories always count as live
		return live || (type == TYPE_PUSH); 
	}
	
	@Override
	public String toString() {
        return Objects.toStringHelper(Category.class)
            .add("Name", name)
            .add("ID", id)
            .add("SubcatCount", subcategories.size()).toString();
	}

    /**
     * Needs a non-null subordinate with the same id. live becomes true if either side is live.
     * name and image are taken from subordinate only when non-empty, order only when >= 0, and
     * type only when > 0. For example, this order 3 with subordinate order -1 keeps 3, while
     * subordinate order 0 replaces it with 0. Merging with itself changes nothing, and this is
     * returned.
     */
    public Category merge(Category subordinate) {
        Preconditions.checkNotNull(subordinate);

        Preconditions.checkArgument(subordinate.id.equals(this.id));

        if (subordinate != this) {

            this.live = this.live || subordinate.live;
            this.name = Strings.isNullOrEmpty(subordinate.name) ? this.name
                    : subordinate.name;
            this.order = subordinate.order < 0 ? this.order : subordinate.order;
            this.type = subordinate.type <= 0 ? this.type : subordinate.type;
            this.image = Strings.isNullOrEmpty(subordinate.image) ? this.image
                    : subordinate.image;

            // Only subcategories already on this category are merged with their equal
            // counterparts. Subcategories found only on subordinate are not added.
            List<Subcategory> thisSubcats = this.getSubcategories();

            if (!thisSubcats.isEmpty()) {
                List<Subcategory> subordinateSubcats = subordinate.getSubcategories();

                if (!subordinateSubcats.isEmpty()) {

                    for (Subcategory subcat : thisSubcats) {
                        int index = subordinateSubcats.indexOf(subcat);

                        if (index >= 0) {
                            Subcategory subordinateSubcat = subordinateSubcats.get(index);
                            subcat.merge(subordinateSubcat);
                        }
                    }
                }
            }
        }

        return this;
    }
}
