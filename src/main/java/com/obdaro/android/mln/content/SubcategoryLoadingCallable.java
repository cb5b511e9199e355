/*
 * Loads one subcategory's feed, meant to run on an executor as a Callable. call() fetches the feed
 * at the subcategory's path through ResourceManager, waiting at most 8 seconds. If the response
 * checksum equals the one on the existing content, that content is reused with a new last-access
 * time. Otherwise the JSON is parsed into articles and a fresh VersionedSubcategoryContent is
 * built with that checksum and the current time. An empty path, a request error or a parse error
 * becomes a ContentProcessorException.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.common.DataUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDateTime;

public class SubcategoryLoadingCallable implements Callable<VersionedSubcategoryContent> {

    private final ResourceManager mResourceManager;
    private final Subcategory mSubcategory;
    private final VersionedSubcategoryContent mExisting;
    private final Optional<Long> mLastAccessedTime;

    public SubcategoryLoadingCallable(Subcategory subcategory,
                                      ResourceManager resourceManager,
                                      Optional<Long> lastAccessedTime)
    {
        this.mResourceManager = Preconditions.checkNotNull(resourceManager);
        this.mSubcategory = Preconditions.checkNotNull(subcategory);
        // With no prior content given, the comparison in call() runs against EMPTY_CONTENT.
        this.mExisting = VersionedSubcategoryContent.EMPTY_CONTENT;
        this.mLastAccessedTime = lastAccessedTime;
    }

    public SubcategoryLoadingCallable(Subcategory subcategory, VersionedSubcategoryContent existingContent,
                                      ResourceManager resourceManager,
                                      Optional<Long> lastAccessedTime)
    {
        this.mResourceManager = Preconditions.checkNotNull(resourceManager);
        this.mSubcategory = Preconditions.checkNotNull(subcategory);
        this.mExisting = Preconditions.checkNotNull(existingContent);
        this.mLastAccessedTime = lastAccessedTime;
    }

    @Override
    public VersionedSubcategoryContent call() throws Exception {
        if (Strings.isNullOrEmpty(mSubcategory.getPath())) {
            throw new ContentProcessorException("cannot updated content for empty subcat path");
        }

        final ResourceResponse response = performResourceRequest(mResourceManager, mSubcategory.getPath());
        if (response.hadError()) {
            throw new ContentProcessorException("Error making subcategory request!");
        }

        final VersionedSubcategoryContent content;
        // Parsing runs only when the checksums differ; on a match the response stream is not read
        // here.
        if (mExisting == null || !mExisting.getChecksum().equals(response.getChecksum())) {
            final FeedParsingResult parsingResult = parseSubcategoryFile(response.getInputStream());
            if (parsingResult.hadError()) {
                throw new ContentProcessorException("Error parsing subcategory request!");
            }
            content = buildSubcatContent(response, parsingResult, mLastAccessedTime);

        }
        else {
            // No parsing on this path; the existing content is carried forward through
            // buildFromExisting with the new last-access time.
            content = VersionedSubcategoryContent.buildFromExisting(mExisting, mLastAccessedTime);
        }

        return content;
    }

    private VersionedSubcategoryContent buildSubcatContent(ResourceResponse response, FeedParsingResult parsingResult,
                                                           Optional<Long> lastAccessedTime)
    {
        final VersionedSubcategoryContent.Builder builder = VersionedSubcategoryContent.builder();
        // The first description and the first image are set only when the parser found them, so
        // the builder's defaults stay otherwise.
        builder.addArticles(parsingResult.getArticles());
        if (parsingResult.hasFirstDescription()) {
            builder.setFirstDescription(parsingResult.getFirstDescription());
        }
        if (parsingResult.hasFirstImage()) {
            builder.setFirstImage(parsingResult.getFirstImage());
        }
        builder.setLastAccessTime(lastAccessedTime);
        builder.setChecksum(response.getChecksum());
        // The update time is the device's current local time, not a time taken from the response.
        builder.setUpdateTime(LocalDateTime.now());
        return builder.build();
    }

    /**
     * Package-private static so other classes in this package can share the same request and
     * timeout. Timeout, interruption and execution failures are all replaced by ERROR_RESPONSE, so
     * no exception leaves this method.
     */
    static ResourceResponse performResourceRequest(ResourceManager resourceManager, String path)
            throws ContentProcessorException
    {
        final Future<ResourceResponse> futureResponse = resourceManager.requestResource(path);
        ResourceResponse response ;
        try {
            response = futureResponse.get(8000L, TimeUnit.MILLISECONDS);
        }
        catch( Exception e ) {
            response = ResourceResponse.ERROR_RESPONSE;
        }
        return response;
    }

    /**
     * Starts from ERROR_RESULT, so any exception while creating the parser or parsing returns that
     * value. The finally block closes the stream on every path, so it cannot be read again
     * afterwards.
     */
    private static FeedParsingResult parseSubcategoryFile(InputStream inputStream) {
        final JsonFactory jsonFactory = DataUtils.getJsonFactory();
        FeedParsingResult result = FeedParsingResult.ERROR_RESULT;

        try {
            Stopwatch stopWatch = new Stopwatch().start();
            final JsonParser contentParser = jsonFactory.createJsonParser(inputStream);
            result = ContentParser.parseFeedToArticles(contentParser);
            stopWatch.stop();
        }
        catch (Exception e) { e.printStackTrace(); }
        finally {
            IOUtils.closeQuietly(inputStream);
        }

        return result;
    }

}
