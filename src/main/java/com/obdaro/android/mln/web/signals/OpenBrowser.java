/*
 * Signal that turns a stored URL string into an ACTION_VIEW intent so the system can open it with
 * a matching app.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Subcategory;
import com.google.common.base.Optional;

public class OpenBrowser extends OpenSignal {

    private String url;

    public OpenBrowser(String url) {
        this.url = url;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article) {
        // Starts absent and is replaced only once the intent is built. A throwable from parsing
        // the URL leaves the result absent.
        Optional<Intent> returnValue = Optional.absent();
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            returnValue = Optional.of(intent);
        } catch (Throwable t) {

        }
        return returnValue;
    }

    public String getTargetUrl() {
        return url;
    }

}
