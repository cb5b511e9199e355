package com.obdaro.android.mln.bus.services;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * Otto subscriber for the services bus that forwards settings, location and weather events to one
 * weakly held delegate, so a registered watcher does not keep its delegate alive. Events are
 * dropped once the delegate is collected.
 */
public class ServiceBusWatcher {

    public ServiceBusWatcher(ServiceBusWatcherDelegate delegate) {
        super();

        this.wDelegate = new WeakReference<>(delegate);
    }

    private WeakReference<ServiceBusWatcherDelegate> wDelegate;

    @Subscribe
    public void onSettingsUpdatedEvent(SettingsUpdatedEvent event) {
        ServiceBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processSettingsUpdatedEvent(event);
        }
    }

    @Subscribe
    public void onLocationUpdatedEvent(LocationUpdatedEvent event) {
        ServiceBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processLocationUpdatedEvent(event);
        }
    }

    @Subscribe
    public void onWeatherUpdatedEvent(WeatherUpdatedEvent event) {
        ServiceBusWatcherDelegate delegate = this.wDelegate.get();
        if (delegate != null) {
            delegate.processWeatherUpdatedEvent(event);
        }
    }

    public static interface ServiceBusWatcherDelegate {
        public void processSettingsUpdatedEvent(SettingsUpdatedEvent event);
        public void processLocationUpdatedEvent(LocationUpdatedEvent event);
        public void processWeatherUpdatedEvent(WeatherUpdatedEvent event);
    }
}
