/*
 * Holds the server-provided application settings in the app's SharedPreferences and defines the
 * keys used to read them back. The update overloads parse a JSON settings stream through
 * SettingsParser into key/value pairs and write each one under its own key, turning a few keys
 * into booleans or floats. The checksum methods store the settings file's last checksum and
 * compare it with a new one, so a caller can skip a re-parse when nothing changed. Every instance
 * method except update(InputStream, SharedPreferences) reads its preferences through a weakly held
 * Context. Once that Context has been collected, those methods throw IllegalArgumentException.
 * getAdOption is static and takes its Context directly.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.common.DataUtils;
import com.obdaro.android.common.StringUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class AppSettings implements Serializable
{
  private static final long serialVersionUID = -488712800771288626L;

  private static final String TAG = AppSettings.class.getSimpleName();

  /**
   * Keys made of digits are the settings file's own keys: update writes every parsed key unchanged
   * as the preference key, so readers look values up with these same strings.
   */
  public static final String APP_ID_KEY = "id";

  public static final String APP_NAME_KEY = "name";

  public static final String PAYWALL_CONFIG_KEY = "100114";

  public static final String DEFAULT_LATITUDE_KEY = "100000";

  public static final String DEFAULT_LONGITUDE_KEY = "100001";

  public static final String DEFAULT_ZIPCODE_KEY = "100002";

  public static final String DEBUG_KEY = "100003";

  public static final String APP_DMA_KEY = "100093";

  public static final String SPLASH_IMAGE_KEY = "100004";

  public static final String SPLASH_IMAGE_HIRES_KEY = "100021";

  public static final String TABLET_LOGO_KEY = "100027";

  public static final String ICON_512_BY_512_KEY = "100029";

  public static final String UGC_ENABLED = "100040";

  public static final String LINK_ID_KEY = "linkid";

  public static final String OMNITURE_ID_KEY = "100116";

  public static final String UGC_WEBSERVICE_URL_KEY = "100023";

  public static final String RN_METRICS_WEBSERVICE_URL_KEY = "100065";

  public static final String AD_METRICS_WEBSERVICE_URL_KEY = "100066";

  public static final String MLN_METRICS_WEBSERVICE_URL_KEY = "100067";

  public static final String ANDROID_VIDEO_ENABLED_KEY = "100014";

  public static final String HIDE_WEATHER_WIDGET_KEY = "100015";

  public static final String CONTENT_FEEDS_INDEX_URL_KEY = "100041";

  public static final String IMAGE_INDEX_URL_KEY = "100042";

  public static final String MLN_AD_REMINDER_URL_KEY = "100056";

  public static final String MLN_AD_CLICK_SERVICE_KEY = "100115";

  public static final String MLN_AD_IMPRESSION_SERVICE_KEY = "100063";

  public static final String ARTICLE_STREAM_HTML_TEMPLATE_URL = "100111";

  public static final String ARTICLE_STREAM_BASE_URL = "100112";

  /**
   * Keys built from TAG are prefixed with the class's simple name, which keeps them apart from the
   * settings file's digit keys in the same preferences.
   */
  public static final String ARTICLE_STREAM_IS_CONDENSED = TAG + ".ARTICLE_STREAM_IS_CONDENSED";

  public static final String ARTICLE_BASE_URL = "100122";

  public static final String ARTICLE_HTML_TEMPLATE_URL = "100123";

  public static final String WEATHER_RADAR_URL_KEY = "100055";

  public static final String WEATHER_URL_KEY = "100054";

  public static final String MLN_TRAFFIC_URL_KEY = "100069";

  public static final String UGC_TILE_IMAGE_KEY = "100070";

  public static final String CTA_MAP_URL_KEY = "100071";

  public static final String MLN_TERMS_URL_KEY = "100072";

  public static final String MLN_PRIVACY_POLICY_URL_KEY = "100073";

  public static final String UGC_TILE_TITLE_KEY = "100074";

  public static final String MLN_SHARE_URL_KEY = "100047";

  public static final String MLN_ADAGOGO_URL_KEY = "100062";

  public static final String APP_UPDATE_URL_KEY = "100049";

  public static final String BACKFILL_ROTATION_LENGTH_KEY = "100090";

  public static final String MLN_AD_ROTATION_LENGTH_KEY = "100091";

  public static final String ADVANCED_WEATHER_URL_KEY = "100118";

  public static final String OMNITURE_SERVER_KEY = "100117";

  public static final String DFP_AD_UNIT_ID_KEY = "100119";

  public static final String ARTICLE_FONT_SIZE_INDEX = "ARTICLE_FONT_SIZE_INDEX";

  public static final String CONTENT_GZ_SAVE_FILE_NAME = "CURRENT_CONTENTGZ";

  public static final String IMAGES_GZ_SAVE_FILE_NAME = "IMAGES_CONTENTGZ";

  public static final String BANNER_MEDIATION_ID_ANDROID_KEY = "100088";

  public static final String INTERSTITIAL_MEDIATION_ID_ANDROID_KEY = "100101";

  public static final String SUPPORT_EMAIL_KEY = "100102";

  public static final String INTERSTITIAL_POLICY_KEY = "100097";

  public static final String INTERSTITIAL_POLICY_VALUE_KEY = "100098";

  public static final String GOOGLE_ANALYTICS_NATIVE_ADMIN = "100105";

  public static final String ENABLE_MLN_METRICS = "100108";

  public static final String GOOGLE_ANALYTICS_NATIVE_PARTNER = "100107";

  public static final String OPEN_AT_TO_CAT_KEY = "100082";

  public static final String COMSCORE_CLIENT_ID = "100109";

  public static final String COMSCORE_PUB_SEC = "100110";

  public static final String ANDROID_PUSH_PROJECT_ID = "100131";

  public static final String PUSH_REGISTER_MIN_DATE_SEC = "100129";

  public static final String PUSH_REGISTRATION_URL = "100130";

  /* Quantcast API ID  */
  public static final String QUANTCAST_ID = "100125";

  public static final String WEATHER_RADAR_STATIC_URL = "100126";

  public static final String WEATHER_RADAR_ANIMATED_URL = "100127";

  public static final String ARTICLE_STREAM_ADAGOGO_LIMIT = "100132";

  public static final String ARTICLE_STREAM_BACKFILL_LIMIT = "100133";

  /* Inmobi API Key */
  public static final String ARTICLE_STREAM_INMOBI_KEY = "100134";

  /* Support website key */
  public static final String SUPPORT_WEBSITE = "100135";

  public static final int DEFAULT_ARTICLE_FONT_SIZE_INDEX = 0;

  private static final String LAST_SETTINGSGZ_CHECKSUM_KEY = TAG + ".LAST_SETTINGSGZ_CHECKSUM_KEY";

  /**
   * -999 lies outside every valid latitude and longitude, so a reader can tell a setting that
   * failed to parse from a real coordinate.
   */
  public static final Float INVALID_LAT_LNG = Float.valueOf(-999);

  public static final String CONDITIONS_CURRENT_TEMP_KEY = TAG + "CONDITIONS_CURRENT_TEMP";

  public static final String CONDITIONS_HIGH_TEMPERATURE_KEY = TAG + "CONDITIONS_HIGH_TEMPERATURE_KEY";

  public static final String CONDITIONS_LOW_TEMPERATURE_KEY = TAG + "CONDITIONS_LOW_TEMPERATURE_KEY";

  public static final String CONDITIONS_LOCATION_NAME_KEY = TAG + "CONDITIONS_LOCATION_NAME_KEY";

  public static final String CONDITIONS_IMAGE_KEY = TAG + "CONDITIONS_IMAGE_KEY";

  public static final String CONDITIONS_IMAGE_URL_KEY = TAG + "CONDITIONS_IMAGE_URL_KEY";

  public static final String CONDITIONS_TEMPERATURE_FORMAT_KEY = TAG + "CONDITIONS_TEMPERATURE_FORMAT_KEY";

  public static final String AD_FILL_OPTION_KEY = "ad_option_id";

  public static final String REQUESTED_APP_REVIEW = TAG + "REQUESTED_APP_REVIEW";

  public static final String GCM_PUSH_REG_ID = TAG + ".GCM_PUSH_REG_ID";

  public static final String GCM_PUSH_REG_TIME = TAG + ".GCM_PUSH_REG_TIME";

  public static final String USER_PUSH_OPTED_IN = TAG + ".USER_PUSH_OPTED_IN";

  /**
   * The field is transient, so a deserialized instance has a null reference and fails the
   * checkNotNull in every method that reads it. It is held weakly, so this object alone does not
   * keep the Context from being collected.
   */
  private transient WeakReference<Context> wContext = null;

  private static final String DFP_ONLY_ENABLED_KEY = "100121";

  public AppSettings(Context context)
  {
    // A null Context is rejected here with NullPointerException instead of failing later.
    Preconditions.checkNotNull(context);
    wContext = new WeakReference<Context>(context);
  }

  /**
   * Gets the stored application settings.gz checksum, if present.
   */
  public Optional<String> getSettingsIndexChecksum()
  {
    Preconditions.checkNotNull(wContext);
    // checkArgument throws IllegalArgumentException if the weakly held Context has already been
    // collected.
    Preconditions.checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
    Context context = wContext.get();
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
    // The null default turns a missing key into Optional.absent() instead of an empty string.
    return Optional.fromNullable(prefs.getString(LAST_SETTINGSGZ_CHECKSUM_KEY, null));

  }

  /**
   * Determines if the application settings gz index should be updated by
   * comparing the current checksum against the newly received checksum.
   * 
   * Note, if {@code newChecksum} is {@code null} this will cause an update to
   * occur.
   */
  public boolean shouldUpdateSettingsIndex(String newChecksum)
  {
    Optional<String> existingChecksum = getSettingsIndexChecksum();
    Log.d(TAG, LAST_SETTINGSGZ_CHECKSUM_KEY + " new checksum: " + newChecksum);
    if (existingChecksum.isPresent())
    {
      Log.d(TAG, LAST_SETTINGSGZ_CHECKSUM_KEY + " existing checksum was: " + existingChecksum.get());
    }
    // With nothing stored, the result is true. A stored "abc" against a new "abc" gives false, and
    // against "abd" gives true. A new null against any stored value gives true, because
    // equals(null) is false.
    return !existingChecksum.isPresent() || !existingChecksum.get().equals(newChecksum);
  }

  /**
   * Stores the the application settings.gz checksum for later comparison.
   */
  public void storeSettingsIndexChecksum(String checksum)
  {
    Preconditions.checkNotNull(wContext);
    Preconditions.checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
    Log.d(TAG, "Setting last settings.gz checksum to: " + checksum);
    Context context = wContext.get();
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // A null checksum removes the key, so the next shouldUpdateSettingsIndex call reports that an
    // update is needed.
    if (checksum != null)
    {
      editor.putString(LAST_SETTINGSGZ_CHECKSUM_KEY, checksum);
    }
    else
    {
      editor.remove(LAST_SETTINGSGZ_CHECKSUM_KEY);
    }
    // commit writes synchronously, so a later getSettingsIndexChecksum in the same process sees
    // the new value.
    editor.commit();
  }

  /**
   * Opening the file throws FileNotFoundException, which is an IOException, before any preference
   * is touched.
   */
  public boolean update(File file) throws IOException
  {
    Preconditions.checkNotNull(wContext);
    Preconditions.checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(wContext.get());
    // The stream opened here is closed here, also when parsing fails.
    final InputStream stream = new FileInputStream(file);
    try {
      return update(stream, prefs);
    } finally {
      // closeQuietly swallows any error on close, so only parse or write errors reach the caller.
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * The caller keeps ownership of this stream, but the core overload closes it after a successful
   * parse.
   */
  public boolean update(InputStream stream) throws IOException
  {
    Preconditions.checkNotNull(wContext);
    Preconditions.checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(wContext.get());
    return update(stream, prefs);
  }

  /**
   * This overload needs no Context, so it works on any SharedPreferences. It returns false only
   * when the factory yields no parser, and true after a commit. Exceptions thrown by the parser
   * propagate.
   */
  public boolean update(InputStream stream, SharedPreferences prefs) throws IOException
  {
    Preconditions.checkNotNull(prefs);
    Preconditions.checkNotNull(stream);
    final JsonFactory jsonFactory = DataUtils.getJsonFactory();
    JsonParser jp = jsonFactory.createJsonParser(stream);
    if (jp == null)
    {
      return false;
    }
    // All writes go through this one editor and are committed together below. If parsing or the
    // loop throws, commit never runs and the stored settings stay as they were.
    SharedPreferences.Editor editor = prefs.edit();

    Stopwatch watch = new Stopwatch();
    watch.start();
    // The whole file is parsed into memory before any key is written.
    Map<String, String> appSettings = SettingsParser.parseApplicationSettings(jp);
    for (String key : appSettings.keySet())
    {
      // Only these three keys are stored as booleans, so they must be read with getBoolean. Every
      // other key is stored as a string, including flags such as the DFP-only switch read by
      // getAdOption.
      if (key.equals(DEBUG_KEY) || key.equals(HIDE_WEATHER_WIDGET_KEY) || key.equals(ANDROID_VIDEO_ENABLED_KEY))
      {
        editor.putBoolean(key, StringUtils.testIntegerTruth(appSettings.get(key)));
      }
      // Note: we can't be sure lat/lng is set, but we need to be sure it
      // is a valid coordinate when set. so detect bogus values and switch
      // to a sentinel value.
      else if (key.equals(DEFAULT_LONGITUDE_KEY) || key.equals(DEFAULT_LATITUDE_KEY))
      {
        Float flt = null;
        try
        {
          // For example, "41.88" is stored as 41.88f. "abc" throws NumberFormatException and a
          // missing value throws NullPointerException. Both are caught, leave flt null and store
          // -999.
          flt = Float.parseFloat(appSettings.get(key));
        }
        catch (Exception e)
        { /* expected */
        }
        if (flt == null)
        {
          flt = INVALID_LAT_LNG;
        }
        editor.putFloat(key, flt);
      }
      else
      {
        editor.putString(key, appSettings.get(key));
      }
    }

    // The parser and stream are closed only on this success path. update(File) still closes its
    // stream if anything above throws.
    jp.close();
    stream.close();
    editor.commit();
    watch.stop();
    // Logs the combined parse-and-write time in milliseconds under the "PERFORM" tag.
    Log.d("PERFORM", "Settings.gz parse time: " + watch.elapsed(TimeUnit.MILLISECONDS));

    return true;
  }

  
  /**
   * The DFP-only flag takes precedence. It is stored as a string by update, so it is compared with
   * "1", and a missing key defaults to "0". Otherwise the stored fill mode, defaulting to NONE's
   * value, is mapped through AdNetworkFillOption.instance. firstNonNull returns NONE whenever that
   * mapping yields null.
   */
  public static AdNetworkFillOption getAdOption(Context ctx) {
	    AdNetworkFillOption result;
	    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(ctx);
	    String dfpOnlyEnabled = prefs.getString(DFP_ONLY_ENABLED_KEY, "0");
	    if("1".equals(dfpOnlyEnabled))
	    {
	    	result = AdNetworkFillOption.DFP_ONLY; 
	    }
	    else
	    {
	    	String fillMode = prefs.getString(AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue());
	    	result = AdNetworkFillOption.instance(fillMode);
	    }
	    
	    return Objects.firstNonNull(result, AdNetworkFillOption.NONE);
	  }

}
