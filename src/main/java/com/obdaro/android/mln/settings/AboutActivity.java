/*
 * Shows the about screen: the app version, a build label made of the build date and a shortened
 * revision from string resources, a logo, and a branding image with two gestures. A tap opens
 * DebugActivity when the session is in debug mode and otherwise opens a web page in a browser. A
 * long press flips the session's debug mode. The two listeners share state only through the
 * session from getSession(), so a long press changes what the next tap does.
 */
package com.obdaro.android.mln.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.session.MLNSession;

public class AboutActivity extends ExpirableActivity
{
  private static final String TAG = AboutActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_layout);
    
    TextView appVersion = (TextView)findViewById(R.id.appVersionText);
    TextView appBuild = (TextView)findViewById(R.id.appBuildText);
    String version = getString(R.string.settings_version, MobileLocalNews.getAppVersion());
    appVersion.setText(version);
    String date = getString(R.string.build_date);
    String rev = getString(R.string.build_rev);
    // Shorten long revision strings to their first 10 characters
    if (rev.length() > 10)
    {
      rev = rev.trim().substring(0, 10);
    }
    ImageView headerLogoImage = (ImageView)findViewById(R.id.brandingLogo);
    headerLogoImage.setImageBitmap(CoreImageUtils.getTabletLogoBitmap(this));
    // The label joins the two resource strings with a comma; for example, a build date "D" and
    // revision "abcdef0123456" give "D, abcdef0123".
    appBuild.setText(date + ", " + rev);
    ImageView doappBrandingImage = (ImageView)findViewById(R.id.doappBranding);
    doappBrandingImage.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v)
      {
        // The session is read on every tap rather than once in onCreate, so a mode change made by
        // the long press takes effect on the very next tap.
        MLNSession session = getSession();
        if(session.inDebugMode())
        {
          Intent intent = new Intent(getApplicationContext(), DebugActivity.class);
          startActivity(intent);
        }
        else 
        {
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse("http://www.company.example"));
          startActivity(i);
        }
      }
    });
    doappBrandingImage.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Toggle debug mode.
        boolean oldMode;
        MLNSession session = getSession();
        // The toast text is chosen from the mode before the flip, so a session that was in debug
        // mode reports that it is exiting.
        oldMode = session.inDebugMode();
        session.setDebugMode(!oldMode);
        String msg;
        if (oldMode) {
          msg = "Exiting debug mode!";
        } else {
          msg = "Entering debug mode!";
        }
        Toast.makeText(v.getContext(), msg, Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same gesture.
        return true;
      }
    });
  }
}
