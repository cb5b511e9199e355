// Stand-in for the Verve SDK (com.vervewireless.advert.Ad): an ad the Verve server returned.
package com.vervewireless.advert;

public class Ad {

    private final String mContent;

    Ad(String content) {
        mContent = content;
    }

    String getContent() {
        return mContent;
    }
}
