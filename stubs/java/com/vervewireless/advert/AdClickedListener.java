// Stand-in for the Verve SDK (com.vervewireless.advert.AdClickedListener): asked first when a
// link in a banner is followed; returning false lets the stand-in open the link in a browser.
package com.vervewireless.advert;

import android.net.Uri;

public interface AdClickedListener {

    boolean onAdClicked(Ad ad, Uri uri);
}
