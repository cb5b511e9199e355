// Stand-in for the AdMarvel SDK (com.admarvel.android.ads.AdMarvelVideoActivity): the screen of a
// video interstitial. The stand-in serves no video ads, so it never starts this screen.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
