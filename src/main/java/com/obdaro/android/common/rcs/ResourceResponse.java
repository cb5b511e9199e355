package com.obdaro.android.common.rcs;

import com.google.common.base.Objects;

import java.io.InputStream;

/**
 * The result of one {@link ResourceManager#requestResource(String)}: the body stream, whether it
 * came from the network rather than the cache, whether the request failed, and the checksum (the
 * ETag without quotes) that names saved copies.
 */
public class ResourceResponse {

    /**
     * Shared answer for a request that failed or timed out: it has no stream and no checksum.
     */
    public static final ResourceResponse ERROR_RESPONSE = new ResourceResponse(null) {
        @Override
        public boolean hadError() {
            return true;
        }
    };

    private final String mUrl;
    private InputStream mInputStream;
    private boolean mUpdated;
    private boolean mError;
    private String mChecksum;

    public ResourceResponse(String url) {
        mUrl = url;
    }

    /**
     * The body, to be read once; whoever reads it closes it.
     */
    public InputStream getInputStream() {
        return mInputStream;
    }

    public void setInputStream(InputStream inputStream) {
        mInputStream = inputStream;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public void setChecksum(String checksum) {
        mChecksum = checksum;
    }

    public boolean hadError() {
        return mError;
    }

    public void setError(boolean error) {
        mError = error;
    }

    /**
     * True when the body came from the network, false when the cached copy was still current.
     */
    public boolean wasUpdated() {
        return mUpdated;
    }

    public void setUpdated(boolean updated) {
        mUpdated = updated;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("url", mUrl)
                .add("checksum", mChecksum)
                .add("updated", mUpdated)
                .add("error", hadError())
                .toString();
    }
}
