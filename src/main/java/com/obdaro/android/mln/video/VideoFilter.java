package com.obdaro.android.mln.video;

import android.os.Build;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all of the different criteria used for finding
 * a video that should be acceptable for use.
 */
public class VideoFilter {

    /**
     * A higher rank is preferred. WebM ties with MP4 only on newer platform versions.
     */
    private static String MIME_3GP = "video/3gpp";
    private static int RANK_3GP = 4;

    private static String MIME_MP4 = "video/mp4";
    private static int RANK_MP4 = 5;

    private static String MIME_WEBM = "video/webm";
    private static int RANK_WEBM_ICECREAM = 5;
    private static int RANK_WEBM_ELSE = 2;

    private static int RANK_OTHER_VIDEOMIME = 1;
    private static int RANK_OTHER = 0;

    /**
     * Returns the best audio or video entry across all of the article's audio and video items, or
     * null when there is none.
     */
    public static MediaEntry getMostCompatibleVideoEntry(final Article item) {
        return (item == null) ? null : getMostCompatibleVideoEntry(item.getMedia(MediaItem.MediaType.AUDIO, MediaItem.MediaType.VIDEO));
    }

    /**
     * Returns the best audio or video entry of the given items, or null when there is none.
     */
    public static MediaEntry getMostCompatibleVideoEntry(final List<MediaItem> mis) {
        MediaEntry result = null;

        if (mis != null) {
            List<MediaEntry> entries = new ArrayList<MediaEntry>();

            if (mis != null && !mis.isEmpty()) {
                for (MediaItem mi : mis) {
                    List<MediaEntry> mes = mi.getEntries();

                    if (mes != null && !mes.isEmpty()) {
                        entries.addAll(mes);
                    }
                }
            }

            if (entries != null && !entries.isEmpty()) {
                // A lone entry is returned without ranking, but only if it is audio or video.
                if (entries.size() == 1) {
                    final MediaEntry e = entries.get(0);
                    if (MediaItem.MediaType.VIDEO.equals(e.getMediaType()) || MediaItem.MediaType.AUDIO.equals(e.getMediaType())) {
                        result = e;
                    }
                } else {
                    List<MediaEntry> candidates = new ArrayList<MediaEntry>();
                    // the ranking will only be valid if the results list in
                    // order and locked
                    List<Integer> ranking = new ArrayList<Integer>();

                    for (MediaEntry e : entries) {
                        final MediaItem.MediaType type = e.getMediaType();
                        if (type.equals(MediaItem.MediaType.VIDEO) || type.equals(MediaItem.MediaType.AUDIO)) {
                            // An entry with a missing or unknown MIME type still becomes a
                            // candidate, at rank 0.
                            int rank = RANK_OTHER;

                            final String mimeType = e.getMimeType();
                            if (mimeType != null && mimeType.length() > 0) {
                                if (MIME_WEBM.equals(mimeType)) {
                                    // SDK_INT above 13 means API 14 and later, where WebM ranks 5,
                                    // equal to MP4.
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                        rank = RANK_WEBM_ICECREAM;
                                    } else {
                                        rank = RANK_WEBM_ELSE;
                                    }
                                } else if (MIME_3GP.equals(mimeType)) {
                                    rank = RANK_3GP;
                                } else if (MIME_MP4.equals(mimeType)) {
                                    rank = RANK_MP4;
                                } else if (mimeType.startsWith("video")) {
                                    rank = RANK_OTHER_VIDEOMIME;
                                }
                            }

                            // for rules, just add here if all criteria is met
                            // for ranking, there are checks for mime types;
                            // mutually exclusive now,
                            // but if ranking ever needs to be based on
                            // different criteria, just make
                            // mime types just another kind of rule instead of
                            // ranking criteria

                            candidates.add(e);
                            ranking.add(rank);
                        }
                    }

                    if (!candidates.isEmpty()) {
                        int highestIndex = -1;
                        int highestValue = -1;
                        // The strict comparison keeps the first entry on a tie. For example, ranks
                        // [4, 5, 5] pick index 1. Because the starting value is -1, every
                        // candidate can win.
                        for (int i = 0; i < ranking.size(); i++) {
                            final int value = ranking.get(i);
                            if (value > highestValue) {
                                highestIndex = i;
                                highestValue = value;
                            }
                        }

                        result = candidates.get(highestIndex);
                    }
                }
            }
        }
        return result;
    }
}
