package com.obdaro.android.mln.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.NetworkUtils;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Push notification opt-in. The user's choice is stored under AppSettings.USER_PUSH_OPTED_IN as
 * OPTED_IN (1), OPTED_OUT (2) or, until the user is asked, NEVER_ASKED (3). Opting in registers
 * with the push service under the sender id of the settings (pref 100131); both choices are
 * reported to the registration URL of the settings (pref 100130).
 */
public class PushUtils {
    private static final String TAG = PushUtils.class.getSimpleName();

    private static final int OPTED_IN = 1;
    private static final int OPTED_OUT = 2;
    private static final int NEVER_ASKED = 3;

    /**
     * Query parameters added to the registration URL.
     */
    private static final String PARAM_APP_ID = "app_id";
    private static final String PARAM_REGISTRATION_ID = "registration_id";
    private static final String PARAM_OPT_IN = "opt_in";

    /**
     * Push is offered only when the settings name a push sender id.
     */
    public static boolean isPushEnabledForApp(SharedPreferences prefs) {
        return !Strings.isNullOrEmpty(prefs.getString(AppSettings.ANDROID_PUSH_PROJECT_ID, null));
    }

    public static int getOptInStatus(SharedPreferences prefs) {
        return prefs.getInt(AppSettings.USER_PUSH_OPTED_IN, NEVER_ASKED);
    }

    /**
     * True when the push service can be used on this device.
     */
    public static boolean checkPlayServices(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Play services are not available: " + result);
            return false;
        }
        return true;
    }

    public static void optIn(SharedPreferences prefs, Context context, MLNSession session, MobileLocalNews mln) {
        changeOptInStatus(prefs, context, session, mln, OPTED_IN);
    }

    public static void optOut(SharedPreferences prefs, Context context, MLNSession session, MobileLocalNews mln) {
        changeOptInStatus(prefs, context, session, mln, OPTED_OUT);
    }

    /**
     * Stores the choice and records it at once; registering and reporting talk to servers, so they
     * run on the shared executor.
     */
    private static void changeOptInStatus(SharedPreferences prefs, Context context, MLNSession session,
                                          MobileLocalNews mln, int newStatus) {
        int oldStatus = getOptInStatus(prefs);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AppSettings.USER_PUSH_OPTED_IN, newStatus);
        editor.commit();

        session.recordEvent(session.getEventFactory().createPushOptEvent(oldStatus, newStatus));

        mln.getSharedExecutor().submit(new RegistrationTask(context, newStatus == OPTED_IN));
    }

    private static class RegistrationTask implements Runnable {
        private final WeakReference<Context> wContext;
        private final boolean mOptIn;

        RegistrationTask(Context context, boolean optIn) {
            wContext = new WeakReference<Context>(context.getApplicationContext());
            mOptIn = optIn;
        }

        @Override
        public void run() {
            Context context = wContext.get();
            if (context == null) {
                return;
            }
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                String registrationId;
                if (mOptIn) {
                    registrationId = gcm.register(prefs.getString(AppSettings.ANDROID_PUSH_PROJECT_ID, null));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(AppSettings.GCM_PUSH_REG_ID, registrationId);
                    editor.putLong(AppSettings.GCM_PUSH_REG_TIME, MobileLocalNews.getClock().timestamp());
                    editor.commit();
                } else {
                    registrationId = prefs.getString(AppSettings.GCM_PUSH_REG_ID, "");
                    gcm.unregister();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(AppSettings.GCM_PUSH_REG_ID);
                    editor.remove(AppSettings.GCM_PUSH_REG_TIME);
                    editor.commit();
                }
                report(prefs, registrationId);
            } catch (IOException e) {
                Log.d(TAG, "Push " + (mOptIn ? "registration" : "unregistration") + " failed: " + e);
            }
        }

        /**
         * Sends the registration id and the choice to the registration URL, if the settings have
         * one, e.g. ...&app_id=1001&registration_id=abc&opt_in=1.
         */
        private void report(SharedPreferences prefs, String registrationId) throws IOException {
            String baseUrl = prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null);
            if (Strings.isNullOrEmpty(baseUrl)) {
                return;
            }
            ModifiableURL url = ModifiableURL.parse(baseUrl);
            AppDataUtils.applyAppAndPhoneData(url);
            url.addParam(PARAM_APP_ID, MobileLocalNews.getAppId());
            url.addParam(PARAM_REGISTRATION_ID, registrationId);
            url.addParam(PARAM_OPT_IN, mOptIn ? "1" : "0");
            Integer status = NetworkUtils.getUrl(url);
            Log.d(TAG, "Push registration reported: " + status);
        }
    }
}
