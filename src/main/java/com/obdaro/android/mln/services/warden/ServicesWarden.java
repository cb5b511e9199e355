package com.obdaro.android.mln.services.warden;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obdaro.android.mln.application.location.LocationDetectionService;
import com.obdaro.android.mln.bus.services.SettingsUpdatedEvent;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.google.common.base.Preconditions;
import com.squareup.otto.Bus;

/**
 * Owns the app's background services, which live on the services bus for the life of the process:
 * location detection and weather conditions. It also announces each settings download that
 * changed the stored settings, turning ContentService's broadcast into a SettingsUpdatedEvent.
 * Create it once, on the main thread: the services post from there, and Otto allows one producer
 * per event type.
 */
public class ServicesWarden {

    private static final String TAG = ServicesWarden.class.getSimpleName();

    private final Bus mServicesBus;
    private final LocationDetectionService mLocationService;
    private final WeatherConditionsService mWeatherService;

    public ServicesWarden(Context appContext, Bus servicesBus) {
        mServicesBus = Preconditions.checkNotNull(servicesBus);
        // Location first: its producer then reaches the weather service once, when that registers.
        mLocationService = new LocationDetectionService(appContext);
        mWeatherService = new WeatherConditionsService(appContext);

        // Local broadcasts arrive on the main thread, where the bus must be posted to.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(new SettingsReceiver(),
                new IntentFilter(ContentService.ACTION_SETTINGS_UPDATED));
    }

    private class SettingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast also comes when the downloaded settings were already current.
            if (intent.getBooleanExtra(ContentService.EXTRA_WAS_UPDATED, false)) {
                Log.d(TAG, "Settings updated");
                mServicesBus.post(new SettingsUpdatedEvent());
            }
        }
    }
}
