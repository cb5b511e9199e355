/*
 * Fills placeholder tokens in a ModifiableURL with device, app, location and session values for
 * web-service requests. Each method calls replaceFirstMatchingValue once per token, so it replaces
 * only the first occurrence of each token. The app and device values come from static fields on
 * MobileLocalNews that its onCreate fills in. A call made before then substitutes whatever those
 * fields hold at that moment.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.Constants;
import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.WebServiceTokens;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Preconditions;

public class AppDataUtils {

	public static void applyAppAndPhoneData(ModifiableURL url) {
		Preconditions.checkNotNull(url);
		url.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", WebServiceTokens.ANDROID_PHONE_TYPE);
		url.replaceFirstMatchingValue("_APP_VERSION_", MobileLocalNews.getAppVersion());
		url.replaceFirstMatchingValue("_DEVICE_VERSION_", MobileLocalNews.getOsVersion());
		url.replaceFirstMatchingValue("_DEVICE_UUID_", MobileLocalNews.getUuidHash());
		url.replaceFirstMatchingValue("_WS_VERSION_", Constants.WEBSERVICE_VERSION);
		url.replaceFirstMatchingValue("_DEVICE_DESC_", MobileLocalNews.getPhoneModel());
	}

	/**
	 * Uses the location last stored through MobileLocalNews.setDetectedLocation. When none is
	 * stored, both coordinates get the same shared default value.
	 */
	public static void applyLocationData(ModifiableURL url) {
		Preconditions.checkNotNull(url);
		Location loc = MobileLocalNews.getDetectedLocation();
		if (loc != null) {
			url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(loc.getLatitude()));
			url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(loc.getLongitude()));
		} else {
			url.replaceFirstMatchingValue("_LATITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
			url.replaceFirstMatchingValue("_LONGITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
		}
	}

	/**
	 * Unlike the one-argument overload, a null location fails the precondition check instead of
	 * falling back to the default coordinates.
	 */
	public static void applyLocationData(ModifiableURL url, Location location) {
		Preconditions.checkNotNull(url);
		Preconditions.checkNotNull(location);
		url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
		url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
	}

	public static void applyDefaultLocationData(ModifiableURL url) {
		Preconditions.checkNotNull(url);
		url.replaceFirstMatchingValue("_LATITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
		url.replaceFirstMatchingValue("_LONGITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
	}

	public static void applyRunData(ModifiableURL url, Context context) {
		Preconditions.checkNotNull(url);
		Preconditions.checkNotNull(context);
		// The run token takes the session id of the session already existing for this context.
		url.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context).getSessionId());
	}

}
