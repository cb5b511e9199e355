/*
 * Stand-in for the Torroza ad SDK's interstitial container
 * (com.torroza.android.interstitial.InterstitialLayout), which is missing from the bundled SDK
 * part. sdkmanager.AdFactory uses it as a type only; this stand-in serves banners only and makes
 * none.
 */
package com.torroza.android.interstitial;

public class InterstitialLayout
{
}
