/*
 * Sends session and event metrics as HTTP requests built from URL templates kept in shared
 * preferences. At session start it fills the session template with the new and previous session's
 * data and submits the request to the application's shared executor. Each BaseMLNEvent fills a
 * separate metrics template with app and phone data, detected location and the event's own fields,
 * and is also submitted to that executor. Both tasks catch every failure, log it and return -1, so
 * errors never reach the caller.
 */
package com.obdaro.android.mln.session.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.common.NetworkUtils;
import com.obdaro.android.common.WebServiceTokens;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;

public class MLNMetricRecorder extends BaseEventRecorder{
	/**
	 * Serialises onEvent so context lookup and task submission happen one event at a time.
	 */
	private Object contextLock = new Object();
	
	@Override
	public void startSession(Context context, String appName, String appVersion,
			ReadableSessionInfo info) {
		super.startSession(context, appName, appVersion, info);
		SharedPreferences appPrefs = MobileLocalNews.getSharedPreferences(context);
    	String baseUrlSession = appPrefs.getString(AppSettings.RN_METRICS_WEBSERVICE_URL_KEY, null);
        // Thrown after super.startSession has run, so the base session state is already set when
        // this fails.
        if (baseUrlSession == null)
            throw new IllegalArgumentException("Cannot send metric to null webservice");
    	
    	SessionSubmitter task = new SessionSubmitter(baseUrlSession, info);
    	// The application context must be a MobileLocalNews instance, or the cast throws
    	// ClassCastException.
    	MobileLocalNews mln = (MobileLocalNews) context.getApplicationContext();
    	ExecutorService execServ = mln.getSharedExecutor();
    	execServ.submit(task);
	}

	@Override
	public void onEvent(Event event) {
		synchronized (contextLock) {
			// Events that are not BaseMLNEvent instances are ignored by this recorder.
			if(event instanceof BaseMLNEvent) {
				Optional<Context> option = getContext();
				
				// With no context available, the event is dropped without any log.
				if(option.isPresent()) {
					Context appContext = option.get();
					final Callable<Integer> task = 
							new MLNEventRecordCallable(appContext, (MLNEvent)event);
					MobileLocalNews mln = (MobileLocalNews) appContext.getApplicationContext();
					ExecutorService execServ = mln.getSharedExecutor();
					execServ.submit(task);
				}
			}
		}
	}
	
	private static class MLNEventRecordCallable implements Callable<Integer> {
		
		private static final String TAG = MLNEventRecordCallable.class.getSimpleName();
		/**
		 * Holds the application context weakly, so a queued task does not keep it alive; if it has
		 * been collected, call returns -1.
		 */
		private WeakReference<Context> wContext = null;
		private MLNEvent mEvent = null;
		
		public MLNEventRecordCallable(Context appContext, MLNEvent event) {
			wContext = new WeakReference<Context>(appContext.getApplicationContext());
			mEvent = event;
		}

		@Override
		public Integer call() throws Exception {
			// Stays -1 when the context is gone or any Throwable occurs while building or fetching
			// the URL.
			Integer result = -1;
			Context ctx = wContext.get();
			
			if(ctx == null)
				return result;
			
			try {
				SharedPreferences appPrefs = MobileLocalNews.getSharedPreferences(ctx);
				// Uses a different preference key from the session URL read in startSession.
				String baseUrl = appPrefs.getString(AppSettings.MLN_METRICS_WEBSERVICE_URL_KEY, null);
				ModifiableURL metricsUrl = ModifiableURL.parse(baseUrl);
		
				replaceMLNParams(metricsUrl);
				
				result = NetworkUtils.getUrl(metricsUrl);
			} catch(Throwable t) {
				Log.d(TAG,"mln metrics error: " + t);
			}
			
			return result;
		}
		
		private void replaceMLNParams(ModifiableURL metricsUrl) throws UnsupportedEncodingException {
			Preconditions.checkNotNull(metricsUrl);
			
			AppDataUtils.applyAppAndPhoneData(metricsUrl);

            // Sent as "-999.0" for both values when no location has been detected.
            Double lat = -999.0;
            Double lng = -999.0;

            Location location = MobileLocalNews.getDetectedLocation();
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }

	        // Only the first matching placeholder in the URL is replaced.
	        metricsUrl.replaceFirstMatchingValue("_LATITUDE_", lat.toString());
	        metricsUrl.replaceFirstMatchingValue("_LONGITUDE_", lng.toString());
	        // Event-specific fields are applied last, after the common app, phone and location
	        // values.
	        mEvent.applyToUrl(metricsUrl);

		}
	}
	
	private static class SessionSubmitter implements Callable<Integer> {
		
		private static final String TAG = SessionSubmitter.class.getSimpleName();
		String mBaseUrl = null;
		ReadableSessionInfo mNewInfo = null;

		public SessionSubmitter(String baseUrl, ReadableSessionInfo newInfo) {
			mBaseUrl = baseUrl;
			mNewInfo = newInfo;
		}

		@Override
		public Integer call() {
			// Returned as -1 if parsing, filling or fetching throws; otherwise it holds the value
			// returned by NetworkUtils.getUrl.
			Integer result = -1;
			
			try {	
				ModifiableURL sessionUrl = ModifiableURL.parse(mBaseUrl);
				
				replaceGenericParams(sessionUrl, mNewInfo);
				
				result = NetworkUtils.getUrl(sessionUrl);
			} catch (Throwable t) {
				Log.d(TAG,"Could not send session: " + t);
			} 
			
			return result;
		}
		
	    private void replaceGenericParams(ModifiableURL metricsUrl, ReadableSessionInfo newSession) 
	    		throws UnsupportedEncodingException {
	    	Preconditions.checkNotNull(metricsUrl);
            AppDataUtils.applyAppAndPhoneData(metricsUrl);
	        
	        metricsUrl.replaceFirstMatchingValue("_RUN_ID_", newSession.getSessionId());
	        
	        // The previous session is read from the new session's own link, which may be null on a
	        // first run.
	        ReadableSessionInfo oldSession = newSession.getLastSession();
	        
	        if(oldSession != null) {
                double lat = oldSession.getLatitude();
                double lng = oldSession.getLongitude();
		        Duration duration = oldSession.getDuration();
		        
		        metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_",  oldSession.getSessionId());
		        // getStandardSeconds truncates, so a previous session of 90,500 ms is sent as
		        // "90".
		        metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", Long.toString(duration.getStandardSeconds()));
				metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_", Double.toString(lat));
				metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_", Double.toString(lng));
	        } else {
		        // With no previous session, fixed WebServiceTokens values fill all four
		        // last-session placeholders.
		        metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", WebServiceTokens.UNKNOWN_LAST_RUNID);
		        metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", WebServiceTokens.UNKNOWN_LAST_SECONDS);
	        	metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
				metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_", WebServiceTokens.DEFAULT_LAT_LNG);
	        }
	    }
	}
}
