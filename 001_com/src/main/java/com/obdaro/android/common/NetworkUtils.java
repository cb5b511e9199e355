package com.obdaro.android.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetworkUtils {

  /**
   * Follows the layout of Constants.USER_AGENT_FORMAT, with placeholder values.
   */
  public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Android; Unknown; Unknown) Default/1.0 (1)";

  public static HttpURLConnection getHttpConnection(ModifiableURL url, String userAgent) throws IOException {
    return getHttpConnection(url.toString(), userAgent);
  }

  public static HttpURLConnection getHttpConnection(String url, String userAgent) throws IOException {
    URL requestUrl = new URL(url);
    HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
    urlConnection.setRequestProperty(WebServiceTokens.USER_AGENT_PROPERTY, userAgent);
    // Only the read timeout is set; connecting waits for the platform default.
    urlConnection.setReadTimeout(5000); // 5 second timeout
    return urlConnection;
  }

  /**
   * The response stream is closed before disconnecting. If the stream cannot be obtained, the
   * IOException is ignored and the connection is still disconnected.
   */
  public static void closeHttpConnectionQuietly(HttpURLConnection connection) {
    if (connection != null) {
      try {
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
