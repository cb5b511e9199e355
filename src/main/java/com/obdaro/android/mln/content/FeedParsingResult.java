/*
 * Holds what parseFeedToArticles read from one feed: the article list plus the feed's first image
 * and first description, any of which may be null. ERROR_RESULT is a shared instance whose fields
 * are all null and whose hadError returns true, so callers test hadError before reading the other
 * values.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Strings;

import java.util.List;

public class FeedParsingResult {


    public static FeedParsingResult ERROR_RESULT = new FeedParsingResult() {
        @Override public boolean hadError() {
            return true;
        }
    };

    private String firstImage;
    private String firstDescription;
    private List<Article> articles;


    private FeedParsingResult(){}

    public FeedParsingResult(String firstImage, String firstDescription, List<Article> articles){
        this.firstImage = firstImage;
        this.firstDescription = firstDescription;
        this.articles = articles;
    }

    public List<Article> getArticles(){
        return this.articles;
    }

    public String getFirstDescription(){
        return firstDescription;
    }

    public String getFirstImage(){
        return firstImage;
    }

    public boolean hadError(){
        return false;
    }

    /**
     * Null and empty strings both count as having no description; hasFirstImage applies the same
     * rule to the image.
     */
    public boolean hasFirstDescription(){
        return !Strings.isNullOrEmpty(firstDescription);
    }

    public boolean hasFirstImage(){
        return !Strings.isNullOrEmpty(firstImage);
    }

}
