/*
 * Shows a two-button dialog: one button launches a view intent for the app's page in the market
 * and then closes the dialog, and the other only closes it.
 */
package com.obdaro.android.mln.frontpage;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;

/**
 * Asks the user to review the app, and opens its page in the market if they agree.
 */
public class MarketReviewFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.review_our_app);
        // Inflated with attachToRoot false because the fragment attaches the returned view itself.
        final View result = inflater.inflate(R.layout.market_review_popup_layout, container, false);
        result.findViewById(R.id.open_market).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package id comes from a string resource, not from the running context, so
                // the link opens whatever listing that resource names.
                final Uri market = Uri.parse("market://details?id=" + getString(R.string.app_package_name));
                startActivity(new Intent(Intent.ACTION_VIEW, market));
                dismiss();
            }
        });
        result.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return result;
    }
}
