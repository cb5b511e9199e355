/*
 * Describes one content section: its id, feed path, display type, position, live flag, which
 * devices it supports, and update metadata. Identity is the id alone, used by both equals and
 * hashCode. Sorting goes by order, then by id. merge() folds another instance with the same id
 * into this one, and update() records a new checksum, time, image and description together. The
 * last update time is stored as UTC milliseconds and read back as a LocalDateTime.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class Subcategory implements Comparable<Subcategory>, Serializable {

    public static enum SubcategoryType {
        ARTICLE, VIDEO, AUDIO_STREAM, TRAFFIC,
        RADAR, WEB_VIEW, SINGLE_ITEM, SLIDESHOW,
        MULTI_SLIDESHOW, WEATHER, ARTICLE_STREAM,
        PUSH, UGC, UNKNOWN;
        /**
         * Maps numeric type codes to enum values; codes 5 and 26 both give SLIDESHOW, and any
         * unlisted code gives UNKNOWN, which merge() treats as absent.
         */
        public static SubcategoryType getType(final int type) {
            switch (type) {
                case 1:
                    return ARTICLE;
                case 2:
                    return VIDEO;
                case 5:
                case 26:
                    return SLIDESHOW;
                case 11:
                    return AUDIO_STREAM;
                case 14:
                    return SINGLE_ITEM;
                case 15:
                    return WEB_VIEW;
                case 16:
                    return TRAFFIC;
                case 17:
                    return MULTI_SLIDESHOW;
                case 19:
                    return UGC;
                case 28:
                    return WEATHER;
                case 30:
                    return RADAR;
                case 31:
                    return ARTICLE_STREAM;
                case 35:
                    return PUSH;
                default:
                    return UNKNOWN;
            }
        }
    }

    private static final long serialVersionUID = 756801594757325814L;

    /**
     * Flags occupy distinct bits (1, 2, 4) so they combine into one int; tags ["iphone", "ipad"]
     * give 1 | 4 = 5.
     */
    public static int SUPPORTS_IPHONE = 1;
    public static String SUPPORTS_IPHONE_TAG = "iphone";
    public static int SUPPORTS_ANDROID = 2;
    public static String SUPPORTS_ANDROID_TAG = "android";
    public static int SUPPORTS_IPAD = 4;
    public static String SUPPORTS_IPAD_TAG = "ipad";

    public static Subcategory create( final Category parent,
            final String name,
            final String id,
            final String path,
            final String imageUrl,
            final String description,
            final SubcategoryType type,
            final int order,
            final boolean isLive,
            final List<String> supportedDevices) {
        final Subcategory result = new Subcategory();
        result.id = id;
        result.name = name;
        result.path = path;
        result.type = type;
        result.order = order;
        result.live = isLive;
        result.parent = parent;
        result.imageUrl = imageUrl;
        result.description = description;
        // Starts from no devices, so a null list leaves the mask at 0; unrecognized tags are
        // ignored.
        result.supportedDevices = 0;

        if( null != supportedDevices ) {
            if( supportedDevices.contains(SUPPORTS_IPHONE_TAG) ) {
                result.supportedDevices |= SUPPORTS_IPHONE;
            }
            if( supportedDevices.contains(SUPPORTS_ANDROID_TAG) ) {
                result.supportedDevices |= SUPPORTS_ANDROID;
            }
            if( supportedDevices.contains( SUPPORTS_IPAD_TAG) ) {
                result.supportedDevices |= SUPPORTS_IPAD;
            }
        }
        return result;
    }

    public static Subcategory create(final Category parent,
                                     final String name,
                                     final String id,
                                     final String path,
                                     final SubcategoryType type,
                                     final int order,
                                     final boolean isLive,
                                     final List<String> supportedDevices) {
        // Shorter overload with a null image URL and a null description.
        return create(parent, name, id, path, null, null, type, order, isLive, supportedDevices);
    }

    private String description;
    private String id;
    private String imageUrl;
    /**
     * Milliseconds since the epoch in UTC; it stays 0 until update() or merge() sets it.
     */
    private long lastUpdate;
    private boolean live;
    private String name;
    private int order;
    private Category parent;
    private String path;
    private int supportedDevices;
    private SubcategoryType type;
    private String checksum;

    Subcategory() {
    }

    @Override
    public int compareTo(final Subcategory another) {
        // Orders by position first and uses id only to break ties, so (order 1, id "b") sorts
        // before (order 2, id "a").
        return ComparisonChain.start()
                .compare(order, another.order)
                .compare(id, another.id)
                .result();
    }

    @Override
    public boolean equals(Object o) {
        return ( o != null && o instanceof Subcategory && Objects.equal(this.id, ((Subcategory)o).id) );
    }

    public String getChecksum() {
        return checksum;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public LocalDateTime getLastUpdate() {
        // Before any update, lastUpdate is 0, which yields the epoch instant as local time.
        return new LocalDateTime(lastUpdate, DateTimeZone.UTC);
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public Category getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public SubcategoryType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Copies the other instance's fields onto this one and returns this. Null checks and
     * checkArgument reject a null or a different-id argument. Fields count as absent, and so keep
     * this value, when null, when lastUpdate or supportedDevices is 0 or less, when order is below
     * 0, or when type is UNKNOWN. For example, this.order 3 merged with order -1 stays 3, but with
     * order 0 it becomes 0. Live is OR-ed, so once true it stays true.
     */
    public Subcategory merge( final Subcategory subordinate ) {
        Preconditions.checkNotNull(subordinate);
        Preconditions.checkArgument( subordinate.id.equals(this.id) );
        if ( subordinate != this ) {
            this.checksum = subordinate.checksum == null ? this.checksum : subordinate.checksum;
            this.description = subordinate.description == null ? this.description : subordinate.description;
            this.imageUrl = subordinate.imageUrl == null ? this.imageUrl : subordinate.imageUrl;
            this.lastUpdate = subordinate.lastUpdate <= 0 ? this.lastUpdate : subordinate.lastUpdate;
            this.live = this.live || subordinate.live;
            this.name = subordinate.name == null ? this.name : subordinate.name;
            this.order = subordinate.order < 0 ? this.order : subordinate.order;
            // Replaces the parent only with a non-null one that Category.equals says differs from
            // the current parent.
            if ( subordinate.parent != null && !Objects.equal(subordinate.parent, this.getParent()) ) {
                this.parent = subordinate.parent;
            }
            this.path = subordinate.path == null ? this.path : subordinate.path;
            this.supportedDevices = subordinate.supportedDevices <= 0 ? this.supportedDevices : subordinate.supportedDevices;
            this.type = subordinate.type == null || SubcategoryType.UNKNOWN.equals(subordinate.type) ? this.type : subordinate.type;
        }
        return this;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private void setLastUpdated(final LocalDateTime localDateTime) {
        // Reads the local time as if it were UTC, matching getLastUpdate(), so the same local
        // value comes back; the time must not be null.
        this.lastUpdate = localDateTime.toDateTime(DateTimeZone.UTC).getMillis();
    }

    void setParent(Category parent) {
        this.parent = parent;
    }

    private void setUpdateChecksum(String updateChecksum) {
        this.checksum = updateChecksum;
    }

    /**
     * Tests only the bit for a recognized tag; a null or unknown tag is false. With mask 5,
     * "android" checks 5 & 2 = 0 and returns false.
     */
    public boolean supportsDevice(String deviceType) {
        boolean supported = false;
        if (SUPPORTS_ANDROID_TAG.equals(deviceType)) {
            supported |= ((supportedDevices & SUPPORTS_ANDROID) != 0);
        }
        else if (SUPPORTS_IPHONE_TAG.equals(deviceType)) {
            supported |= ((supportedDevices & SUPPORTS_IPHONE) != 0);
        }
        else if (SUPPORTS_IPAD_TAG.equals(deviceType)) {
            supported |= ((supportedDevices & SUPPORTS_IPAD) != 0);
        }
        return supported;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper( Subcategory.class ).add( "Name", name ).add( "ID", id ).add( "Checksum", checksum ).toString();
    }

    /**
     * Unlike merge(), this overwrites all four values, nulls included; a null time fails only
     * after the description, image URL and checksum have been written.
     */
    public void update( final String checksum, final LocalDateTime localDateTime, final String imageUrl, final String description ) {
        setDescription(description);
        setImageUrl(imageUrl);
        setUpdateChecksum(checksum);
        setLastUpdated(localDateTime);
    }

}
