/*
 * Keeps one session object for the whole process. It passes each activity lifecycle callback,
 * screen change and event to an ordered list of EventRecorder objects, and posts activity
 * lifecycle events to the service bus. buildInstance either reloads the active SessionInfo row or
 * creates a new one. It then puts a CounterRecorder first in the list, which backs the count
 * getters, and adds optional recorders chosen from shared preferences. Some of these are built
 * reflectively from an extension class loader. recordEvent, recordScreenChange, start and end
 * stamp the session's end time from the clock, and isExpired measures the timeout against that
 * stamp. queueStore copies the detected location into the info and sends it to the shared
 * executor, which updates the database row.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MLNExtensionsManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.paywall.Paywall;
import com.obdaro.android.mln.paywall.PaywallFactory;
import com.obdaro.android.mln.session.events.CounterRecorder;
import com.obdaro.android.mln.session.events.CrittercismRecorder;
import com.obdaro.android.mln.session.events.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.MLNMetricRecorder;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.otto.Bus;

import dalvik.system.DexClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Tracks user activity within the app
 */
public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {
	/**
	 * The timeout is ten minutes. isExpired counts a gap only when it is strictly greater than
	 * 600,000 ms, so a gap of exactly 600,000 ms is not expired.
	 */
	private static final long APP_TIMEOUT_LENGTH = 10 * 60 * 1000; // 60 seconds/minute, 1000 ms/second

	private static final String TAG = MLNSession.class.getSimpleName();

	/**
	 * Assigned only by getExistingInstance and getNewInstance, both under sCreationLock.
	 */
	private static MLNSession sInstance = null;
	/**
	 * Both factory methods and buildInstance synchronize on this lock. Java monitors are
	 * reentrant, so buildInstance can take the lock again while a factory method already holds it.
	 */
	private static final Object sCreationLock = new Object();
	
	private final String appName;
    private final String appVersion;
	/**
	 * This may be the InvalidSessionInfo instance when the database read or insert failed. Every
	 * setter and getter in this class still goes through it.
	 */
	private SessionInfo mInfo;
	private boolean mDebugMode = false;
    private MLNEventFactory mEventFactory = null;
    private Clock mClock;
    private Bus mServiceBus;
    private Paywall mPaywall;

	/**
	 * The same object is also the first entry in mRecorders. It therefore counts every event, and
	 * the getArticlesViewed-style getters read from it.
	 */
	private CounterRecorder	mCountingRecorder;
	/**
	 * A copy-on-write list lets addRecorder and removeRecorder run while another thread is
	 * iterating. Each loop below walks a snapshot taken when the loop starts.
	 */
	private List<EventRecorder>	mRecorders;

	private MLNSession(Context context, Clock clock, SessionInfo info) {
		// A null clock falls back to the system clock, so end stamps and isExpired always have a
		// clock.
		mClock = clock == null ? Clock.systemClock() : clock;
		mInfo = info;
		mRecorders = new CopyOnWriteArrayList<EventRecorder>();

		mCountingRecorder = new CounterRecorder();
		// Adding this before any optional recorder makes it the first to receive every fan-out.
		mRecorders.add(mCountingRecorder);
        this.appName = MobileLocalNews.getAppName();
        this.appVersion = MobileLocalNews.getAppVersion();
        mEventFactory = new MLNEventFactory(this);
	}

    /**
     *
     * @param context
     * @param tryExisting should the session try to reload existing session info
     * @return
     */
	private static MLNSession buildInstance(Context context, boolean tryExisting) {
        synchronized (sCreationLock) {
            // Later code casts this application context to MobileLocalNews. Any other application
            // class throws a ClassCastException here.
            context = context.getApplicationContext();
            Clock clock = Clock.systemClock();

            // The helper acquired here is paired with the releaseHelper call just before the
            // return.
            MLNDatabaseHelper helper = OpenHelperManager.getHelper(context, MLNDatabaseHelper.class);
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            SessionInfo sInfo = InvalidSessionInfo.getInstance();
            // true reloads the active row through the DAO, and false inserts a fresh row. Either
            // path yields InvalidSessionInfo when the DAO fails or finds nothing.
            if (tryExisting) {
                sInfo = SessionInfo.getExistingSessionInfo(helper);
            }else{
                sInfo = SessionInfo.getNewSessionInfo(helper, clock);
            }

            MLNSession session = new MLNSession(context, clock, sInfo);

            MobileLocalNews mln = (MobileLocalNews)context;
            session.mServiceBus = mln.getServicesBus();

            // Setup MLN session stuff
            {
                // The default is "1", so MLN metrics are on when the preference was never written.
                // Any other stored value, such as "0", turns them off.
                String enableMLNMetrics = prefs.getString(AppSettings.ENABLE_MLN_METRICS, "1");
                if("1".equals(enableMLNMetrics)){
                    session.addRecorder(new MLNMetricRecorder());
                    Log.d(TAG, "Enabling MLN Metrics");
                }else{
                    Log.d(TAG, "Disabling MLN Metrics");
                }
            }

            // Debug recorder
            session.addRecorder(new DebugEventRecorder());
            // The debug and Crittercism recorders are added unconditionally, after MLN metrics and
            // before every analytics recorder. This fixes their place in the order in which
            // recorders are called.
            session.addRecorder(new CrittercismRecorder());

            // Admin stuff
            {
                // Admin google analytics
                {
                    String adminTrackerJSON = prefs.getString(AppSettings.GOOGLE_ANALYTICS_NATIVE_ADMIN, null);
                    // The stored JSON goes unchanged to the extension recorder's String
                    // constructor. A missing or empty value skips loading the extension.
                    if(!Strings.isNullOrEmpty(adminTrackerJSON)){
                        Log.d(TAG, "Enabling Admin Google Analytics");
                        Optional<EventRecorder> oRecorder = createGoogleAnalyticsRecorder(mln.getExtensionsManager(), adminTrackerJSON);
                        if(oRecorder.isPresent()){
                            Log.d(TAG, "Attaching Admin Google Analytics");
                            session.addRecorder(oRecorder.get());
                        }else{
                            Log.d(TAG, "Failed loading extension for Google Analytics");
                        }
                    }else{
                        Log.d(TAG, "Disabling Admin Google Analytics");
                    }
                }
            }

            // Partner stuff
            {
                // Partner google analytics
                {
                    String partnerTrackerJSON = prefs.getString(AppSettings.GOOGLE_ANALYTICS_NATIVE_PARTNER, null);
                    // This works the same as the admin tracker, but reads the partner preference.
                    // When both are set, two separate Google Analytics recorders are attached.
                    if (!Strings.isNullOrEmpty(partnerTrackerJSON)) {
                        Log.d(TAG, "Enabling Partner Google Analytics");
                        Optional<EventRecorder> oRecorder = createGoogleAnalyticsRecorder(mln.getExtensionsManager(), partnerTrackerJSON);
                        if (oRecorder.isPresent()) {
                            Log.d(TAG, "Attaching Partner Google Analytics");
                            session.addRecorder(oRecorder.get());
                        } else {
                            Log.d(TAG, "Failed loading extension for Google Analytics");
                        }
                    } else {
                        Log.d(TAG, "Disabling Partner Google Analytics");
                    }
                }

                // Partner comscore
                {
                    String comScoreClientId = prefs.getString(AppSettings.COMSCORE_CLIENT_ID, null);
                    String comScorePublisherSecret = prefs.getString(AppSettings.COMSCORE_PUB_SEC, null);

                    // Both the client id and the publisher secret must be non-empty, otherwise no
                    // ComScore recorder is attempted.
                    if (!Strings.isNullOrEmpty(comScoreClientId)
                            && !Strings.isNullOrEmpty(comScorePublisherSecret)) {

                        Optional<EventRecorder> oRecorder = createComscoreRecorder(mln.getExtensionsManager(), comScoreClientId, comScorePublisherSecret);
                        if(oRecorder.isPresent()){
                            session.addRecorder(oRecorder.get());
                            Log.d(TAG, "Attaching ComScore Analytics");
                        }else{
                            Log.d(TAG, "Failed loading extension for ComScore Analytics");
                        }
                    }else{
                        Log.d(TAG, "Disabling ComScore Analytics");
                    }
                }

                // Partner omniture
                {
                    String omnitureId = prefs.getString(AppSettings.OMNITURE_ID_KEY, null);
                    String omnitureServer = prefs.getString(AppSettings.OMNITURE_SERVER_KEY, null);
                    // The id and the server are both required. If either is missing or empty, no
                    // Omniture recorder is loaded.
                    if (!Strings.isNullOrEmpty(omnitureId)
                            && !Strings.isNullOrEmpty(omnitureServer)) {

                        Optional<EventRecorder> oRecorder = createOmnitureRecorder(mln.getExtensionsManager(), omnitureId, omnitureServer);
                        if(oRecorder.isPresent()) {
                            session.addRecorder(oRecorder.get());
                            Log.d(TAG, "Attaching Omniture Analytics");
                        }else{
                            Log.d(TAG, "Failed loading extension for Omniture Analytics");
                        }
                    }else{
                        Log.d(TAG, "Disabling Omniture Analytics");
                    }
                }

                // Partner quantcast
                {
                    String quantcastId = prefs.getString(AppSettings.QUANTCAST_ID, null);

                    Optional<EventRecorder> oRecorder;

                    // Unlike the other partners, Quantcast is attempted even without an id. A
                    // missing or empty preference passes null to the recorder constructor, so an
                    // empty string never reaches it.
                    if(!Strings.isNullOrEmpty(quantcastId)) {
                        oRecorder = createQuantcastRecorder(mln.getExtensionsManager(), quantcastId);
                    }else{
                        oRecorder = createQuantcastRecorder(mln.getExtensionsManager(), null);
                    }

                    if(oRecorder.isPresent()) {
                        Log.d(TAG, "Attaching Partner Quantcast Analytics");
                        session.addRecorder(oRecorder.get());
                    }else{
                        Log.d(TAG, "Failed loading extension for Quantcast Analytics");
                    }
                }
            }

            // PaywallFactory selects the paywall from the string stored under this preference key,
            // or from null when the key is absent.
            session.mPaywall = PaywallFactory.getPaywall(prefs.getString("100114", null));

            //side effects from other stuff
            if(MobileLocalNews.isInTestMode()) {
                // Debug mode is set only after every recorder has been added. Recorders that read
                // inDebugMode during construction see false.
                session.setDebugMode(true);
            }

            OpenHelperManager.releaseHelper();

            // The session returned here has not been attached or started. The factory methods do
            // that themselves.
            return session;
        }
	}

    /**
     * Loads the extension class by name through the extension DexClassLoader, finds its public
     * String constructor and instantiates it. A missing class, a missing constructor, a failing
     * constructor or a failed cast is caught as Exception, printed, and turned into an absent
     * Optional.
     */
    private static Optional<EventRecorder> createQuantcastRecorder(MLNExtensionsManager extensionManager, String quantcastId) {
        String expectedClassName = "com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder";
        DexClassLoader loader = extensionManager.getClassLoader();
        EventRecorder recorder = null;
        try {
            Class externalRecorderClazz = loader.loadClass(expectedClassName);
            Constructor oneArg = externalRecorderClazz.getConstructor(String.class);
            recorder = (EventRecorder) oneArg.newInstance(quantcastId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(recorder);
    }

    /**
     * Uses the same reflective pattern as createQuantcastRecorder, but needs a constructor that
     * takes two Strings, in the order id then server.
     */
    private static Optional<EventRecorder> createOmnitureRecorder(MLNExtensionsManager extensionManager, String omnitureId, String omnitureServer){
        String expectedClassName = "com.obdaro.android.mln.session.omniture.analytics.OmnitureAnalyticsRecorder";
        DexClassLoader loader = extensionManager.getClassLoader();
        EventRecorder recorder = null;
        try {
            Class externalRecorderClazz = loader.loadClass(expectedClassName);
            Constructor twoArg = externalRecorderClazz.getConstructor(String.class, String.class);
            recorder = (EventRecorder) twoArg.newInstance(omnitureId, omnitureServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(recorder);
    }

    /**
     * Uses the same reflective pattern with a two-String constructor, taking the client id first
     * and the publisher secret second.
     */
    private static Optional<EventRecorder> createComscoreRecorder(MLNExtensionsManager extensionManager, String comScoreClientId, String comScorePublisherSecret){
        String expectedClassName = "com.obdaro.android.mln.session.comscore.ComscoreEventRecorder";
        DexClassLoader loader = extensionManager.getClassLoader();
        EventRecorder recorder = null;
        try {
            Class externalRecorderClazz = loader.loadClass(expectedClassName);
            Constructor twoArg = externalRecorderClazz.getConstructor(String.class, String.class);
            recorder = (EventRecorder) twoArg.newInstance(comScoreClientId, comScorePublisherSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(recorder);
    }

    /**
     * Uses the same reflective pattern with a one-String constructor. The admin and partner
     * trackers each get their own instance from this one method.
     */
    private static Optional<EventRecorder> createGoogleAnalyticsRecorder(MLNExtensionsManager extensionManager, String jsonConfig){
        String expectedClassName = "com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder";
        DexClassLoader loader = extensionManager.getClassLoader();
        EventRecorder recorder = null;
        try {
            Class externalRecorderClazz = loader.loadClass(expectedClassName);
            Constructor oneArg = externalRecorderClazz.getConstructor(String.class);
            recorder = (EventRecorder) oneArg.newInstance(jsonConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(recorder);
    }

	/**
	 * Returns the cached session instance.
	 * If one doesn't exist, restore the session stored in the database.
	 * This should only be used if the app was just opened.
	 * If at some point during execution of the app process it is
	 * assumed a new session was already started.
	 *
	 * @param context
	 * @return
	 */
    public static MLNSession getExistingInstance(Context context) {
        synchronized (sCreationLock) {
            // A cached instance is returned as is, even if it has expired. Callers must check
            // isExpired themselves and switch to getNewInstance.
            if (sInstance == null) {
                // Activity onCreate only runs once, unless the process was killed. At that point we use the old, existing session in the db.
                sInstance = buildInstance(context, true);
                // A restored session is only attached to the context. It is not started, so
                // recorders receive attach rather than startSession, and the stored end time stays
                // in place.
                sInstance.attachToContext(context);

                Log.d(TAG, "Existing Instance: Restored session instance " + sInstance.getSessionId());
            }else {
                Log.d(TAG, "Existing Instance: Using cached session instance " + sInstance.getSessionId());
            }
            return sInstance;
        }
    }

    /**
     * Start fresh session.
     *
     * @param context
     * @return
     */
    public static MLNSession getNewInstance(Context context){
        synchronized (sCreationLock) {
            // This unconditionally replaces any cached instance, and the previous session is not
            // ended here.
            sInstance = buildInstance(context, false);
            Log.d(TAG, "New Instance: Created all new instance " + sInstance.getSessionId());

            // start stamps the end time and calls startSession on each recorder. attachToContext
            // is not called on this path.
            sInstance.start(context);
        }

        return sInstance;
    }

	public void addRecorder(EventRecorder recorder) {
		mRecorders.add(recorder);
	}

	/**
	 * Gives every recorder the context together with the app name and version read at
	 * construction.
	 */
	public void attachToContext(Context c) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.attach(c, appName, appVersion);
			}
		}
	}

	public void end(Context context) {
		// The end stamp is written before the recorders' endSession runs, so they see the final
		// duration. closed is not changed here.
		mInfo.setEndDate(mClock.now());
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.endSession(context, this);
			}
		}
	}

	@Override
	public int getArticlesViewed() {
		return mCountingRecorder.getArticlesViewed();
	}

	@Override
	public int getBannerAdRotations() {
		return mCountingRecorder.getBannerAdRotations();
	}

	@Override
	public int getCategoriesVisited() {
		return mCountingRecorder.getCategoriesVisited();
	}

	public Clock getClock() {
		return mClock;
	}

	/**
	 * This is package-private. It swaps the clock that later end stamps and isExpired use.
	 */
	void setClock(Clock clock) {
		mClock = clock;
	}

	@Override
	public Duration getDuration() {
		return mInfo.getDuration();
	}

	@Override
	public LocalDateTime getEndDate() {
		return mInfo.getEndDate();
	}

    public MLNEventFactory getEventFactory(){
        return mEventFactory;
    }

	@Override
	public int getInterstitialsViewed() {
		return mCountingRecorder.getInterstitialsViewed();
	}

	@Override
	public SessionInfo getLastSession() {
		return mInfo.getLastSession();
	}

	@Override
	public double getLatitude() {
		return mInfo.getLatitude();
	}

	@Override
	public double getLongitude() {
		return mInfo.getLongitude();
	}

	@Override
	public String getSessionId() {
		return mInfo.getSessionId();
	}

	@Override
	public LocalDateTime getStartDate() {
		return mInfo.getStartDate();
	}

	@Override
	public int getSubcategoriesVisited() {
		return mCountingRecorder.getSubcategoriesVisited();
	}

	public boolean inDebugMode() {
		return mDebugMode;
	}

	@Override
	public boolean isClosed() {
		return mInfo.isClosed();
	}

	public boolean isExpired() {
		// now and the stored end time are both read as UTC wall-clock fields. setEndDate and
		// getEndDate round-trip through UTC, so the difference is consistent. For example, an end
		// of 12:00:00 and a now of 12:10:01 give 601,000 ms, which is more than 600,000 ms, so the
		// result is true.
		DateTime now = mClock.now().toDateTime(DateTimeZone.UTC);
		LocalDateTime lastActive = mInfo.getEndDate();
		DateTime paused = lastActive.toDateTime(DateTimeZone.UTC);
		Duration away = new Duration(paused, now);
		return away.getMillis() > APP_TIMEOUT_LENGTH;
	}

    /**
     * Stores session info in the db on the background thread
     */
    public void queueStore(Context context){
        MobileLocalNews mln = (MobileLocalNews)context.getApplicationContext();
        // The next session's start ping reports where this one was last.
        Location location = MobileLocalNews.getDetectedLocation();
        // With no detected location, the previous coordinates are kept, or -999 when none were
        // ever set.
        if (location != null) {
            mInfo.setLatitude(location.getLatitude());
            mInfo.setLongitude(location.getLongitude());
        }
        ExecutorService execServ = mln.getSharedExecutor();
        // When there is no usable executor, nothing is persisted on this call and the in-memory
        // info keeps its changes.
        if(execServ != null && !execServ.isShutdown()){
            // The persister holds the same SessionInfo object, not a copy, so fields changed
            // before it runs are also written.
            SessionPersister runner = new SessionPersister(context, mInfo);
            execServ.submit(runner);
        }
    }

	/**
	 * Records an activity creation event, passes it onto all recorders
	 *
	 * @param activity
	 */
	public void recordActivityCreated(Activity activity) {
		// Lifecycle callbacks do not move the end stamp, unlike recordEvent and
		// recordScreenChange, so they do not keep a session from expiring.
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityCreated(activity);
			}
		}

        // Recorders run before the bus post. getCanonicalName returns null for anonymous or local
        // activity classes, so the posted name may be null.
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(), ActivityEvent.Action.CREATED);
	}

	/**
	 * Records an activity destroy event, passes it onto all recorders
	 *
	 * @param activity
	 */
	public void recordActivityDestroyed(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityDestroyed(activity);
			}
		}
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(), ActivityEvent.Action.DESTROYED);
	}

	/**
	 * Records an activity paused event, passes it onto all recorders
	 *
	 * @param activity
	 */
	public void recordActivityPaused(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityPaused(activity);
			}
		}
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(), ActivityEvent.Action.PAUSED);
	}

	/**
	 * Records an activity resumed event, passes it onto all recorders
	 *
	 * @param activity
	 */
	public void recordActivityResumed(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityResumed(activity);
			}
		}
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(), ActivityEvent.Action.RESUMED);
	}

	/**
	 * Records an activity started event, passes it onto all recorders
	 *
	 * @param activity
	 */
	public void recordActivityStarted(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityStarted(activity);
			}
		}
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(), ActivityEvent.Action.STARTED);
	}

	/**
	 * Records an activity stopped event, passes it onto all recorders
	 *
	 * @param activity
	 */
	public void recordActivityStopped(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityStopped(activity);
			}
		}
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(), ActivityEvent.Action.STOPPED);
	}

	/**
	 * Records an event and passes it onto all recorders.
	 *
	 * @param event
	 */
	public void recordEvent(Event event) {
		// Stamping the end time before the fan-out means isExpired measures from the most recent
		// event.
		mInfo.setEndDate(mClock.now());
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onEvent(event);
			}
		}
	}

	/**
	 * Records a screen change and passes it onto all recorders.
	 *
	 * @param name
	 */
	public void recordScreenChange(String name) {
		mInfo.setEndDate(mClock.now());
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				// Recorders get the SessionInfo rather than this session, together with the screen
				// name.
				recorder.onScreenChange(mInfo, name);
			}
		}
	}

    private void notifyBusOfActivityEvent(String activityName, ActivityEvent.Action action){
        // The bus comes from the application and may be null, in which case activity events are
        // only sent to recorders.
        if(mServiceBus != null){
            ActivityEvent ae = ActivityEvent.builder().action(action).activityName(activityName).build();
            mServiceBus.post(ae);
        }
    }

	public void removeRecorder(EventRecorder recorder) {
		// This removes the first matching entry only. The CounterRecorder can be removed too, but
		// the count getters keep reading it.
		mRecorders.remove(recorder);
	}

	public void setDebugMode(boolean debug) {
		mDebugMode = debug;
	}

	public void start(Context context) {
		// Resetting the end stamp to now keeps a fresh session from reading as expired before its
		// first event.
		mInfo.setEndDate(mClock.now());
	    
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.startSession(context, appName, appVersion, this);
			}
		}
	}

    public Paywall getPaywall() {
        return mPaywall;
    }

    /**
     * Writes a SessionInfo row on a background thread. An update of an existing row is used, so
     * the row must already exist.
     */
    private static class SessionPersister implements Runnable{
        private WeakReference<Context> wContext;
        private SessionInfo mInfo;

        public SessionPersister (Context context, SessionInfo sessionInfo){
            // Only a weak reference to the application context is held. If that context has been
            // collected when the task runs, the write is skipped.
            wContext = new WeakReference<Context>(context.getApplicationContext());
            mInfo = sessionInfo;
        }

        @Override
        public void run() {
            Context c = wContext.get();
            if(c != null) {
                MLNDatabaseHelper helper = OpenHelperManager.getHelper(c, MLNDatabaseHelper.class);
                try {
                    SessionInfoDao sessionInfoDao = helper.getSessionInfoDao();
                    // Only SQLException is caught. Other exceptions from the DAO bypass
                    // releaseHelper and end the task.
                    sessionInfoDao.update(mInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
