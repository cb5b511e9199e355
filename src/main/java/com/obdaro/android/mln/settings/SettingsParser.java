/*
 * Reads a settings JSON object with a Jackson streaming parser into a flat immutable string map.
 * parseApplicationSettings expects a top-level object. It passes the app-info object to
 * parseApplicationInfo and the setting-value array to parseApplicationSettingsValues, and skips
 * any other field. Both helpers add to one shared builder. App info contributes up to four fixed
 * keys, and each array element contributes its setting id mapped to its value.
 */
package com.obdaro.android.mln.settings;

import android.util.Log;

import com.obdaro.android.common.DataUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class SettingsParser {

    private static final String APP_TAG = "DoAppApp";
    private static final String SETTINGS_TAG = "DoAppAppSettingValue";
    private static final String SETTING_ID_TAG = "do_app_app_setting_id";
    private static final String SETTING_VALUE_TAG = "value";
    private static final String TAG = SettingsParser.class.getSimpleName();

    /**
     * Expects the parser inside the app object; each listed field's value is copied as text.
     * A JSON null leaves the field unset; nested values are skipped whole.
     */
    public static ImmutableMap.Builder<String, String> parseApplicationInfo(JsonParser jp, ImmutableMap.Builder<String, String> map)throws IOException{
        // Each pass reads a field name, and the next call moves the parser onto that field's
        // value.
        while(jp.nextToken()!=JsonToken.END_OBJECT){
            String fieldName=jp.getCurrentName();
            if(jp.nextToken()==JsonToken.VALUE_NULL)
                continue;
            if(fieldName.equals("id")){
                map.put("id", jp.getText());
            }else if(fieldName.equals("name")){
                map.put("name", jp.getText());
            }else if(fieldName.equals("linkid")){
                map.put("linkid", jp.getText());
            }else if(fieldName.equals("ad_option_id")){
                map.put("ad_option_id", jp.getText());
            }
            // skipChildren does nothing for a scalar. For an object or array it moves to the
            // matching end token, so the next nextToken lands on the next field name.
            jp.skipChildren();
        }
        return map;
    }

    /**
     * A null parser yields an empty map. Otherwise the first token must open an object, or an
     * IOException is thrown.
     */
    public static Map<String,String> parseApplicationSettings(JsonParser jp) throws IOException{
        if(jp==null)
            return Collections.emptyMap();
        if(jp.nextToken()!=JsonToken.START_OBJECT)
            throw new IOException("JSON parser expected mln settings to start with an opening {");

        ImmutableMap.Builder<String, String> map = new ImmutableMap.Builder<String, String>();
        while(jp.nextToken()!=JsonToken.END_OBJECT){
            String fieldName=jp.getCurrentName();
            // Moves onto the section's value, so each helper starts on the value's opening token.
            // The array helper checks for exactly that.
            jp.nextToken();
            if(fieldName.equals(APP_TAG)){
                parseApplicationInfo(jp, map);
            }else if(fieldName.equals(SETTINGS_TAG)){
                parseApplicationSettingsValues(jp, map);
            }else{
                Log.d(TAG, "Skipping settings section with field name: "+fieldName);
                jp.skipChildren();
            }
        }
        // ImmutableMap.Builder.build throws IllegalArgumentException if a key was put twice, for
        // example a setting whose id is "name" alongside the app's name.
        return map.build();
    }

    public static ImmutableMap.Builder<String, String> parseApplicationSettingsValues(JsonParser jp, ImmutableMap.Builder<String, String> map) throws IOException{
        if(jp.getCurrentToken()!=JsonToken.START_ARRAY)
            throw new IOException("JSON parser expected mln settings values to start with an opening [");
        // Each array element is read as an object. The outer nextToken consumes its opening brace,
        // and the inner loop walks its fields up to the closing brace.
        while(jp.nextToken()!=JsonToken.END_ARRAY){
            // Reset for each element, so a missing field never carries over from the previous
            // setting.
            String settingId = "";
            String settingValue = "";
            while(jp.nextToken()!=JsonToken.END_OBJECT){
                String fieldName=jp.getCurrentName();
                jp.nextToken();
                if(fieldName.equals(SETTING_ID_TAG)){
                    settingId=jp.getText();
                }else if(fieldName.equals(SETTING_VALUE_TAG)){
                    settingValue = DataUtils.readValue(jp);
                }else{
                    jp.skipChildren();
                }
            }
            // Elements without an id are dropped. A null value is stored as "", so
            // {"do_app_app_setting_id":"7"} with no value maps "7" to "".
            if(!Strings.isNullOrEmpty(settingId))
                map.put(settingId, Objects.firstNonNull(settingValue, ""));
        }
        return map;
    }
}
