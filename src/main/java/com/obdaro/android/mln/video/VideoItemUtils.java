/*
 * Finds the first media entry whose MIME type equals a given type, ignoring case. It scans items
 * in list order and each item's entries in order, and stops at the first hit. The Article overload
 * searches all of the article's media, and hasMediaItemOfMimeType only reports whether any match
 * exists.
 */
package com.obdaro.android.mln.video;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;

import java.util.List;

public class VideoItemUtils {
    public static final String YOUTUBE_MIME = "doapp/youtube";

    public static MediaEntry getFirstEntryOfMimeType(final String type, final Article item) {
        final List<MediaItem> items = item.getAllMedia();
        return getFirstEntryOfMimeType(type, items);
    }

    public static MediaEntry getFirstEntryOfMimeType(final String type, final List<MediaItem> items) {
        MediaEntry result = null;

        // A null or empty item list gives null.
        if (items != null && !items.isEmpty()) {
            for (MediaItem i : items) {
                result = getFirstEntryOfMimeType(type, i);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public static MediaEntry getFirstEntryOfMimeType(final String type, final MediaItem item) {
        MediaEntry result = null;
        final List<MediaEntry> entries = item.getEntries();
        if (entries != null) {
            for (MediaEntry e : entries) {
                final String entryMime = e.getMimeType();
                // Entries with a null MIME type are skipped; for example, VIDEO/MP4 matches
                // video/mp4.
                if (entryMime != null && entryMime.toLowerCase().equals(type.toLowerCase())) {
                    result = e;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean hasMediaItemOfMimeType(final String type, final List<MediaItem> items) {
        return getFirstEntryOfMimeType(type, items) != null;
    }
}
