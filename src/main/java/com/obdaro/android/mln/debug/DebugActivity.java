/*
 * onCreate fills a fixed set of TextViews from the shared preferences, the current session and the
 * detected location, and the send button's handler later reads those same views back. The shared
 * text therefore always matches what the screen shows, with any missing value appearing as NONE.
 */
package com.obdaro.android.mln.debug;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.common.WebServiceTokens;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.interstitials.InterstitialGenerator;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows values testers check: the session's run id, the detected location, the last interstitial
 * and the push registration. "Send metrics" hands these values to a share target (e.g. e-mail).
 */
public class DebugActivity extends ExpirableActivity {
    /**
     * Placeholder for any absent value; formatTime also returns it for any time of zero or less.
     */
    private static final String NONE = "-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isExpiring() is true the method stops right after super.onCreate, before any layout
        // is set, so none of the view lookups below run in that case.
        if (isExpiring()) {
            return;
        }
        setContentView(R.layout.debug_layout);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);

        // Both coordinates start at WebServiceTokens.DEFAULT_LAT_LNG and are replaced together
        // only when a detected location exists, so latitude and longitude always come from the
        // same source.
        String latitude = WebServiceTokens.DEFAULT_LAT_LNG;
        String longitude = WebServiceTokens.DEFAULT_LAT_LNG;
        Location location = MobileLocalNews.getDetectedLocation();
        if (location != null) {
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
        }

        setValue(R.id.runIdDisplay, getSession().getSessionId());
        setValue(R.id.latDisplay, latitude);
        setValue(R.id.lngDisplay, longitude);
        setValue(R.id.lastInterstitialNet, prefs.getString(InterstitialGenerator.LAST_INTERSTITIAL_ID_KEY, NONE));
        // A missing time key reads as 0, which formatTime turns into NONE instead of a date at the
        // start of the epoch.
        setValue(R.id.lastInterstitialTime, formatTime(prefs.getLong(InterstitialGenerator.LAST_INTERSTITIAL_TIME_KEY, 0)));
        setValue(R.id.pushNotificationToken, prefs.getString(AppSettings.GCM_PUSH_REG_ID, NONE));
        setValue(R.id.pushNotificationRegTime, formatTime(prefs.getLong(AppSettings.GCM_PUSH_REG_TIME, 0)));

        findViewById(R.id.sendMetrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMetrics();
            }
        });
    }

    private void setValue(int viewId, String value) {
        ((TextView) findViewById(viewId)).setText(value);
    }

    /**
     * Both this and setValue cast, so each id passed must name a TextView in debug_layout;
     * sendMetrics relies on this reading back exactly what setValue stored.
     */
    private String getValue(int viewId) {
        return ((TextView) findViewById(viewId)).getText().toString();
    }

    /**
     * 0 means never.
     */
    private String formatTime(long millis) {
        // Example: 0 or any negative value gives "-"; a positive value is formatted in the default
        // locale's date-time style.
        return millis > 0 ? DateFormat.getDateTimeInstance().format(new Date(millis)) : NONE;
    }

    private void sendMetrics() {
        // Builds one "label: value" line per row from the views rather than from the preferences
        // again. The interstitial and push lines each join an id and its formatted time with a
        // space.
        String text = getString(R.string.debug_run_id) + ": " + getValue(R.id.runIdDisplay) + "\n"
                + getString(R.string.debug_lat) + ": " + getValue(R.id.latDisplay) + "\n"
                + getString(R.string.debug_lng) + ": " + getValue(R.id.lngDisplay) + "\n"
                + getString(R.string.debug_last_ad_net) + ": " + getValue(R.id.lastInterstitialNet)
                + " " + getValue(R.id.lastInterstitialTime) + "\n"
                + getString(R.string.pref_key_notification_title) + ": " + getValue(R.id.pushNotificationToken)
                + " " + getValue(R.id.pushNotificationRegTime) + "\n";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.debug_send_metrics) + " " + MobileLocalNews.getAppName());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser makes the system list the apps that accept plain-text ACTION_SEND, titled
        // with the same send-metrics string.
        startActivity(Intent.createChooser(intent, getString(R.string.debug_send_metrics)));
    }
}
