/*
 * Abstract base for signals that open content, with a factory that turns a parsed PreSignal into a
 * media or browser signal. create reads the type parameter and picks the subclass. Each subclass
 * then builds its own Intent from the category and article it is given.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Optional;

import java.util.Locale;
import java.util.Map;

public abstract class OpenSignal {

    public static Optional<OpenSignal> create(PreSignal preSignal) {
        OpenSignal returnValue = null;
        if (preSignal.isMLNSignal()) {
            final Map<String, String> parameters = preSignal.getParameters();
            if (!parameters.isEmpty()) {
                final String type = parameters.get(TYPE_KEY);
                // Only these three lower-case names reach valueOf. For example, video is
                // upper-cased to VIDEO, and Locale.US keeps that independent of the device locale.
                if (TYPE_IMAGE.equals(type) || TYPE_VIDEO.equals(type) || TYPE_AUDIO.equals(type)) {
                    try {
                        final MediaItem.MediaType mediaType = MediaItem.MediaType.valueOf(parameters.get(TYPE_KEY).toUpperCase(Locale.US));
                        // A missing or non-numeric index throws here and is swallowed, so the
                        // result stays absent.
                        final int index = Integer.parseInt(parameters.get(INDEX_KEY));
                        returnValue = new OpenMedia(mediaType, index);
                    } catch (Throwable throwable) {
                    }
                } else if (TYPE_URL.equals(type)) {
                    // A url type with no url parameter still yields an OpenBrowser holding null.
                    final String url = parameters.get(URL_KEY);
                    returnValue = new OpenBrowser(url);
                }
            }
        }
        return Optional.fromNullable(returnValue);
    }

    public abstract Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article);


    private static final String TYPE_KEY = "type";
    private static final String TYPE_URL = "url";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_AUDIO = "audio";

    private static final String URL_KEY = "url";

    private static final String INDEX_KEY = "index";

}
