/*
 * Builds a weather request URL and fetches and parses the response. Both public methods start from
 * the URL template stored in shared preferences, fill its default postal code placeholder and
 * optionally add a units parameter, then fill their own placeholders and pass the URL to
 * sendUpdateRequest. That method blocks on the network and maps a 200 response body to
 * WeatherLocationData with the shared Jackson mapper. Any failure inside the request yields
 * absent, while a main-thread call or a malformed template URL throws to the caller.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.obdaro.android.common.DataUtils;
import com.obdaro.android.common.NetworkUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class WeatherProcessor {
  private static final String TAG = WeatherProcessor.class.getSimpleName();

  private static ModifiableURL getBaseUrl(Context context, String defaultPostalCode, WeatherUnit
      units)
      throws MalformedURLException {
    SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(context);
    String url = sharedPreferences.getString(AppSettings.ADVANCED_WEATHER_URL_KEY, null);

    ModifiableURL baseUrl = ModifiableURL.parse(url);
    baseUrl.replaceFirstMatchingValue("_DEFAULT_POSTAL_CODE_", defaultPostalCode);

    // With AUTOMATIC no units parameter is sent; any other unit adds units set to its
    // getStringForUnit form.
    if (!WeatherUnit.AUTOMATIC.equals(units)) {
      baseUrl.addParam("units", WeatherUnit.getStringForUnit(units));
    }
    return baseUrl;
  }

  public static Optional<WeatherLocationData> getWeatherForLocation(Context context, float
      latitude, float longitude, String defaultPostalCode, WeatherUnit units)
      throws IOException {
    ModifiableURL baseUrl = getBaseUrl(context, defaultPostalCode, units);
    // Coordinates arrive as float and are written with Float.toString, so a latitude of 40.5f
    // becomes "40.5".
    baseUrl.replaceFirstMatchingValue("_LATITUDE_", Float.toString(latitude));
    baseUrl.replaceFirstMatchingValue("_LONGITUDE_", Float.toString(longitude));
    return sendUpdateRequest(context, baseUrl.toString());
  }

  public static Optional<WeatherLocationData> getWeatherForPostalCode(Context context, String
      postalCode, String defaultPostalCode, WeatherUnit units)
      throws IOException {
    ModifiableURL baseUrl = getBaseUrl(context, defaultPostalCode, units);
    baseUrl.replaceFirstMatchingValue("_POSTAL_CODE_", postalCode);

    return sendUpdateRequest(context, baseUrl.toString());
  }

  /**
   * WARNING!!! This method is blocking and will make an HTTP call.
   * <p/>
   * This code should never be run on the main thread and is expected to be handled by an executor
   * service.
   *
   * @throws IOException
   */
  private static Optional<WeatherLocationData> sendUpdateRequest(Context context, String url) throws IOException {
    // The check sits outside the try, so this RuntimeException reaches the caller instead of
    // becoming an absent result.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      throw new RuntimeException("Cannon update weather on main thread!");
    }

    Log.d(TAG, "Weather request url: " + url);
    HttpURLConnection conn = null;
    try {
      conn = NetworkUtils.getHttpConnection(url);
      // getInputStream throws for error statuses such as 404, which the catch turns into absent; a
      // success code other than 200, such as 204, skips parsing and also yields absent.
      conn.getResponseCode();
      InputStream in = new BufferedInputStream(conn.getInputStream());
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        ObjectMapper mapper = DataUtils.getObjectMapper();
        WeatherLocationData data = mapper.readValue(in, WeatherLocationData.class);
        return Optional.of(data);
      }
    } catch (IOException e) {
      e.printStackTrace(); // Something is wrong
    } catch (Exception e) {
      e.printStackTrace(); // Something is wrong
    } finally {
      // Runs on every path, including after the body has been parsed for the return, so the
      // connection is never left open.
      NetworkUtils.closeHttpConnectionQuietly(conn);
    }
    return Optional.absent();
  }
}
