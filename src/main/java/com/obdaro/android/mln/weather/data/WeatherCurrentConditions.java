/*
 * Holds the current-conditions object of a weather response. Jackson fills the private fields from
 * snake_case JSON keys, and getters read them back. Every measurement, including temperature,
 * wind, humidity and sunrise times, stays the string that was received, so callers that need
 * numbers must parse it themselves.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WeatherCurrentConditions {

	/**
	 * The JSON key "weather" maps to title, so getTitle returns the condition text stored under
	 * that key.
	 */
	@JsonProperty("weather")
	private String title;

	@JsonProperty("icon")
	private WeatherIcon icon;

	@JsonProperty("temp")
	private String temp;

	@JsonProperty("temp_unit")
	private String tempUnit;

	/**
	 * Sunrise and sunset each come with a separate difference value from their own _diff key, kept
	 * as received.
	 */
	@JsonProperty("sunrise")
	private String sunrise;
	@JsonProperty("sunrise_diff")
	private String sunriseDifference;

	@JsonProperty("sunset")
	private String sunset;
	@JsonProperty("sunset_diff")
	private String sunsetDifference;
	

	@JsonProperty("wind")
	private String windSpeed;
	@JsonProperty("wind_dir")
	private String windDirection;
	@JsonProperty("wind_unit")
	private String windUnit;

	@JsonProperty("chance_of_precip")
	private String chanceOfPrecipitation;

	@JsonProperty("heat_index")
	private String heatIndex;

	@JsonProperty("windchill")
	private String windchill;

	@JsonProperty("feels_like")
	private String feelsLike;

	@JsonProperty("dewpoint")
	private String dewPoint;

	@JsonProperty("relative_humidity")
	private String relativeHumidity;
	
	
	
	/**
	 * Jackson calls this no-argument constructor and then sets the fields. Any field whose key is
	 * missing stays null.
	 */
	public WeatherCurrentConditions() {
	}

	public String getTitle() {
		return title;
	}

	public WeatherIcon getIcon() {
		return icon;
	}

	public String getTemp() {
		return temp;
	}

	public String getTempUnit() {
		return tempUnit;
	}

	public String getSunrise() {
		return sunrise;
	} 
	
	public String getSunriseDifference() {
		return sunriseDifference;
	}

	public String getSunset() {
		return sunset;
	}

	public String getSunsetDifference() {
		return sunsetDifference;
	}

	public String getWindSpeed() {
		return windSpeed;
	}

	public String getWindDirection() {
		return windDirection;
	}
	
	public String getWindUnit() {
		return windUnit;
	}

	
	public String getChanceOfPrecipitation() {
		return chanceOfPrecipitation;
	}

	public String getHeatIndex() {
		return heatIndex;
	}

	public String getWindchill() {
		return windchill;
	}

	public String getFeelsLike() {
		return feelsLike;
	}

	public String getDewPoint() {
		return dewPoint;
	}

	public String getRelativeHumidity() {
		return relativeHumidity;
	}
 
}
