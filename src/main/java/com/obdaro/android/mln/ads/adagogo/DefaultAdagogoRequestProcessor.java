/*
 * Builds a tokenised ad request URL from a template kept in shared preferences, fetches it over
 * HTTP and parses the body into an ad response. request() first calls getRequestUrl, which fills
 * the category, subcategory and ad-type tokens, adds app, phone, run and location data, and
 * appends the spot count. It then opens the connection, parses only an HTTP 200 body, and closes
 * the connection in finally. A non-200 status, a thrown exception or a null parse result all turn
 * into an ErrorAdResponse, so request() never returns null.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.common.NetworkUtils;
import com.google.common.base.Optional;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;

public class DefaultAdagogoRequestProcessor implements
		AdagogoRequestProcessor {

	private static final String TAG = DefaultAdagogoRequestProcessor.class.getSimpleName();
	
	/**
	 * When the stored template fails to parse, the MalformedURLException is printed and null is
	 * returned with no substitutions made.
	 */
	private ModifiableURL getRequestUrl(final Context context, final AdagogoAdRequest request) {
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		String baseRequestUrl = prefs.getString("100062", null);
		ModifiableURL url = null;
		try {
			url = ModifiableURL.parse(baseRequestUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(url != null) {
			url.replaceFirstMatchingValue("_CATEGORY_ID_", request.getRequestedCategory());
			url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", request.getRequestedSubcategory());
			AppDataUtils.applyAppAndPhoneData(url);
			AppDataUtils.applyRunData(url, context);
			// A location on the request is used as is; otherwise default location data fills the
			// same URL fields.
			Optional<Location> loc = request.getRequestedLocation();
			if(loc.isPresent()) {
				AppDataUtils.applyLocationData(url, loc.get());
			} else {
				AppDataUtils.applyDefaultLocationData(url);
			}
			// The spot count is added as a new parameter, unlike the other values, which replace
			// placeholders already present in the template.
			url.addParam("number", Integer.toString(request.getNumberOfSpots()));
			url.replaceFirstMatchingValue("_AD_TYPE_ID_", request.getRequestedAdType().getId());
		}
		return url;
	}
	
	@Override
	public AdagogoAdResponse request(final Context context, final AdagogoAdRequest request) {
		AdagogoAdResponse result = null;
		HttpURLConnection urlConnection = null;
		ModifiableURL url = getRequestUrl(context, request);
		try {
			urlConnection = NetworkUtils.getHttpConnection(url);
			int code = urlConnection.getResponseCode();
			
			if(code == HttpURLConnection.HTTP_OK) {
				InputStream input = urlConnection.getInputStream();
				
				// The body is wrapped only when the server reports gzip encoding, so the parser
				// always reads uncompressed bytes.
				if("gzip".equals(urlConnection.getContentEncoding())) {
					  input = new GZIPInputStream(input);
				}
				
				result = AdagogoAdParser.parseAdResponse(input);
			}
		} catch (Exception e) {
		} finally {
			// This runs on success and on every failure path, so the connection is released before
			// the fallback below is chosen.
			NetworkUtils.closeHttpConnectionQuietly(urlConnection);
		}
		
		// any failure falls back to an error response
		if(result == null) {
			result = new AdagogoAdResponse.ErrorAdResponse(request);
		}
		
		return result;
	}

}
