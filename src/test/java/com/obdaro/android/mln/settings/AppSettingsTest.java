/*
 * Tests how `AppSettings.update` turns a settings JSON document into typed shared preferences.
 * `update` writes the documents with single quotes for readability, and `setting` builds one
 * setting entry. The assertions read each key with a default opposite to the expected value, so a
 * key that was never written fails the check rather than passing by accident.
 */
package com.obdaro.android.mln.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.mln.MlnTestCase;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class AppSettingsTest extends MlnTestCase {
    /** Applies a settings document written with single quotes. */
    private void update(String document) throws Exception {
        // Every single quote becomes a double quote, so no value written here can contain an
        // apostrophe.
        byte[] json = document.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
        assertTrue(new AppSettings(host.application()).update(new ByteArrayInputStream(json)));
    }

    private static String setting(String id, String value) {
        // The value is spliced in raw: a caller passes `'1'` for a string or `null` for JSON null.
        // For example, `setting("100003", "'1'")` gives
        // `{'do_app_app_setting_id':'100003','value':'1'}`.
        return "{'do_app_app_setting_id':'" + id + "','value':" + value + "}";
    }

    @Test
    public void settingsAreStoredAsTheirTypes() throws Exception {
        // The document mixes app info, an unrelated `Other` object, null values, an entry with an
        // extra nested field and an entry without an id, to show that none of these stops the rest
        // from being stored.
        update("{'DoAppApp':{'id':'1001','name':'Stand-in News','linkid':'9001','ad_option_id':'1'},"
                + "'Other':{'list':[1,2]},'DoAppAppSettingValue':["
                + setting("100003", "'1'") + "," + setting("100014", "'true'") + "," + setting("100015", "null") + ","
                + setting("100000", "'44.9778'") + "," + setting("100001", "'west'") + ","
                + "{'do_app_app_setting_id':'100041','note':{'a':1},'value':'http://static.news.example/n.json'},"
                + setting("100042", "null") + ",{'value':'no id'}]}");
        // A setting of "1" is stored as a true boolean.
        assertTrue(prefs().getBoolean(AppSettings.DEBUG_KEY, false));
        assertFalse(prefs().getBoolean(AppSettings.ANDROID_VIDEO_ENABLED_KEY, true));
        assertFalse(prefs().getBoolean(AppSettings.HIDE_WEATHER_WIDGET_KEY, true));
        // The float is compared with a delta of 0, so "44.9778" must parse to exactly `44.9778f`.
        assertEquals(44.9778f, prefs().getFloat(AppSettings.DEFAULT_LATITUDE_KEY, 0), 0);
        // The non-numeric "west" is stored as `INVALID_LAT_LNG` rather than being skipped, which
        // would have returned the default 0.
        assertEquals(AppSettings.INVALID_LAT_LNG, prefs().getFloat(AppSettings.DEFAULT_LONGITUDE_KEY, 0), 0);
        assertEquals("http://static.news.example/n.json", prefs().getString(AppSettings.CONTENT_FEEDS_INDEX_URL_KEY, null));
        // A null setting value is stored as an empty string, not left absent.
        assertEquals("", prefs().getString(AppSettings.IMAGE_INDEX_URL_KEY, null));
        assertEquals("Stand-in News", prefs().getString(AppSettings.APP_NAME_KEY, null));
        assertEquals("9001", prefs().getString(AppSettings.LINK_ID_KEY, null));
        assertEquals("1", prefs().getString(AppSettings.AD_FILL_OPTION_KEY, null));
    }

    @Test
    public void appInfoNullOrNestedValuesLoseNothing() throws Exception {
        update("{'DoAppApp':{'id':'1001','name':null,'owner':{'email':'news@example'},'linkid':'9001'},"
                + "'DoAppAppSettingValue':[" + setting("100041", "'http://static.news.example/n.json'") + "]}");
        // A null app name leaves the key unwritten, so the default comes back. The nested `owner`
        // object does not stop `linkid` or the settings list from being stored.
        assertEquals("default", prefs().getString(AppSettings.APP_NAME_KEY, "default"));
        assertEquals("9001", prefs().getString(AppSettings.LINK_ID_KEY, null));
        assertEquals("http://static.news.example/n.json", prefs().getString(AppSettings.CONTENT_FEEDS_INDEX_URL_KEY, null));
    }
}
