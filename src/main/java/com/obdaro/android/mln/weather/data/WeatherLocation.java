/*
 * Describes a named place from weather JSON. Coordinates are kept as the original strings for
 * display and are parsed on demand into Guava Optionals. getLatLngForLocation returns a LatLng
 * only when both parses succeed, and otherwise returns absent.
 */
package com.obdaro.android.mln.weather.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;

public class WeatherLocation  {

    /**
     * The JSON key "full" holds the display name that the widget shows.
     */
    @JsonProperty("full")
    private String fullName;
    @JsonProperty("station_id")
    private String stationId;
    @JsonProperty("country")
    private String countryName;
    @JsonProperty("zip")
    private String postalCode;
    @JsonProperty("latitude")
    private String latitude;
    @JsonProperty("longitude")
    private String longitude;
    
    public String getFullName(){
    	return this.fullName;
    }
    
    public String getStationId(){
    	return this.stationId;
    }
    
    public String getCountryName(){
    	return this.countryName;
    }
    
    public String getPostalCode(){
    	return this.postalCode;
    }
    
    //methods to parse string latitude and longitude into double values

    public String getDisplayLatitude(){
        return this.latitude;
    }
    public String getDisplayLongitude(){
        return this.longitude;
    }
    public Optional<Double> getLatitude(){
        // Any parse failure is caught and yields absent: a null field throws NullPointerException
        // and text such as "north" throws NumberFormatException. For example, "40.7" yields
        // Optional.of(40.7).
        Optional<Double> oResult = Optional.absent();
        try{
           oResult =  Optional.of(Double.parseDouble(this.latitude));
        } catch(Exception e){

        }
        return oResult;
    }
    public Optional<Double> getLongitude(){
        Optional<Double> oResult = Optional.absent();
        try{
            oResult =  Optional.of(Double.parseDouble(this.longitude));
        } catch(Exception e){

        }
        return oResult;
    }

    /**
     * Takes the location as an argument, so a null argument throws NullPointerException. For
     * example, latitude "40.7" with longitude "n/a" gives absent.
     */
    public static Optional<LatLng> getLatLngForLocation(WeatherLocation loc){
        Optional<LatLng> result = Optional.absent();
        Optional<Double> lat = loc.getLatitude();
        Optional<Double> lng = loc.getLongitude();
        if(lat.isPresent() && lng.isPresent()){
            result = Optional.of(new LatLng(lat.get(),lng.get()));
        }
        return result;
    }
}
