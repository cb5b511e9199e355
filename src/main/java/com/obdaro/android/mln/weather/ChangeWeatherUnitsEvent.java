/*
 * Carries a chosen WeatherUnit. builder().units(u).build() copies the builder's unit into a new
 * event, and the event has no setter.
 */
package com.obdaro.android.mln.weather;

/**
 * The user picked other weather units. Immutable once built.
 */
public class ChangeWeatherUnitsEvent {

    private WeatherUnit mUnits;

    public WeatherUnit getUnits() {
        return mUnits;
    }

    /**
     * Constructs and returns a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private WeatherUnit mUnits;

        public Builder units(WeatherUnit units) {
            this.mUnits = units;
            return this;
        }

        /**
         * Each build makes a new event, so one builder can make several. A unit left unset comes
         * out null.
         */
        public ChangeWeatherUnitsEvent build() {
            ChangeWeatherUnitsEvent event = new ChangeWeatherUnitsEvent();
            event.mUnits = this.mUnits;
            return event;
        }
    }

    @Override
    public String toString() {
        return "ChangeWeatherUnitsEvent [mUnits=" + mUnits + "]";
    }
}
