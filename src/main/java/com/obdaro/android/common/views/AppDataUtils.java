/*
 * Fills placeholder tokens in a ModifiableURL with device, app, location and run details, all
 * taken through one static AppDataProvider. A caller registers the provider first. Until then, or
 * after unregistering, the apply methods leave the app, phone and run tokens untouched, while the
 * location tokens get a default value. App and phone data are built from the provider's Context
 * and handed back to the provider to cache, so later calls reuse the provider's copy. Each token
 * is replaced only at its first match.
 */
package com.obdaro.android.common.views;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.StringUtils;
import com.obdaro.android.common.WebServiceTokens;

public class AppDataUtils {
  private static final String UNKNOWN_APP_VERSION = "Unknown";
  private static final String UNKNOWN_DEVICE_ID = "EMULATOR";
  private static final String UNIQUE_ID_FORMAT = "ANDROID_%s";
  
  /**
   * Supplies the live state that the static methods read; AppData is rebuilt only when
   * getCachedAppData returns null, and each new build is passed to cacheAppData.
   */
  public static interface AppDataProvider {
    Location getCurrentLocation();
    
    String getCurrentRunId();
    
    AppData getCachedAppData();
    
    Context getAppContext();
    
    void cacheAppData(AppData appData);
  }
  
  /**
   * Holds the values put into URLs; the constructor fills OS version, model and phone type from
   * the platform, getAppData(Context) adds APP_VERSION and UNIQUE_DEVICE_ID, and LINK_ID is left
   * unset there.
   */
  public static class AppData {
    public String OS_VERSION;
    public String PHONE_MODEL;
    public String APP_VERSION;
    public String PHONE_TYPE;
    public String UNIQUE_DEVICE_ID;
    public String LINK_ID;
    
    public AppData() {
      OS_VERSION = Build.VERSION.RELEASE;
      PHONE_MODEL = Build.MODEL;
      PHONE_TYPE = WebServiceTokens.ANDROID_PHONE_TYPE;
    }
  }
  
  /**
   * Shared by every static method; null means no provider, and each method checks for that before
   * use.
   */
  private static AppDataProvider registeredProvider = null;

  private static AppData getAppData(Context context) {
    final ContentResolver contentResolver = context.getContentResolver();
    
    final AppData result = new AppData();
    // A missing package, or any other failure while reading package info, yields "Unknown" rather
    // than an exception.
    try {
      result.APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 
          0).versionName;
    } catch (Exception e) {
      result.APP_VERSION = UNKNOWN_APP_VERSION;
    }
    
    String uniqueId = null;
    if (null != contentResolver) {
      uniqueId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }
    
    // Without a resolver or a secure id the fixed EMULATOR value is used, so every such device
    // gets the same hash.
    if (null == uniqueId) {
      uniqueId = UNKNOWN_DEVICE_ID;
    }
    
    // The id is prefixed before hashing, e.g. an id of abc is hashed as ANDROID_abc, and only the
    // hash is stored in UNIQUE_DEVICE_ID.
    result.UNIQUE_DEVICE_ID = StringUtils.md5(String.format(UNIQUE_ID_FORMAT, uniqueId));
    
    return result;
  }
  
  public static void registerAppDataProvider(AppDataProvider provider) {
    registeredProvider = provider;
  }
  
  public static void unregisterAppDataProvider() {
    registeredProvider = null;
  }
  
  private static AppData getAppData() {
    AppData result = null;
    // Read once, so an unregister on another thread cannot null it between the calls below.
    final AppDataProvider provider = registeredProvider;
    if (null != provider) {
      result = provider.getCachedAppData();
      // Builds and caches only on a cache miss; on later calls the provider's cached object is
      // returned as it is.
      if (null == result) {
        final Context context = provider.getAppContext();
        
        final AppData data = getAppData(context);
        
        provider.cacheAppData(data);
        result = data;
      } 
    }
  
    return result;
  }
  
  public static void applyAppAndPhoneData(final ModifiableURL url) {
    final AppData appData = getAppData();
    // With no provider nothing is replaced, so these tokens stay in the URL.
    if (null != appData) {
      url.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", appData.PHONE_TYPE);
      url.replaceFirstMatchingValue("_APP_VERSION_", appData.APP_VERSION);
      url.replaceFirstMatchingValue("_DEVICE_DESC_", appData.PHONE_MODEL);
      url.replaceFirstMatchingValue("_DEVICE_VERSION_", appData.OS_VERSION);
      url.replaceFirstMatchingValue("_DEVICE_UUID_", appData.UNIQUE_DEVICE_ID);
      // getAppData(Context) does not set LINK_ID, so it carries a value only if the provider's
      // cached AppData holds one.
      url.replaceFirstMatchingValue("_LINK_ID_", appData.LINK_ID);
    }
  }
  
  public static void applyLocationData(final ModifiableURL url) {
    Location location = null;
    if (null != registeredProvider) {
      location = registeredProvider.getCurrentLocation();
    }
    
    // Without a provider or a location, both coordinates get the same default token value instead
    // of staying in place.
    if (null != location) {
      url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
      url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
    } else {
      url.replaceFirstMatchingValue("_LATITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
      url.replaceFirstMatchingValue("_LONGITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
    }
  }
  
  /**
   * Returns null when no provider is registered or when the provider reports no run.
   */
  public static String getRunId() {
    return (null != registeredProvider) ? registeredProvider.getCurrentRunId() : null;
  }
  
  public static void applyRunData(final ModifiableURL url) {
    final AppDataProvider provider = AppDataUtils.registeredProvider;
    
    if (null != provider) {
      final String runId = provider.getCurrentRunId();
      // A null run id leaves _RUN_ID_ in the URL rather than inserting null.
      if (null != runId) {
        url.replaceFirstMatchingValue("_RUN_ID_", runId);
      }
    }
  }
  
}
