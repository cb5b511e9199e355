package com.obdaro.android.mln.web.signals;

/**
 * Receives the signals an MLN page sends (see {@link PreSignal} for their form).
 */
public interface SignalReceiver {

    void onAppEvent(AppEventSignal signal);

    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);

    /**
     * The page has loaded its script and can be called.
     */
    void onReady();
}
