package com.obdaro.android.mln.content;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.annotation.Nullable;

public class Articles {

    public static Optional<Article> getArticle(int id, List<Article> articles) {
        return Iterables.tryFind(articles, getIdPredicate(id));
    }

    /**
     * Matches articles whose getId() equals id. Null elements never match.
     */
    public static Predicate<Article> getIdPredicate(final int id) {
        return new Predicate<Article>() {
            @Override
            public boolean apply(@Nullable Article input) {
                return (input != null) && (input.getId() == id);
            }
        };
    }

    /**
     * Strictly newer only. Articles without an epoch are excluded, and null elements are not
     * allowed.
     */
    public static Predicate<Article> getNewerThan(final long epoch) {
        return new Predicate<Article>() {
            @Override
            public boolean apply(@Nullable Article input) {
                Optional<Long> pubEpoch = input.getPubEpoch();
                return pubEpoch.isPresent() && (pubEpoch.get() > epoch);
            }
        };
    }
    /**
     * Returns a lazy view; the predicate is re-evaluated on every iteration.
     */
    public static Iterable<Article> filterAfterDate(Iterable<Article> article, long epoch){
        return Iterables.filter(article,getNewerThan(epoch));
    }


}
