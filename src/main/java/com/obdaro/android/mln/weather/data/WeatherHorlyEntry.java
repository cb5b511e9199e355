/*
 * Holds one hourly forecast entry that Jackson reads from JSON: titles, an icon, a single
 * temperature, chance of precipitation and wind, all kept as strings, plus a night flag. Unlike
 * the daily entry, it has one temp instead of a high and a low.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WeatherHorlyEntry  {
	@JsonProperty("title")
    private String title;

    @JsonProperty("title_short")
    private String titleShort;

    @JsonProperty("icon")
    private WeatherIcon icon;

    /**
     * This is a primitive boolean, so an entry whose JSON lacks is_night reads as false, not null.
     */
    @JsonProperty("is_night")
    private boolean isNight;

	@JsonProperty("temp")
    private String temp;
    @JsonProperty("temp_unit")
    private String tempUnit;

	@JsonProperty("chance_of_precip")
	private String chanceOfPrecipitation;
    
    @JsonProperty("wind")
    private String windSpeed;
	@JsonProperty("wind_dir")
    private String windDirection;
    @JsonProperty("wind_unit")
    private String windUnit;
    
	public String getTitle() {
		return title;
	}

	public String getTitleShort() {
		return titleShort;
	}

	public String getTemp() {
		return temp;
	}
	
	public String getTempUnit() {
		return tempUnit;
	}

	public String getChanceOfPrecipitation() {
		return chanceOfPrecipitation;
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

	
	public WeatherIcon getIcon() {
		return icon;
	}

	public boolean isNight() {
		return isNight;
	}

}
