/*
 * Turns a parsed PreSignal into an event record when its type parameter is exactly "event",
 * copying category, action and label as given; the private constructor leaves create as the only
 * way to build one, and its Optional is absent for any other signal.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;

/**
 * The page asks the app to record an event:
 * mln://signal?type=event&amp;category=C&amp;action=A&amp;label=L. Missing parameters are null.
 */
public class AppEventSignal {

    private static final String TYPE_EVENT = "event";
    private static final String CATEGORY_KEY = "category";
    private static final String ACTION_KEY = "action";
    private static final String LABEL_KEY = "label";

    private final String mEventCategory;
    private final String mEventAction;
    private final String mEventLabel;

    private AppEventSignal(String eventCategory, String eventAction, String eventLabel) {
        mEventCategory = eventCategory;
        mEventAction = eventAction;
        mEventLabel = eventLabel;
    }

    /**
     * Absent unless preSignal is an MLN event signal.
     */
    public static Optional<AppEventSignal> create(PreSignal preSignal) {
        AppEventSignal result = null;
        // The match is case-sensitive: type=Event gives absent. A non-MLN PreSignal has empty
        // parameters, so its type is null and equals would fail anyway; the isMLNSignal check
        // states the rule directly.
        if (preSignal.isMLNSignal() && TYPE_EVENT.equals(preSignal.getParameters().get(PreSignal.TYPE_KEY))) {
            result = new AppEventSignal(preSignal.getParameters().get(CATEGORY_KEY),
                    preSignal.getParameters().get(ACTION_KEY), preSignal.getParameters().get(LABEL_KEY));
        }
        // result is still null when the signal did not match, so this yields absent.
        return Optional.fromNullable(result);
    }

    public String getEventCategory() {
        return mEventCategory;
    }

    public String getEventAction() {
        return mEventAction;
    }

    public String getEventLabel() {
        return mEventLabel;
    }
}
