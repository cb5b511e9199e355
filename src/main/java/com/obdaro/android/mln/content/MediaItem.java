/*
 * Groups media entries under one derived media kind and a display position. create() copies the
 * entries into an immutable list, treating null as empty, and only then derives the type from the
 * first entry, which is why the assignment comes before setType(). Equality needs the same type,
 * the same order and pairwise-equal entries in sequence. MediaType writes itself as a lowercase
 * word and reads that word back case-insensitively.
 */
package com.obdaro.android.mln.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class MediaItem implements Serializable {

    private static final long serialVersionUID = -3879082104521229542L;

    public static enum MediaType {
        IMAGE, VIDEO, AUDIO;

        @JsonValue
        public String toJson() {
            // Locale.US keeps lowercasing independent of the device locale; under a Turkish
            // default, "VIDEO" would lowercase to a dotless "vıdeo".
            return name().toLowerCase(Locale.US);
        }

        @JsonCreator
        public static MediaType fromJson(final String text) {
            MediaType result = null;
            if ( "image".equalsIgnoreCase(text) ) {
                result = IMAGE;
            } else if ( "audio".equalsIgnoreCase(text) ) {
                result = AUDIO;
            } else if ( "video".equalsIgnoreCase(text) ) {
                result = VIDEO;
            }
            // Unrecognized or null text yields null instead of throwing, so such an entry ends up
            // with no media kind.
            return result;
        }
    }


    public static MediaItem create(final List<MediaEntry> entries, int order ) {
        final MediaItem item = new MediaItem();
        item.media_entries = entries == null ? ImmutableList.<MediaEntry>of() : ImmutableList.copyOf(entries);
        // An empty or null list leaves type null, because getEntry() finds no first entry.
        item.setType();
        item.order = order;
        return item;
    }

    /**
     * Written with type and order, so an item read back (a gallery page's arguments, say) still has
     * its entries.
     */
    private List<MediaEntry> media_entries;

    private MediaType type;

    private int order;

    MediaItem() {
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = this == o;
        if ( !equal && o instanceof MediaItem) {
            MediaItem other = (MediaItem)o;
            equal = Objects.equal(type, other.type) && this.order == other.order;
            if ( equal ) {
                final List<MediaEntry> media_entries = this.getEntries();
                final List<MediaEntry> other_entries = other.getEntries();
                // The size check short-circuits before the element-wise walk, which compares
                // entries with MediaEntry.equals.
                equal = media_entries.size() == other_entries.size() && Iterables.elementsEqual(media_entries, other_entries);
            }
        }
        return equal;
    }

    public List<MediaEntry> getEntries() {
        // Each call returns a new immutable copy, so callers cannot change the item's list.
        return ImmutableList.copyOf(media_entries);
    }

    public MediaEntry getEntry() {
        return Iterables.getFirst(media_entries, null);
    }

    public int getOrder() {
        return order;
    }

    public MediaType getType() {
        return type;
    }

    private void setType() {
        final MediaEntry entry = getEntry();
        if ( entry != null ) {
            this.type = entry.getMediaType();
        }
    }

}
