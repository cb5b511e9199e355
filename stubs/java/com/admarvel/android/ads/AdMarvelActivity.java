// Stand-in for the AdMarvel SDK (com.admarvel.android.ads.AdMarvelActivity): the screen of an
// interstitial, showing a plain house ad. It tells the interstitial listener when it starts, and
// that the ad was closed when it is tapped or backed out of.
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdMarvelActivity extends Activity {

    private boolean mClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView houseAd = new TextView(this);
        houseAd.setText("AdMarvel advertisement\n(tap to close)");
        houseAd.setGravity(Gravity.CENTER);
        houseAd.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        houseAd.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xEE));
        houseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setContentView(houseAd);
        final AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener = AdMarvelInterstitialAds.getListener();
        if (listener != null) {
            listener.onAdmarvelActivityLaunched(this);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        final AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener = AdMarvelInterstitialAds.getListener();
        if (listener != null) {
            listener.onCloseInterstitialAd();
        }
        if (!isFinishing()) {
            finish();
        }
    }
}
