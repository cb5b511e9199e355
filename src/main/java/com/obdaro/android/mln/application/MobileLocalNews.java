/*
 * Application subclass that builds and holds the app's shared components and the static device and
 * app values other classes read. onCreate first starts crash reporting and then each component.
 * The extensions manager and database helper are submitted to a shared cached thread pool. The
 * wardens, the resource manager and the two Otto buses are built immediately on the main thread
 * and wrapped in already-completed futures. Each getter starts its component if the future is
 * still null, then waits on Futures.getUnchecked. setApplicationProperties fills the static id,
 * version, model and user-agent fields that helpers such as AppDataUtils read.
 */
package com.obdaro.android.mln.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.obdaro.android.common.FastDateTimeZoneProvider;
import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.services.warden.ServicesWarden;
import com.obdaro.android.mln.session.events.CrittercismRecorder;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.common.StringUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLocalNews extends Application {
	public static final String TAG = MobileLocalNews.class.getSimpleName();
	public final static String SHARED_PREFS_NAME = MobileLocalNews.class.getSimpleName() + ".SHARED_PREFS_NAME";
	public final static String APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";
	public final static String LOCATION_UPDATE_ACTION = MobileLocalNews.class.getSimpleName() + ".LOCATION_UPDATE_ACTION";
	public final static String WEATHER_UPDATE_ACTION = MobileLocalNews.class.getSimpleName() + ".WEATHER_UPDATE_ACTION";
	/**
	 * Pool threads are named mln-pool-0, mln-pool-1 and so on, which identifies them in logs and
	 * thread dumps.
	 */
	private static ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("mln-pool-%d").build();

	static {
		// Set the Joda time zone provider; this must happen before JodaTimeIniter runs.
		System.setProperty("org.joda.time.DateTimeZone.Provider", FastDateTimeZoneProvider.class.getCanonicalName());
	}

	/**
	 * Static initializers run in textual order, so the Joda provider property above is already set
	 * when this pool is created and JodaTimeIniter is queued on it.
	 */
	private static ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors
			.newCachedThreadPool(threadFactory));

	static {
		// Runs Joda's first-use initialization on a pool thread as soon as the class loads, rather
		// than on whichever thread first touches Joda types.
		executorService.execute(new JodaTimeIniter());
	}

	private static Location currentDetectedLocation = null;
	/**
	 * -999 means no zip code is cached. setDetectedLocation resets the value to -999 whenever the
	 * location changes.
	 */
	private static String currentCachedZipCode = "-999";
	private static String appId = null;
	private static String appName = null;
	private static String uuidHash = null;
	private static String appVersion = null;
	private static String osVersion = null;
	private static String phoneModel = null;
	private static String userAgent = null;
	/**
	 * Assigned only in setApplicationProperties. It is true when the app id resource equals 1042,
	 * and setAppId refuses to run unless it is true.
	 */
	private static boolean inTestMode = false;
	private static Clock mClock = Clock.systemClock();
	/**
	 * Started at the top of onCreate, so elapsed time counts from application start-up.
	 */
	public static Stopwatch STOPWATCH = new Stopwatch();

	/**
	 * Each future stays null until its start method runs. onCreate starts all of them, and each
	 * getter also starts its own future when it finds it null.
	 */
	private ListenableFuture<Bus> mContentBus;
	private ListenableFuture<Bus> mServicesBus;

	private ListenableFuture<ContentWarden> mContentWarden;
	private ListenableFuture<ServicesWarden> mServicesWarden;
	private ListenableFuture<MLNExtensionsManager> mExtensionsMgr;
	private ListenableFuture<MLNDatabaseHelper> dbHelper = null;
	private ListenableFuture<ResourceManager> mResourceManager;

	public static String getAppId() {
		return appId;
	}

	public static String getAppName() {
		return appName;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getCachedZipCode() {
		return currentCachedZipCode;
	}

	public static Clock getClock() {
		Preconditions.checkState(mClock != null, "getClock called before clock set!");
		return mClock;
	}

	public static Location getDetectedLocation() {
		return currentDetectedLocation;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getPhoneModel() {
		return phoneModel;
	}

	public ListeningExecutorService getSharedExecutor() {
		return executorService;
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		Preconditions.checkNotNull(context, "Cannot fetch shared preferences from a null context");
		return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static String getUuidHash() {
		return uuidHash;
	}

	/**
	 * Ensures a webview directory exists under the cache dir. A plain file already at that path is
	 * deleted first, then the directory is created.
	 */
	public static File getWebViewCacheDir(Context context) {
		File cacheDir = new File(context.getCacheDir(), "webview");
		if (!cacheDir.exists() || !cacheDir.isDirectory()) {
			FileUtils.deleteQuietly(cacheDir);
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public static boolean isInTestMode() {
		return inTestMode;
	}

	/**
	 * Only allowed in test mode, so tests can swap the app id while normal runs cannot.
	 */
	public static void setAppId(String id) {
		Preconditions.checkState(inTestMode, "ChangeAppId called when not in test mode!");
		appId = id;
	}

	public static void setAppName(String name) {
		appName = name;
	}

	public static void setCachedZipCode(String zip) {
		currentCachedZipCode = zip;
	}

	/**
	 * The zip code is reset before the new location is stored, so a zip code from the old location
	 * is not kept for the new one.
	 */
	public static void setDetectedLocation(Location location) {
		setCachedZipCode("-999");
		currentDetectedLocation = location;
	}

	/**
	 * Both buses are built synchronously, so getUnchecked here returns without waiting.
	 */
	public Bus getContentBus() {
		if (mContentBus == null) {
			startContentBus();
		}
		return Futures.getUnchecked(mContentBus);
	}

	public Bus getServicesBus() {
		if (mServicesBus == null) {
			startServicesBus();
		}
		return Futures.getUnchecked(mServicesBus);
	}

	/**
	 * The thread check comes first because startContentWarden builds the warden inline and throws
	 * when off the main thread.
	 */
	public ContentWarden getContentWarden() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Warden must be retrieved on main thread!");
		}

		if (mContentWarden == null) {
			startContentWarden();
		}
		return Futures.getUnchecked(mContentWarden);
	}

	public ServicesWarden getServicesWarden() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Warden must be retrieved on main thread!");
		}

		if (mServicesWarden == null) {
			startServicesWarden();
		}
		return Futures.getUnchecked(mServicesWarden);
	}

	/**
	 * Blocks the caller until the pool task running OpenHelperManager.getHelper completes. A
	 * failure in that task surfaces here as an unchecked exception.
	 */
	public MLNDatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			startDbHelper();
		}
		return Futures.getUnchecked(dbHelper);
	}

	public ResourceManager getResourceManager() {
		if (mResourceManager == null) {
			startResourceManager();
		}
		return Futures.getUnchecked(mResourceManager);

	}

	public MLNExtensionsManager getExtensionsManager() {
		if (mExtensionsMgr == null) {
			startExtensionManager();
		}
		return Futures.getUnchecked(mExtensionsMgr);
	}

	/**
	 * Runs initialize, including any asset copy, on the pool, so onCreate does not wait for that
	 * file I/O.
	 */
	private ListenableFuture<MLNExtensionsManager> startExtensionManager() {
		if (mExtensionsMgr == null) {
			Callable<MLNExtensionsManager> callable = new Callable<MLNExtensionsManager>() {
				@Override
				public MLNExtensionsManager call() throws Exception {
					Log.d(TAG, "Start Extensions Manager Classloader");

					MLNExtensionsManager mgr = new MLNExtensionsManager();
					mgr.initialize(MobileLocalNews.this);
					return mgr;
				}

			};
			mExtensionsMgr = executorService.submit(callable);
		}
		return mExtensionsMgr;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		MobileLocalNews.STOPWATCH.start();

		super.onCreate();
		Log.d(TAG, "Starting Mobile Local News");

		// Crash reporting starts first so that failures in the start steps below can be reported.
		startExceptionLogging();
		// The two pool-backed tasks are submitted before the main-thread steps, so their work
		// overlaps with the construction below.
		startExtensionManager();
		startDbHelper();
		// startContentWarden calls getDbHelper and so waits here for the database task submitted
		// just above. Through its getters it also creates the resource manager and the content
		// bus.
		startContentWarden();
		startServicesWarden();
		// The resource manager and content bus already exist from the warden step, so these two
		// calls return the existing futures.
		startResourceManager();
		startContentBus();
		startServicesBus();
		startImageCache();
		// Runs last, so static values such as appVersion and uuidHash are still null while the
		// components above are being built.
		setApplicationProperties();
	}

	@Override
	public void onTerminate() {
		// shutdownNow interrupts running pool tasks and discards queued ones.
		executorService.shutdownNow();
		super.onTerminate();
	}

	private void setApplicationProperties() {
		ContentResolver contentResolver = getContentResolver();
		SharedPreferences prefs = getSharedPreferences(this);

		appId = getString(R.string.app_id);
		// An app name saved in preferences overrides the bundled app_name string.
		appName = prefs.getString(AppSettings.APP_NAME_KEY, getString(R.string.app_name));

		String uniqueId = null;
		if (contentResolver != null) {
			uniqueId = android.provider.Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		}
		// The device id is hashed with an ANDROID_ prefix. When the content resolver or ANDROID_ID
		// is null, the fixed string EMULATOR is used instead, so every such device gets the same
		// hash.
		uuidHash = StringUtils.md5("ANDROID_"
				+ com.google.common.base.Objects.firstNonNull(uniqueId, "EMULATOR"));

		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure, such as a missing package entry, leaves the literal Unknown.
			appVersion = "Unknown";
		}

		osVersion = com.google.common.base.Objects.firstNonNull(android.os.Build.VERSION.RELEASE, "UnknownVersion");
		// Removes every non-word character and then keeps at most 30 characters. For example,
		// Nexus 5 (LTE) becomes Nexus5LTE.
		String devDesc = com.google.common.base.Objects.firstNonNull(android.os.Build.MODEL, "UnknwonModel")
				.replaceAll("\\W", "");
		if (devDesc.length() > 30) {
			devDesc = devDesc.substring(0, 30);
		}
		try {
			devDesc = URLEncoder.encode(devDesc, "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			// Do nothing
		}
		phoneModel = devDesc;

		// Example: model Nexus5, OS 4.4, version 2.1 and id 1000 give Mozilla/5.0 (Android;
		// Nexus5; 4.4) MLN/2.1 (1000).
		userAgent = String.format("Mozilla/5.0 (Android; %1$s; %2$s) MLN/%3$s (%4$s)", devDesc, osVersion,
				appVersion, appId);

		inTestMode = "1042".equals(appId);
		if (getResources().getBoolean(R.bool.enable_crash_monitor)) {
			try {
				// A JSON error skips only the crash-report metadata. The rest of start-up
				// continues.
				JSONObject metadata = CrittercismRecorder.generateBaseMetadata();
				Crittercism.setMetadata(metadata);
			} catch (JSONException ex) {
				// Do nothing
			}
		}
	}

	private ListenableFuture<Bus> startContentBus() {
		if (mContentBus == null) {
			Log.d(TAG, "Start Content Bus thread:" + Thread.currentThread());
			// ThreadEnforcer.MAIN makes the bus throw when it is used from any thread other than
			// the main thread.
			mContentBus = Futures.<Bus> immediateFuture(new Bus(ThreadEnforcer.MAIN, "MLN-Content"));
		}
		return mContentBus;
	}

	private ListenableFuture<Bus> startServicesBus() {
		if (mServicesBus == null) {
			Log.d(TAG, "Start Services Bus thread:" + Thread.currentThread());
			mServicesBus = Futures.<Bus> immediateFuture(new Bus(ThreadEnforcer.MAIN, "MLN-Services"));
		}
		return mServicesBus;
	}

	private ListenableFuture<ContentWarden> startContentWarden() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Content Warden must be started on main thread!");
		}

		if (mContentWarden == null) {
			Log.d(TAG, "startContentWarden thread:" + Thread.currentThread());
			// Getting the database helper here blocks the main thread until the pool task loading
			// it completes.
			mContentWarden = Futures.<ContentWarden> immediateFuture(new ContentWarden(getApplicationContext(),
					getDbHelper(), getResourceManager(), getContentBus()));
		}
		return mContentWarden;
	}

	private ListenableFuture<ServicesWarden> startServicesWarden() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Services Warden must be started on main thread!");
		}

		if (mServicesWarden == null) {
			Log.d(TAG, "startServicesWarden thread:" + Thread.currentThread());
			mServicesWarden = Futures.<ServicesWarden> immediateFuture(new ServicesWarden(getApplicationContext(),
					getServicesBus()));
		}
		return mServicesWarden;
	}

	private ListenableFuture<MLNDatabaseHelper> startDbHelper() {
		if (dbHelper == null) {
			Callable<MLNDatabaseHelper> callable = new Callable<MLNDatabaseHelper>() {
				@Override
				public MLNDatabaseHelper call() throws Exception {
					Log.d(TAG, "Start DB Helper");
					// OpenHelperManager hands out one shared, reference-counted helper for the
					// whole app.
					return OpenHelperManager.getHelper(getApplicationContext(),
							MLNDatabaseHelper.class);
				}

			};
			dbHelper = executorService.submit(callable);
		}
		return dbHelper;
	}

	private void startExceptionLogging() {
		if (getResources().getBoolean(R.bool.enable_crash_monitor)) {
			Crittercism.init(this, "YOUR_CRITTERCISM_APP_ID");
		}
	}

	private void startImageCache() {
		// Runs here, in onCreate, so the loader is configured before any screen displays an
		// image.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ImageLoaderConfiguration config;

				Context context = MobileLocalNews.this.getApplicationContext();
				File cacheDir = StorageUtils.getIndividualCacheDirectory(context);

				// Get singleton instance of ImageLoader
				ImageLoader imageLoader = ImageLoader.getInstance();

				// Uses four loader threads just below normal priority. The memory cache is capped
				// at 6 MB (6 × 1024 × 1024 bytes) with least-frequently-used eviction. Disc
				// entries expire after 1440 seconds, which the library reads as 24 minutes. Files
				// are named by hash code, and queued loads are served newest first.
				config = new ImageLoaderConfiguration.Builder(MobileLocalNews.this.getApplicationContext())
						.threadPoolSize(4)
						.threadPriority(Thread.NORM_PRIORITY - 1).memoryCache(new UsingFreqLimitedMemoryCache(6 * 1024 * 1024))
						.discCache(new LimitedAgeDiscCache(cacheDir, 1440))
						// Filename generator for disc cache
						.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
						.imageDownloader(new BaseImageDownloader(context))
						.tasksProcessingOrder(QueueProcessingType.LIFO)
						.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
				imageLoader.init(config);
			}
		};
		// The runnable is called directly, so configuration happens synchronously on the calling
		// thread, not on the pool.
		r.run();
	}

	private ListenableFuture<ResourceManager> startResourceManager() {
		if (mResourceManager == null) {
			Log.d(TAG, "Starting Resource Manager thread:" + Thread.currentThread());
			// The resource manager gets the same shared pool for its own work.
			mResourceManager = Futures.<ResourceManager> immediateFuture(new ResourceManager(getApplicationContext(),
					executorService));
		}
		return mResourceManager;
	}

	/**
	 * Constructing any LocalDateTime forces Joda to load its time-zone provider and default zone.
	 */
	private static class JodaTimeIniter implements Runnable {
		@Override
		public void run() {
			new org.joda.time.LocalDateTime();
		}
	}

}
