/*
 * Holds one day's forecast that Jackson reads from JSON: long and short titles, an icon, high and
 * low temperatures with their unit, and detail text. The widget upper-cases titleShort for its day
 * label and shows tempHigh as received.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WeatherDailyEntry {
	@JsonProperty("title")
	private String title;

	@JsonProperty("title_short")
	private String titleShort;

	@JsonProperty("icon")
	private WeatherIcon icon;

	@JsonProperty("temp_high")
	private String tempHigh;
	@JsonProperty("temp_low")
	private String tempLow;
	@JsonProperty("temp_unit")
	private String tempUnit;

	@JsonProperty("detail")
	private String detail;

	public String getTitle() {
		return title;
	}

	public String getTitleShort() {
		return titleShort;
	}

	public String getTempHigh() {
		return tempHigh;
	}

	public String getTempLow() {
		return tempLow;
	}
	
	public String getTempUnit() {
		return tempUnit;
	}

	public WeatherIcon getIcon() {
		return icon;
	}

	public String getDetail() {
		return detail;
	}

}
