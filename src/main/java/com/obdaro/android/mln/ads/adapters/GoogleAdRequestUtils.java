package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpExtras;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.google.ads.mediation.customevent.CustomEventExtras;
import com.google.ads.mediation.millennial.MillennialAdapterExtras;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Spreads the same targeting values across each ad network's own extras type.
 */
public class GoogleAdRequestUtils {

	public static final String MOBCLIX_NETWORK_LABEL = "Mobclix";
	public static final String FLURRY_NETWORK_LABEL = "Flurry";
	public static final String ADMARVEL_NETWORK_LABEL = "AdMarvel";
	public static final String DFP_NETWORK_LABEL = "DFP";
	
	public static final String SESSION_AD_COUNTER_KEY = "SESSION_AD_COUNTER";
	public static final String UNKNOWN_VALUE = "Unknown";
	
	public static final String CATEGORY_NAME = "category";
	public static final String SUBCATEGORY_NAME = "subcategory";
	
	public static final String LINK_ID_KEY = "linkId";
	public static final String GROUP_KEY = "appGroup";
	public static final String DMA_KEY = "appDMA";
	public static final String POSTAL_CODE_KEY = "postalCode";
	public static final String APP_NAME_KEY = "appName";
	
	/**
	 * Adds appropriate data for passing targeting information to mediation waterfalls. The location
	 * may be null.
	 * 
	 * @param context Used for reading shared preferences
	 * @param request The ad request which will have mediation data attached
	 * @param location May be null
	 * @param requestAdviceCopy Should not be null
	 */
	public static void attachMediationTargeting(Context context, final AdRequest request, Location location, Map<String, String> requestAdviceCopy) {
		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		MLNSession session = MLNSession.getExistingInstance(context);
		int rotations = session.getBannerAdRotations();
		
		HashMap<String,String > customExtras = new HashMap<String, String>();
		// Missing preferences become "Unknown", so every key below is always present and never
		// null.
		String linkId = prefs.getString("linkid", UNKNOWN_VALUE);
		String appGroup = prefs.getString("100094", UNKNOWN_VALUE);
		String appDMA = prefs.getString("100093", UNKNOWN_VALUE);
		String postalCode = prefs.getString("100002", UNKNOWN_VALUE);
		String appName = prefs.getString("name", UNKNOWN_VALUE);
		// Either value may be null. They feed only the DFP category extras.
		String categoryName = requestAdviceCopy.get("catName");
		String subcategoryName = requestAdviceCopy.get("subcatName");
		
		customExtras.put(LINK_ID_KEY, linkId);
		customExtras.put(GROUP_KEY, appGroup);
		customExtras.put(DMA_KEY, appDMA);
		customExtras.put(POSTAL_CODE_KEY, postalCode);
		customExtras.put(APP_NAME_KEY, appName);
		// Only the custom-event map carries the rotation count.
		customExtras.put(SESSION_AD_COUNTER_KEY, Integer.toString(rotations));
		
		if (location != null) {
			request.setLocation(location);
		}
		
		// The main AdRequest object attach all extras (for things like mediation)
		request.addMediationExtra(LINK_ID_KEY, linkId);
		request.addMediationExtra(GROUP_KEY, appGroup);
		request.addMediationExtra(DMA_KEY, appDMA);
		request.addMediationExtra(POSTAL_CODE_KEY, postalCode);
		request.addMediationExtra(APP_NAME_KEY, appName);
		
		// For some reason, the names of these classes are different
		// (even though the semantics are the same). So attach those all
		// data now.
		AdMobAdapterExtras admobExtras = new AdMobAdapterExtras();
		admobExtras.addExtra(LINK_ID_KEY,linkId);
		admobExtras.addExtra(GROUP_KEY,appGroup);
		admobExtras.addExtra(DMA_KEY,appDMA);
		admobExtras.addExtra(POSTAL_CODE_KEY,postalCode);
		admobExtras.addExtra(APP_NAME_KEY,appName);
		request.setNetworkExtras(admobExtras);
		
		DfpExtras dfpExtras = new DfpExtras();
		dfpExtras.addExtra(LINK_ID_KEY, linkId);
		dfpExtras.addExtra(GROUP_KEY, appGroup);
		dfpExtras.addExtra(DMA_KEY, appDMA);
		dfpExtras.addExtra(POSTAL_CODE_KEY, postalCode);
		dfpExtras.addExtra(APP_NAME_KEY, appName);
		// A subcategory is sent only when a category is also present.
		if (!Strings.isNullOrEmpty(categoryName)) {
			dfpExtras.addExtra(CATEGORY_NAME, sanitize(categoryName));
			
			if (!Strings.isNullOrEmpty(subcategoryName)) {
				dfpExtras.addExtra(SUBCATEGORY_NAME, sanitize(subcategoryName));
			}
		}
		request.setNetworkExtras(dfpExtras);
		
		// Millennial receives only the postal code.
		MillennialAdapterExtras millennialTargeting = new MillennialAdapterExtras();
		millennialTargeting.setPostalCode(postalCode);
		request.setNetworkExtras(millennialTargeting);
		
		// All four labels share one map instance, so any later change to it shows under each
		// label.
		CustomEventExtras networkExtras = new CustomEventExtras();
	    networkExtras.addExtra(FLURRY_NETWORK_LABEL, customExtras);
	    networkExtras.addExtra(ADMARVEL_NETWORK_LABEL, customExtras);
	    networkExtras.addExtra(MOBCLIX_NETWORK_LABEL, customExtras);
	    networkExtras.addExtra(DFP_NETWORK_LABEL, customExtras);
	    request.setNetworkExtras(networkExtras);
	}
	
	/**
	 * Category and subcategory names cannot have whitespace and must only contain
	 * letters, digits and underscores.
	 */
	static final String sanitize(String itemName) {		
		// Remove non-alphanumeric values
		String t = CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.WHITESPACE).retainFrom(itemName);
		// Example: "Local News & Sports!" first keeps "Local News  Sports", then becomes
		// "Local_News__Sports". Each whitespace character becomes one underscore.
		return CharMatcher.WHITESPACE.replaceFrom(t, '_');
	}
	
}
