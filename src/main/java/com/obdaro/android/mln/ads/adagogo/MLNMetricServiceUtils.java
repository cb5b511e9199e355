/*
 * Reports ad click, success and failure events to a metrics server by requesting a signed,
 * tokenised URL. Each public log method calls logAdMetric, which queues a task on the
 * application's shared executor and then writes a matching debug entry through MetricsDebug. The
 * task builds the URL through getMLNAdMetricUrl and getBaseMetricUrl, fills the remaining ad
 * tokens, and hands it to sendMLNAdMetric. Responses are never read, and failures are dropped
 * after at most a log line.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.common.NetworkUtils;
import com.obdaro.android.common.StringUtils;
import com.obdaro.android.common.WebServiceTokens;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

public class MLNMetricServiceUtils {

	/**
	 * The lowercase value is both sent in the status token and fed into the request hash, so
	 * changing one changes the signature.
	 */
	public enum AdMetricStatus {
		STATUS_REQUESTED("requested"),
		STATUS_SUCCESS("success"),
		STATUS_CLICKED("clicked"),
		STATUS_FAILED("failed"),
		STATUS_ERROR("error");

		private String value;

		AdMetricStatus(final String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Appended last to the hash input, so the server can only verify requests made with the same
	 * salt.
	 */
	private static final String SALT = "AD_NETWORK_REQUEST_SALT_PLACEHOLDER";

	/**
	 * Throws before any data is applied when the base URL does not parse.
	 */
	static ModifiableURL getBaseMetricUrl(final Context context, final String baseUrl) throws MalformedURLException {
		ModifiableURL url = ModifiableURL.parse(baseUrl);
		AppDataUtils.applyAppAndPhoneData(url);
		AppDataUtils.applyLocationData(url);
		AppDataUtils.applyRunData(url, context);

		return url;
	}

	static ModifiableURL getMLNAdMetricUrl(final Context context, final AdNetworkType type, final AdMetricStatus status) throws MalformedURLException {
		// The built-in metrics address is used only when the preference is absent.
		String baseMLNMetricUrl = MobileLocalNews.getSharedPreferences(context).getString("100066", "http://admetrics.newsapp.example/ad_metrics.php");
		ModifiableURL url = getBaseMetricUrl(context, baseMLNMetricUrl);

		MLNSession session = MLNSession.getExistingInstance(context);
		String runId = session.getSessionId();
		String adNetworkId = type.getValue();
		// The same timestamp goes into both the hash and the timestamp token, so the server can
		// rebuild the hash. For example, run id "r1", network "n2", status "clicked" and timestamp
		// 1000 hash the string "r1n2clicked1000" followed by the salt.
		long timestamp = System.currentTimeMillis();
		// signature the metrics server checks the request against
		String hash = StringUtils.md5(runId + adNetworkId + status.getValue() + timestamp + SALT);

		url.replaceFirstMatchingValue("_AD_NETWORK_ID_", adNetworkId);
		url.replaceFirstMatchingValue("_AD_STATUS_", status.getValue());
		url.replaceFirstMatchingValue("_TIMESTAMP_", Long.toString(timestamp));
		url.replaceFirstMatchingValue("_AD_HASH_", hash);

		return url;
	}

	@SuppressWarnings("deprecation")
	private static void logAdMetric(final Context context,
			final AdNetworkType adNetwork,
			final AdMetricStatus status,
			final AdagogoAdType type,
			final String categoryId,
			final String subcategoryId
			) {

		// The URL is built and sent inside the task, so the network call runs on the executor
		// thread rather than on the caller's thread.
		Runnable r = new Runnable() {
			public void run() {
				try {
					ModifiableURL url = getMLNAdMetricUrl(context, adNetwork, status);
					if(url != null) {
						// Backfill constants fill the ad id and click type, so every metric from
						// this path reports the same ad id.
						url.replaceFirstMatchingValue("_AD_ID_", WebServiceTokens.BACKFILL_ADAGOGO_ID);
						url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", WebServiceTokens.BACKFILL_CLICK_TYPE);
						url.replaceFirstMatchingValue("_AD_TYPE_ID_", type.getId());
						url.replaceFirstMatchingValue("_CATEGORY_ID_", categoryId );
						url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcategoryId );
						sendMLNAdMetric(url);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("MLNAdMetrics", "FAILED to send: Ad Metric");
				}
			}
		};

		// The cast throws ClassCastException if the application object is not MobileLocalNews. A
		// null executor silently drops the metric.
		ExecutorService execServ = ((MobileLocalNews)context.getApplicationContext()).getSharedExecutor();
		if(execServ != null) {
			execServ.submit(r);
		}
	}

	public static void logClick(final Context context,
			  final AdNetworkType adNetwork,
			  final AdagogoAdType type,
			  final String categoryId,
			  final String subcategoryId
			 ) {
		logAdMetric(context, adNetwork, AdMetricStatus.STATUS_CLICKED, type, categoryId, subcategoryId);

		// debug logging
		MetricsDebug.logBackfillClick(context, adNetwork, type, categoryId, subcategoryId);
	}

	public static void logFailure(final Context context,
			final AdNetworkType adNetwork,
			final AdagogoAdType type,
			final String categoryId,
			final String subcategoryId
			) {
		logAdMetric(context, adNetwork, AdMetricStatus.STATUS_FAILED, type, categoryId, subcategoryId);

		// debug logging
		MetricsDebug.logBackfillFailure(context, adNetwork, type, categoryId, subcategoryId);

	}

	public static void logSuccess(final Context context,
			final AdNetworkType adNetwork,
			final AdagogoAdType type,
			final String categoryId,
			final String subcategoryId
			) {
		logAdMetric(context, adNetwork, AdMetricStatus.STATUS_SUCCESS, type, categoryId, subcategoryId);

		// debug logging
		MetricsDebug.logBackfillSuccess(context, adNetwork, type, categoryId, subcategoryId);
	}

	/**
	 * getResponseCode forces the request to be sent and the response code to be read. Any
	 * Throwable, including a null URL, ends the call without a report.
	 */
	static void sendMLNAdMetric(ModifiableURL url) {
		HttpURLConnection urlConnection = null;

		try {
			urlConnection = NetworkUtils.getHttpConnection(url);
			urlConnection.getResponseCode();
		} catch (Throwable e) {
			return;
		} finally {
			NetworkUtils.closeHttpConnectionQuietly(urlConnection);
		}
	}

}
