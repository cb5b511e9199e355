/*
 * Pairs a WeatherLocation with an optional sample time and temperature units. WeatherLocationData
 * uses it for both the requested and the observed location. The optional fields are stored as
 * nullable values and wrapped with Optional.fromNullable on each read. The location is returned as
 * is and may be null.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

public class WeatherSampledLocation {
	@JsonProperty("location")
	private WeatherLocation location;
	// Optional fields
	@JsonProperty("date_time")
	private SampleTime time;
	@JsonProperty("units")
	private String tempUnits;

	public WeatherLocation getLocation() {
		return location;
	}

	public Optional<SampleTime> getTime() {
		return Optional.fromNullable(time);
	}

	public Optional<String> getTempUnits() {
		return Optional.fromNullable(tempUnits);
	}

    /**
     * Holds the date_time object: display strings for the date, time, full timestamp and timezone,
     * the epoch as a string, and a night flag that is false when missing.
     */
    private static class SampleTime {
        @JsonProperty("date")
        private String displayDate;
        @JsonProperty("hour_minute")
        private String displayTime;
        @JsonProperty("epoch")
        private String epoch;
        @JsonProperty("full")
        private String displayFullDateTime;
        @JsonProperty("timezone")
        private String displayTimezone;
        @JsonProperty("is_night")
        private boolean isNightime;

        public String getDisplayFullDateTime(){
            return this.displayFullDateTime;
        }
        public String getDisplayDate(){
            return this.displayDate;
        }
        public String getDisplayTime(){
            return this.displayTime;
        }
        public String getDisplayTimezone(){
            return this.displayTimezone;
        }
        public String getDisplayEpoch(){
            return this.epoch;
        }
        /**
         * Parses the epoch string into a Long. A null or non-numeric value yields absent instead
         * of throwing.
         */
        public Optional<Long> getEpoch(){
            Optional<Long> oResult = Optional.absent();
            try{
                oResult =  Optional.of(Long.parseLong(this.epoch));
            } catch(Exception e){

            }
            return oResult;
        }

        public boolean isNightime(){
            return this.isNightime;
        }
    }
}
