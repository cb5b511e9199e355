/*
 * Carries a weather location choice. builder().useDeviceLocation(...).postalCode(...).build()
 * copies both values into a new event, which offers only getters.
 */
package com.obdaro.android.mln.weather;

/**
 * The user chose where the weather comes from: the device location, or the given postal code.
 * Immutable once built.
 */
public class OverrideWeatherLocationEvent {

    private boolean mUseDeviceLocation;
    private String mPostalCode;

    public boolean useDeviceLocation() {
        return mUseDeviceLocation;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    /**
     * Constructs and returns a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Defaults to false, so a builder given only a postal code makes an event that does not
         * use the device location.
         */
        private boolean mUseDeviceLocation;
        private String mPostalCode;

        public Builder useDeviceLocation(boolean useDeviceLocation) {
            this.mUseDeviceLocation = useDeviceLocation;
            return this;
        }

        public Builder postalCode(String postalCode) {
            this.mPostalCode = postalCode;
            return this;
        }

        /**
         * Both values are copied as they are and nothing relates them. An event may use the device
         * location and still carry a postal code, or its postal code may be null.
         */
        public OverrideWeatherLocationEvent build() {
            OverrideWeatherLocationEvent event = new OverrideWeatherLocationEvent();
            event.mUseDeviceLocation = this.mUseDeviceLocation;
            event.mPostalCode = this.mPostalCode;
            return event;
        }
    }

    @Override
    public String toString() {
        return "OverrideWeatherLocationEvent [mUseDeviceLocation=" + mUseDeviceLocation
                + ", mPostalCode=" + mPostalCode + "]";
    }
}
