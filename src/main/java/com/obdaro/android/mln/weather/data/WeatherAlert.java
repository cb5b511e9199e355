/*
 * Holds one weather alert that Jackson reads from JSON: a title, significance, description and a
 * WeatherIcon, each exposed by a getter and null when its key is missing.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WeatherAlert {
	@JsonProperty("title")
	private String title;

	@JsonProperty("significance")
	private String significance;

	@JsonProperty("description")
	private String description;

	@JsonProperty("icon")
	private WeatherIcon icon;

	public String getTitle() {
		return title;
	}

	public String getSignificance() {
		return significance;
	}

	public String getDescription() {
		return description;
	}

	public WeatherIcon getIcon() {
		return icon;
	}

}
