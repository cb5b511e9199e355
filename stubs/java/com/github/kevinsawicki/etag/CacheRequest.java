// Stand-in for com.github.kevinsawicki.etag.CacheRequest (kevinsawicki's etag cache, not served by any
// registry here): an http-request GET that sends the cached ETag as If-None-Match and answers a 304
// from the EtagCache as a 200 with the cached body. Gzip bodies (Content-Encoding: gzip) are unzipped.
package com.github.kevinsawicki.etag;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

public class CacheRequest extends HttpRequest {

    private final String mUrl;
    private final EtagCache mCache;
    private final String mCachedETag;
    private boolean mFlushToDisk;

    private CacheRequest(String url, EtagCache cache) throws IOException {
        super(url, METHOD_GET);
        mUrl = url;
        mCache = cache;
        mCachedETag = cache.getETag(url);
        acceptGzipEncoding();
        if (mCachedETag != null) {
            ifNoneMatch(mCachedETag);
        }
    }

    public static CacheRequest get(String url, EtagCache cache) {
        try {
            return new CacheRequest(url, cache);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /** Whether each body taken into the cache is synced to disk before it is read back. */
    public CacheRequest setFlushToDisk(boolean flushToDisk) {
        mFlushToDisk = flushToDisk;
        return this;
    }

    /** True when the server answered 304 and the body comes from the cache. */
    public boolean cached() {
        return mCachedETag != null && super.code() == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    @Override
    public int code() {
        return cached() ? HttpURLConnection.HTTP_OK : super.code();
    }

    @Override
    public String eTag() {
        String eTag = super.eTag();
        return eTag == null && cached() ? mCachedETag : eTag;
    }

    @Override
    public InputStream stream() {
        try {
            if (cached()) {
                return new FileInputStream(mCache.getBody(mUrl));
            }
            InputStream body = super.stream();
            if ("gzip".equals(contentEncoding())) {
                body = new GZIPInputStream(body);
            }
            String eTag = super.eTag();
            if (super.code() != HttpURLConnection.HTTP_OK || eTag == null) {
                return body;
            }
            try {
                return new FileInputStream(mCache.put(mUrl, eTag, body, mFlushToDisk));
            } finally {
                body.close();
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }
}
