/*
 * Holds one media resource (its URL, MIME type, media kind, bitrate, size, optional location, text
 * fields and an optional video id). Instances come either from create() or from JSON, where each
 * @JsonProperty field maps to a fixed key and null fields are left out when written. Coordinates
 * live in a nested Location, and the getters report -999 when it is absent; equals compares
 * through those getters. getYouTubeIntent turns an entry with a video id into a view intent, and
 * the Shareable methods expose the URL and title.
 */
package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

@JsonInclude( JsonInclude.Include.NON_NULL )
public class MediaEntry implements Serializable, Shareable {

    private static final long serialVersionUID = -2215381148916500235L;

    /**
     * Sentinel outside the valid latitude range of -90 to 90 (and the longitude range of -180 to
     * 180), so it cannot be mistaken for a real coordinate.
     */
    private static final Float UNKNOWN_LAT = -999.0f;
    private static final Float UNKNOWN_LNG = -999.0f;

    public static final String CLASS_PARAM_KEY = "class";
    public static final String URL_PARAM_KEY = "url";
    public static final String CREDIT_PARAM_KEY = "credit";
    public static final String DESCRIPTION_PARAM_KEY = "description";
    public static final String MIME_TYPE_PARAM_KEY = "type";
    public static final String BITRATE_PARAM_KEY = "bitrate";
    public static final String LOCATION_PARAM_KEY = "location";
    public static final String TITLE_PARAM_KEY = "title";
    public static final String WIDTH_PARAM_KEY = "width";
    public static final String HEIGHT_PARAM_KEY = "height";
    public static final String VIDEOID_PARAM_KEY = "videoId";

    public static MediaEntry create(final String url,
                                    final String mimeType,
                                    final MediaItem.MediaType mediaType,
                                    final Integer bitrate,
                                    final Float latitude,
                                    final Float longitude,
                                    final String title,
                                    final String description,
                                    final String credit,
                                    final Integer width,
                                    final Integer height,
                                    final String videoId) {
        final MediaEntry result = new MediaEntry();
        result.url = url;
        result.mimeType = mimeType;
        result.mediaType = mediaType;
        result.bitrate = bitrate;
        // A location is kept only when both coordinates are given; create(..., 40.7f, null, ...)
        // stores no location, so getLatitude() then returns -999 rather than 40.7.
        result.location = latitude != null && longitude != null ? new Location(latitude, longitude) : null;
        result.title = title;
        result.description = description;
        result.credit = credit;
        result.width = width;
        result.height = height;
        result.videoId = videoId;
        return result;
    }


    /**
     * Prefers an app that handles the vnd.youtube scheme for the entry's video id, and otherwise
     * opens the entry's url in WebBrowserActivity; a null videoId throws NullPointerException
     * before any intent is built.
     */
    public static Intent getYouTubeIntent(Context context, MediaEntry video) {
        Preconditions.checkNotNull(video.videoId);
        String id = video.getVideoId();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + id));
        PackageManager pm = context.getPackageManager();
        // resolveActivity returns null when no installed activity can handle the intent, which is
        // the only case that switches to the in-app browser.
        ResolveInfo resInfo = pm.resolveActivity(intent, 0);
        if (resInfo == null) {
            String link = video.url;
            intent = new Intent(context, WebBrowserActivity.class);
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /**
     * The JSON key "class" carries the media kind, converted by MediaType.toJson and fromJson.
     */
    @JsonProperty( CLASS_PARAM_KEY )
    private MediaItem.MediaType mediaType;

    @JsonProperty( URL_PARAM_KEY )
    private String url;

    @JsonProperty( CREDIT_PARAM_KEY )
    private String credit;

    @JsonProperty( DESCRIPTION_PARAM_KEY )
    private String description;

    @JsonProperty( MIME_TYPE_PARAM_KEY )
    private String mimeType;

    @JsonProperty( BITRATE_PARAM_KEY )
    private Integer bitrate;

    @JsonProperty( LOCATION_PARAM_KEY )
    private MediaEntry.Location location;


    @JsonProperty( TITLE_PARAM_KEY )
    private String title;

    @JsonProperty( WIDTH_PARAM_KEY )
    private Integer width;

    @JsonProperty( HEIGHT_PARAM_KEY )
    private Integer height;

    @JsonProperty( VIDEOID_PARAM_KEY )
    private String videoId;

    /**
     * These three bind the keys "mediaType", "created" and "_id", so JSON holding them fills these
     * fields; no method here reads them, and equals ignores them.
     */
    @JsonProperty( "mediaType" )
    private String unused_mediaType;

    @JsonProperty( "created" )
    private String unused_created;

    @JsonProperty( "_id" )
    private String unused_id;


    /**
     * Package-private, so code outside this package gets instances from create() or
     * deserialization.
     */
    MediaEntry() {
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = this == o;
        if (!equal && o instanceof MediaEntry) {
            MediaEntry other = (MediaEntry) o;
            // Credit and the extra JSON fields are not compared. Because coordinates go through
            // the getters, an entry with no location equals one located at (-999, -999).
            equal = Objects.equal(this.url, other.url)
                    && Objects.equal(this.mimeType, other.mimeType)
                    && Objects.equal(this.mediaType, other.mediaType)
                    && Objects.equal(this.bitrate, other.bitrate)
                    && Objects.equal(this.getLatitude(), other.getLatitude())
                    && Objects.equal(this.getLongitude(), other.getLongitude())
                    && Objects.equal(this.title, other.title)
                    && Objects.equal(this.description, other.description)
                    && Objects.equal(this.width, other.width)
                    && Objects.equal(this.height, other.height)
                    && Objects.equal(this.videoId, other.videoId);
        }
        return equal;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public String getCredit() {
        return credit;
    }

    public String getDescription() {
        return description;
    }

    public Integer getHeight() {
        return height;
    }

    @JsonIgnore
    public Float getLatitude() {
        // Ignored for JSON because the coordinates are written inside the nested location object,
        // not as top-level keys.
        return (location == null) ? UNKNOWN_LAT : location.getLatitude();
    }

    @JsonIgnore
    public Float getLongitude() {
        return (location == null) ? UNKNOWN_LNG : location.getLongitude();
    }

    public MediaItem.MediaType getMediaType() {
        return mediaType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }

    public Integer getWidth() {
        return width;
    }

    void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    void setCredit(String credit) {
        this.credit = credit;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * Writes into the existing Location object, so it needs a location set earlier by create() or
     * deserialization; it does not create one.
     */
    void setLatitude(Float latitude) {
        location.latitude = latitude;
    }

    void setLongitude(Float longitude) {
        location.longitude = longitude;
    }

    void setMediaType(MediaItem.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setVideoId(String id) {
        this.videoId = id;
    }

    void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * The share link is the media URL and the share title is the entry title; either can be null.
     */
    @Override
    public String getShareLink() {
        return getUrl();
    }

    @Override
    public String getShareTitle() {
        return getTitle();
    }

    /**
     * Nested coordinate pair; the no-argument constructor leaves both values null.
     */
    private static class Location implements Serializable {

        private Float latitude;
        private Float longitude;

        Location() {
        }

        Location(Float latitude, Float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Float getLatitude() {
            return latitude;
        }

        public Float getLongitude() {
            return longitude;
        }

    }

}
