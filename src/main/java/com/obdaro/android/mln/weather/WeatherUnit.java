package com.obdaro.android.mln.weather;

/**
 * Units asked of the weather server. Each has the string stored in the preferences and sent as the
 * units= parameter; these strings are the values of R.array.weather_units_list_values. AUTOMATIC
 * sends no parameter, leaving the choice to the server.
 */
public enum WeatherUnit {
    AUTOMATIC("automatic"),
    IMPERIAL("imperial"),
    METRIC("metric");

    private final String mValue;

    private WeatherUnit(String value) {
        mValue = value;
    }

    /**
     * The unit whose string this is; AUTOMATIC for null or any other text.
     */
    public static WeatherUnit fromString(String value) {
        for (WeatherUnit unit : values()) {
            if (unit.mValue.equals(value)) {
                return unit;
            }
        }
        return AUTOMATIC;
    }

    public static String getStringForUnit(WeatherUnit unit) {
        return unit.mValue;
    }
}
