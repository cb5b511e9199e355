/*
 * Carries one weather update as read-only values assembled through the nested Builder: callers
 * chain data, units, postal code and device-location settings, then build() copies each builder
 * field into a fresh event. The event exposes getters but no setters, so its fields are fixed once
 * build() returns, and the builder can be changed and reused without touching events already
 * built.
 */
package com.obdaro.android.mln.bus.services;

import com.obdaro.android.mln.weather.WeatherUnit;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Optional;

public class WeatherUpdatedEvent {


    /**
     * Stays null unless the builder's data method was called, so readers may see null as well as
     * an absent Optional.
     */
    private Optional<WeatherLocationData> mData;
    private WeatherUnit mUnits;
    private String mActiveWeatherPostalCode;
    private boolean mUseDeviceLocation;

    /**
     * @return the mData
     */
    public Optional<WeatherLocationData> getWeatherData() {
        return mData;
    }

    /**
     * @return the mUnits
     */
    public WeatherUnit getUnits() {
        return mUnits;
    }

    public String getActivePostalCode() {
        return mActiveWeatherPostalCode;
    }

    public boolean useDeviceLocation() {
        return mUseDeviceLocation;
    }


    /**
     * Constructs and returns a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Optional<WeatherLocationData> mData;
        private WeatherUnit mUnits;
        /**
         * Defaults to false when never set, while the object-typed builder fields default to null.
         */
        private boolean mUseDeviceLocation;
        private String mActivePostalCode;

        /**
         * @param data the weather data to set
         */
        public Builder data(Optional<WeatherLocationData> data) {
            this.mData = data;
            return this;
        }

        /**
         * @param units the units to set
         */
        public Builder units(WeatherUnit units) {
            this.mUnits = units;
            return this;
        }

        public Builder postalCode(String postalCode) {
            this.mActivePostalCode = postalCode;
            return this;
        }

        public Builder useDeviceLocation(boolean useDeviceLocation) {
            this.mUseDeviceLocation = useDeviceLocation;
            return this;
        }

        public WeatherUpdatedEvent build() {

            // A new event on each call, so repeated build() calls on one builder yield independent
            // events.
            WeatherUpdatedEvent update = new WeatherUpdatedEvent();

            update.mData = this.mData;
            update.mUnits = this.mUnits;
            update.mUseDeviceLocation = mUseDeviceLocation;
            update.mActiveWeatherPostalCode = this.mActivePostalCode;

            return update;
        }

    }

    @Override
    public String toString() {
        return "WeatherUpdatedEvent [mData=" + mData + ", mUnits=" + mUnits
               + ", mUseDeviceLocation=" + mUseDeviceLocation + "]";
    }


}
