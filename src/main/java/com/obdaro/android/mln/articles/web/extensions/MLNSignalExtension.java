package com.obdaro.android.mln.articles.web.extensions;

import android.util.Log;
import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

/**
 * Turns the signal URLs a page navigates to (see PreSignal) into calls on its SignalReceiver:
 * open media or a url, navigate, record an app event, or ready. Every MLN signal is kept from
 * loading, including one of an unknown type; other URLs are left to the next extension.
 */
public class MLNSignalExtension implements ExtensibleWebClient.Extension {

    private static final String TAG = MLNSignalExtension.class.getSimpleName();

    /**
     * Held weakly, so a pooled WebView keeping this client does not keep the receiver alive.
     */
    private final WeakReference<SignalReceiver> wReceiver;

    public MLNSignalExtension(SignalReceiver receiver) {
        wReceiver = new WeakReference<SignalReceiver>(receiver);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        PreSignal preSignal = PreSignal.create(url);
        if (!preSignal.isMLNSignal()) {
            return false;
        }

        SignalReceiver receiver = wReceiver.get();
        if (receiver != null) {
            Optional<OpenSignal> openSignal = OpenSignal.create(preSignal);
            Optional<NavigationSignal> navigationSignal = NavigationSignal.create(preSignal);
            Optional<AppEventSignal> appEventSignal = AppEventSignal.create(preSignal);
            if (openSignal.isPresent()) {
                receiver.onOpenSignal(openSignal.get());
            } else if (navigationSignal.isPresent()) {
                receiver.onNavigationSignal(navigationSignal.get());
            } else if (appEventSignal.isPresent()) {
                receiver.onAppEvent(appEventSignal.get());
            } else if (preSignal.isReadySignal()) {
                receiver.onReady();
            } else {
                Log.d(TAG, "Unknown signal: " + preSignal);
            }
        }
        return true;
    }
}
