/*
 * Root object of one weather response as Jackson maps it: the requested and observed sampled
 * locations, current conditions, daily and hourly forecast lists, and alerts.
 * WeatherWidget.setWeather reads the request, the current conditions and the daily list from it.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class WeatherLocationData {

	@JsonProperty("observed")
    private WeatherSampledLocation observed;

	@JsonProperty("current_conditions")
    private WeatherCurrentConditions currentConditions;

	/**
	 * The getters return these lists themselves, so a caller's changes show up here. A missing key
	 * leaves the list null.
	 */
	@JsonProperty("daily_forecasts")
    private List<WeatherDailyEntry> dailyForecasts;

	@JsonProperty("hourly_forecasts")
    private List<WeatherHorlyEntry> hourlyForecasts;
    

	@JsonProperty("alerts")
    private List<WeatherAlert> alerts;
    
    
    @JsonProperty("request")
    private WeatherSampledLocation request;

    
    //getters
    public WeatherSampledLocation getRequest(){
    	return this.request;
    }
    
    public WeatherSampledLocation getObserved(){
    	return this.observed;
    }
    
    public WeatherCurrentConditions getCurrentConditions(){
    	return this.currentConditions;
    }
    
    public List<WeatherDailyEntry> getDailyForecasts(){
    	return this.dailyForecasts;
    }
    
    public List<WeatherHorlyEntry> getHourlyForecasts(){
    	return this.hourlyForecasts;
    }
    
    public List<WeatherAlert> getAlerts(){
    	return this.alerts;
    }

}
