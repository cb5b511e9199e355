/*
 * Acts as a screen-less dispatcher. It reads the "preference_key" extra and either shares the app
 * or opens the support, terms or privacy page. It then finishes at once without setting a layout.
 * The share link and page URLs come from preferences written by AppSettings.update. A missing or
 * unrecognised key does nothing but finish.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.session.MLNSession;

public class SettingsActivity extends ExpirableActivity
{
  private static final int WEATHER_SETTINGS = 1;

  private static final String TAG = SettingsActivity.class.getSimpleName();

  private boolean mPushEnabledForApp = false;

  private View mDebugItemView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
    
    String preferenceValue = getIntent().getStringExtra("preference_key");
    
    if (preferenceValue != null)
    {
      // Matching is exact and case-sensitive. A value outside these four cases falls through with
      // no action.
      switch(preferenceValue)
      {
        case "pref_key_general_share_app":
          shareApp(prefs);
          break;
        case "pref_key_general_contact_support":
          viewSupport(prefs);
          break;
        case "pref_key_legal_terms_of_service":
          viewTermsOfService(prefs);
          break;
        case "pref_key_legal_privacy_policy":
          viewPrivacyPolicy(prefs);
          break;
      }
    }
    
    // finish runs after the chosen activity has been started, so that activity still appears while
    // this one leaves the back stack.
    finish();
  }
  
  private void shareApp(SharedPreferences prefs)
  {
    Context context = getApplicationContext();
    // If the share link setting was never received, the text extra is null.
    String shareLink = prefs.getString(AppSettings.MLN_SHARE_URL_KEY, null);
    String appName = MobileLocalNews.getAppName();
    // The subject and title are share_app_title formatted with the app name.
    String title = context.getResources().getString(R.string.share_app_title, appName);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, shareLink);
    intent.putExtra(Intent.EXTRA_SUBJECT, title);
    intent.putExtra(Intent.EXTRA_TITLE, title);
    // createChooser makes the system show the app picker each time instead of reusing a default
    // handler.
    Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
    startActivity(chooser);
    finish();
  }
  
  private void viewSupport(SharedPreferences prefs)
  {
    // Only the support page has a fallback URL. Terms and privacy pass null when their setting is
    // absent, and loadUrl then opens nothing.
    String url = prefs.getString(AppSettings.SUPPORT_WEBSITE, "http://support.example/");
    loadUrl(url);
  }
  
  private void viewTermsOfService(SharedPreferences prefs)
  {
    loadUrl(prefs.getString(AppSettings.MLN_TERMS_URL_KEY, null));
  }
  
  private void viewPrivacyPolicy(SharedPreferences prefs)
  {
    loadUrl(prefs.getString(AppSettings.MLN_PRIVACY_POLICY_URL_KEY, null));
  }
  
  private void loadUrl(String url)
  {
    // A null URL, meaning the setting was missing, skips the launch silently.
    if (url != null)
    {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      startActivity(i);
    }
  }

  /**
   * This only opens DebugActivity and leaves the session's debug mode unchanged. The single View
   * parameter is the signature Android requires for a layout onClick handler.
   */
  public void toggleDebug(View view)
  {
    Intent i = new Intent(this, DebugActivity.class);
    startActivity(i);
  }

  private void updateDebugItemVisibility()
  {
    MLNSession session = getSession();
    // GONE removes the item from the layout, rather than leaving blank space, when the session is
    // not in debug mode.
    if (session.inDebugMode())
    {
      mDebugItemView.setVisibility(View.VISIBLE);
    }
    else
    {
      mDebugItemView.setVisibility(View.GONE);
    }
  }

}
