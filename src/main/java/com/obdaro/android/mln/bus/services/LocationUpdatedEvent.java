package com.obdaro.android.mln.bus.services;

import android.location.Location;

import com.google.common.base.Optional;

/**
 * The device's best known location, how far (in metres) it moved from the one before (positive
 * infinity for a first fix or none), and the app's default postal code from the settings.
 */
public class LocationUpdatedEvent {

    private Optional<Location> mLocation;
    private float mDistanceChange;
    private Optional<String> mDefaultPostalCode;

    public Optional<Location> getLocation() {
        return mLocation;
    }

    public float getDistanceChange() {
        return mDistanceChange;
    }

    public Optional<String> getDefaultPostalCode() {
        return mDefaultPostalCode;
    }

    /**
     * Constructs and returns a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Location and postal code default to absent, the distance to positive infinity.
     */
    public static class Builder {
        private Optional<Location> mLocation = Optional.absent();
        private float mDistanceChange = Float.POSITIVE_INFINITY;
        private Optional<String> mDefaultPostalCode = Optional.absent();

        public Builder location(Optional<Location> location) {
            this.mLocation = location;
            return this;
        }

        public Builder distanceChange(float distanceChange) {
            this.mDistanceChange = distanceChange;
            return this;
        }

        public Builder defaultPostalCode(Optional<String> defaultPostalCode) {
            this.mDefaultPostalCode = defaultPostalCode;
            return this;
        }

        public LocationUpdatedEvent build() {
            LocationUpdatedEvent event = new LocationUpdatedEvent();
            event.mLocation = this.mLocation;
            event.mDistanceChange = this.mDistanceChange;
            event.mDefaultPostalCode = this.mDefaultPostalCode;
            return event;
        }
    }

    @Override
    public String toString() {
        return "LocationUpdatedEvent [mLocation=" + mLocation + ", mDistanceChange=" + mDistanceChange
                + ", mDefaultPostalCode=" + mDefaultPostalCode + "]";
    }
}
