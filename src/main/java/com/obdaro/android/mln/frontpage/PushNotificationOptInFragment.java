/*
 * Shows a two-button dialog whose buttons both go through answer, which hands the choice to
 * PushUtils and then closes the dialog. PushUtils stores the choice, records it in the session and
 * submits the server work to a shared executor, so the dialog can close without waiting on the
 * network.
 */
package com.obdaro.android.mln.frontpage;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;

/**
 * Asks whether the user wants push notifications and opts in or out as answered.
 */
public class PushNotificationOptInFragment extends DialogFragment {

    /**
     * Takes no arguments, since the dialog keeps no state of its own.
     */
    public static PushNotificationOptInFragment newInstance() {
        return new PushNotificationOptInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.push_notifications_category_title);
        final View result = inflater.inflate(R.layout.push_notification_optin_layout, container, false);
        result.findViewById(R.id.opt_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(true);
            }
        });
        result.findViewById(R.id.opt_out_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(false);
            }
        });
        return result;
    }

    private void answer(boolean optIn) {
        // The application context is also cast to MobileLocalNews below, so the app's Application
        // class must be MobileLocalNews or the cast throws ClassCastException.
        final Context context = getActivity().getApplicationContext();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final MLNSession session = MLNSession.getExistingInstance(context);
        final MobileLocalNews mln = (MobileLocalNews) context;
        if (optIn) {
            PushUtils.optIn(prefs, context, session, mln);
        } else {
            PushUtils.optOut(prefs, context, session, mln);
        }
        // Dismissed only after the choice is handed over; getActivity must still return the host
        // activity when a button is tapped.
        dismiss();
    }
}
