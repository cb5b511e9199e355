/*
 * Opens HTTP connections with a User-Agent header and a 5-second read timeout, and probes a URL's
 * status code. Every getHttpConnection overload ends in the String-and-agent one; those without an
 * agent use the app's agent, or DEFAULT_USER_AGENT while that is null. getUrl always closes
 * through closeHttpConnectionQuietly.
 */
package com.obdaro.android.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Objects;

import org.apache.commons.io.IOUtils;

public class NetworkUtils {

  public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Android; Unknown; Unknown) Default/1.0 (1)";

  /**
   * Uses the app's user agent, or DEFAULT_USER_AGENT before the app has set it.
   */
  public static HttpURLConnection getHttpConnection(ModifiableURL url) throws IOException {
    return getHttpConnection(url, getUserAgent());
  }

  public static HttpURLConnection getHttpConnection(String url) throws IOException {
    return getHttpConnection(url, getUserAgent());
  }

  public static HttpURLConnection getHttpConnection(ModifiableURL url, String userAgent) throws IOException {
    return getHttpConnection(url.toString(), userAgent);
  }

  public static HttpURLConnection getHttpConnection(String url, String userAgent) throws IOException {
    URL requestUrl = new URL(url);
    // openConnection only prepares the request; the network exchange happens when the status or a
    // stream is first asked for.
    HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
    urlConnection.setRequestProperty(WebServiceTokens.USER_AGENT_PROPERTY, userAgent);
    urlConnection.setReadTimeout(5000); // 5 second timeout
    return urlConnection;
  }

  /**
   * Sends a GET and returns the response status; the body is not read.
   */
  public static Integer getUrl(ModifiableURL url) throws IOException {
    HttpURLConnection connection = null;
    try {
      connection = getHttpConnection(url);
      return connection.getResponseCode();
    } finally {
      // Also runs when getResponseCode throws; connection is still null if opening failed, and the
      // close helper skips null.
      closeHttpConnectionQuietly(connection);
    }
  }

  private static String getUserAgent() {
    return Objects.firstNonNull(MobileLocalNews.getUserAgent(), DEFAULT_USER_AGENT);
  }

  public static void closeHttpConnectionQuietly(HttpURLConnection connection) {
    if (connection != null) {
      try {
        // For an error status getInputStream throws IOException; it is swallowed so disconnect
        // still runs.
        InputStream stream = connection.getInputStream();
        if (stream != null) {
          IOUtils.closeQuietly(stream);
        }
      } catch (IOException e) {
      }
      connection.disconnect();
    }
  }
}
