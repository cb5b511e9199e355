/*
 * Builds Guava predicates and AsyncFunctions that pick the first Subcategory in a list matching a
 * given type or id. The AsyncFunctions wrap that lookup in an already-completed future, so they
 * can be chained after a future that yields the list. When nothing matches, the result is an
 * absent Optional.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import javax.annotation.Nullable;

public class Subcategories {

	public static Predicate<Subcategory> getTypePredicate( final Subcategory.SubcategoryType type ) {
		return new Predicate<Subcategory>(){
			@Override
			public boolean apply(@Nullable final Subcategory input) {
				// Null elements never match, and a null type argument matches nothing, since
				// equals(null) is false.
				return input != null && input.getType().equals(type);
			}
		};
	}

	public static Predicate<Subcategory> getIdPredicate( final String id ) {
		return new Predicate<Subcategory>(){
			@Override
			public boolean apply(@Nullable final Subcategory input) {
				// Null elements never match; the id comparison is exact and case-sensitive.
				return input != null && input.getId().equals(id);
			}
		};
	}

	public static AsyncFunction<List<Subcategory>, Optional<Subcategory>> getFilterByIdFunction( final String id ) {
		return new FilterSubcategoriesByIdFunction(id);
	}

	public static AsyncFunction<List<Subcategory>, Optional<Subcategory>> getFilterByTypeFunction( final Subcategory.SubcategoryType type ) {
		return new FilterSubcategoriesByTypeFunction(type);
	}

	private static class FilterSubcategoriesByTypeFunction implements AsyncFunction<List<Subcategory>,Optional<Subcategory>> {

		private Subcategory.SubcategoryType type;

		public FilterSubcategoriesByTypeFunction(final Subcategory.SubcategoryType type) {
			this.type = type;
		}

		@Override
		public ListenableFuture<Optional<Subcategory>> apply(final List<Subcategory> input) throws Exception {
			// tryFind returns the first match in list order, so with duplicate types the earliest
			// entry wins.
			return Futures.immediateFuture(Iterables.tryFind( input, Subcategories.getTypePredicate( type ) ));
		}
	}

	private static class FilterSubcategoriesByIdFunction implements com.google.common.util.concurrent.AsyncFunction<List<Subcategory>, Optional<Subcategory>> {

		String id;
		public FilterSubcategoriesByIdFunction(String id) {
			// The id is required up front, so a null id fails here and not later inside the
			// chained future; the type filter makes no such check.
			this.id = Preconditions.checkNotNull(id);
		}
		@Override
		public ListenableFuture<Optional<Subcategory>> apply( final List<Subcategory> input) throws Exception {
			return Futures.immediateFuture(Iterables.tryFind( input, Subcategories.getIdPredicate( id ) ));
		}
	}

}
