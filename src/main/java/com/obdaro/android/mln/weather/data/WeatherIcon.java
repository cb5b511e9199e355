/*
 * Holds the images for one weather condition: a name, four image URLs covering small and large
 * sizes at low and high resolution, and a precipitation flag that is false when missing. The
 * widget uses the large high-resolution URL for current conditions and the small one for each day.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WeatherIcon {

	@JsonProperty("name")
	private String name;

	@JsonProperty("small")
	private String smallLowRes;

	@JsonProperty("small_hres")
	private String smallHighRes;

	@JsonProperty("large")
	private String largeLowRes;

	@JsonProperty("large_hres")
	private String largeHighRes;	
	
	@JsonProperty("is_precip")
	private boolean isPrecipitating;
	
	public String getName() {
		return name;
	}

	public String getSmallLowResUrl() {
		return smallLowRes;
	}

	public String getSmallHighResUrl() {
		return smallHighRes;
	}

	public String getLargeLowResUrl() {
		return largeLowRes;
	}

	public String getLargeHighResUrl() {
		return largeHighRes;
	}

	public boolean isPrecipitating() {
		return isPrecipitating;
	}

}
