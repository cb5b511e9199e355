/*
 * Registers the test on the application's services bus and queues each WeatherUpdatedEvent that
 * carries data. awaitWeather hands the queued events out one at a time, oldest first. One test
 * sets a last known GPS position and expects that place's weather. The other starts from the
 * default postal code, then posts a units change and a postal-code override, and expects a refetch
 * after each.
 */
package com.obdaro.android.mln.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WeatherConditionsServiceTest extends MlnTestCase {
    /**
     * Filled only by onWeatherUpdated and drained by awaitWeather.
     */
    private final List<WeatherUpdatedEvent> mUpdates = new ArrayList<WeatherUpdatedEvent>();

    @Subscribe
    public void onWeatherUpdated(WeatherUpdatedEvent event) {
        // Events without weather data are dropped, so a wait ends only on a real result.
        if (event.getWeatherData().isPresent()) {
            mUpdates.add(event);
        }
    }

    @Test
    public void deviceLocationGivesTheWeatherThere() {
        final Location duluth = new Location(LocationManager.GPS_PROVIDER);
        duluth.setLatitude(46.79);
        duluth.setLongitude(-92.10);
        duluth.setTime(System.currentTimeMillis());
        final LocationManager manager = (LocationManager) host.application().getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS position alone is expected to select Duluth with postal code 55802.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, duluth);

        final WeatherUpdatedEvent update = startAndAwaitWeather();
        assertEquals("Duluth, MN", place(update));
        assertEquals("55802", update.getActivePostalCode());
        assertEquals("41", update.getWeatherData().get().getCurrentConditions().getTemp());
    }

    @Test
    public void unitsAndPostalCodeFromTheSettingsRefetch() {
        // Without a device location the default postal code (setting 100002) is asked.
        assertEquals("Minneapolis, MN", place(startAndAwaitWeather()));
        final Bus bus = ((MobileLocalNews) host.application()).getServicesBus();

        // The units change must trigger a refetch in metric and be saved as "metric" under
        // SETTING_WEATHER_UNITS. Minneapolis's 10 °C is 50 °F.
        bus.post(ChangeWeatherUnitsEvent.builder().units(WeatherUnit.METRIC).build());
        WeatherUpdatedEvent update = awaitWeather();
        assertEquals(WeatherUnit.METRIC, update.getUnits());
        assertEquals("10", update.getWeatherData().get().getCurrentConditions().getTemp());
        assertEquals("metric", prefs().getString(WeatherConditionsService.SETTING_WEATHER_UNITS, null));

        // Turns off the device location and asks for 55802. Units stay metric, so the 41 °F seen
        // for Duluth in the first test appears here as 5 °C.
        bus.post(OverrideWeatherLocationEvent.builder().useDeviceLocation(false).postalCode("55802").build());
        update = awaitWeather();
        assertEquals("Duluth, MN", place(update));
        assertEquals("5", update.getWeatherData().get().getCurrentConditions().getTemp());
    }

    private WeatherUpdatedEvent startAndAwaitWeather() {
        launchUntil(FrontPageActivity.class);
        ((MobileLocalNews) host.application()).getServicesBus().register(this);
        return awaitWeather();
    }

    /**
     * The next weather that comes with data; fails after 10 s.
     */
    private WeatherUpdatedEvent awaitWeather() {
        for (int i = 0; i < 500 && mUpdates.isEmpty(); i++) {
            host.run(20);
        }
        if (mUpdates.isEmpty()) {
            throw new AssertionError("No weather");
        }
        // remove(0) takes the oldest update, so each call consumes one in arrival order and later
        // ones wait for the next call.
        return mUpdates.remove(0);
    }

    private static String place(WeatherUpdatedEvent update) {
        // The full name of the location the weather request resolved to.
        return update.getWeatherData().get().getRequest().getLocation().getFullName();
    }
}
