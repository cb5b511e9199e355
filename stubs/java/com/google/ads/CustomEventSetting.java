// Stand-in for the legacy Google Mobile Ads SDK: its mediation setting. The real SDK learns from
// the AdMob web UI which custom event (class name, label, server parameter) serves an ad unit.
// Here a run or a test names it with system properties:
//   google.ads.customevent.class      class of the custom event (e.g.
//                                     com.obdaro.android.mln.ads.adapters.CustomVerveAdapter)
//   google.ads.customevent.label      its label (picks the CustomEventExtras extra it is handed)
//   google.ads.customevent.parameter  its server parameter
//   google.ads.fill                   "none": requests that no custom event serves fail with
//                                     NO_FILL instead of showing the plain house ad
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.mediation.customevent.CustomEventExtras;

final class CustomEventSetting {

    static final String TAG = "GoogleAdsStandIn";

    static final String CLASS_PROPERTY = "google.ads.customevent.class";
    static final String LABEL_PROPERTY = "google.ads.customevent.label";
    static final String PARAMETER_PROPERTY = "google.ads.customevent.parameter";
    static final String FILL_PROPERTY = "google.ads.fill";

    /**
     * Above 0 while a custom event is being asked for an ad. A request it makes itself (such as
     * CustomDFPAdapter's own DfpAdView) is then served directly, so a custom event never mediates
     * to itself. Touched on the main thread only.
     */
    private static int sCustomEventDepth = 0;

    private CustomEventSetting() {
    }

    /**
     * The custom event to ask, or null when none is set or the request comes from inside a
     * custom event.
     */
    static String getClassName() {
        final String className = System.getProperty(CLASS_PROPERTY);
        if (TextUtils.isEmpty(className) || sCustomEventDepth > 0) {
            return null;
        }
        return className;
    }

    static String getLabel() {
        return System.getProperty(LABEL_PROPERTY);
    }

    static String getParameter() {
        return System.getProperty(PARAMETER_PROPERTY);
    }

    static boolean fillsHouseAd() {
        return !"none".equals(System.getProperty(FILL_PROPERTY));
    }

    /**
     * A new instance of the named class, or null when it cannot be made.
     */
    static Object newCustomEvent(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.w(TAG, "Cannot create custom event " + className, e);
            return null;
        }
    }

    /**
     * The extra the app filed under the label in its CustomEventExtras, or null.
     */
    static Object getExtra(AdRequest request, String label) {
        final CustomEventExtras extras = request.getNetworkExtras(CustomEventExtras.class);
        return extras == null ? null : extras.getExtra(label);
    }

    static void enterCustomEvent() {
        sCustomEventDepth++;
    }

    static void leaveCustomEvent() {
        sCustomEventDepth--;
    }

    /**
     * The plain house ad: a grey box saying "Advertisement".
     *
     * @param height in pixels, or a ViewGroup.LayoutParams constant
     */
    static View makeHouseView(Context context, int height) {
        final TextView view = new TextView(context);
        view.setText("Advertisement");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        view.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }
}
