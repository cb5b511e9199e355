package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Service which the app user should (mostly) interface with. This service's main responsibility is
 * to query the weather api over HTTP and publish a WeatherUpdatedEvent to the ServiceBus.
 * <p/>
 * This service is also responsible for announcing a new weather request anytime the user requests a
 * WeatherUpdateEvent or it senses a that there's a weather change and the location should be
 * changed.
 */
public class WeatherConditionsService {
  /**
   * Every key and extra name below is prefixed with this class's simple name, so they do not clash
   * with other keys in the same shared preferences or intent extras.
   */
  private static final String TAG = WeatherConditionsService.class.getSimpleName();
  public static final String EXTRA_WEATHER_WIDGET_URL = TAG + ".EXTRA_WEATHER_WIDGET_URL";
  public static final String EXTRA_ZIP_CODE = TAG + ".EXTRA_ZIP_CODE";
  public static final String EXTRA_LATITUDE = TAG + ".EXTRA_LATITUDE";
  public static final String EXTRA_LONGITUDE = TAG + ".EXTRA_LONGITUDE";
  public static final String USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";
  public static final String SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";
  public static final String SETTING_WEATHER_UNITS = TAG + ".WEATHER_UNITS";

  /**
   * A Handler built with no Looper binds to the constructing thread's Looper. The service must
   * therefore be created on the thread where bus posts should happen.
   */
  private Handler mUiHandler = new Handler();

  /**
   * Used to generate an executor with worker threads
   */
  private static ThreadFactory workerThreadFactory = new ThreadFactoryBuilder()
      .setNameFormat("warden-worker-%d").build();

  private Context mContext;

  /**
   * If available, used to fetch weather conditions
   */
  private Optional<Location> mLocation = Optional.absent();

  /**
   * used when a weather search is requested. Will remain absent until all the necessary data and
   * conditions are in place.
   */
  private Optional<String> mDefaultPostalCode = Optional.absent();
  private Optional<WeatherLocationData> mWeatherData = Optional.absent();
  private String mWeatherOverridePostalCode;
  /**
   * Defines what postal code is currently being used to load 'current' weather.
   */
  private String mWeatherActivePostalCode;

  /**
   * If this value is true, we allow location change events from the device to trigger location
   * change.
   * <p/>
   * Otherwise, we pull it from the preferences
   */
  private boolean mUseDeviceLocation;

  private WeatherUnit mCurrentUnit;

  /**
   * Each fetch gets its own worker thread from this cached pool, named by the factory above.
   * Fetches are not serialized, so an older one can finish after a newer one; the announcer swap
   * in determineCurrentConditions handles that.
   */
  private final ListeningExecutorService nonsynchronizerExecutorService = MoreExecutors
      .listeningDecorator(Executors.newCachedThreadPool(workerThreadFactory));

  /**
   * Used to determine if we need to make a new announcer and stop the current announcer when a
   * result comes back
   */
  private SuccessAnnouncer mCurrentSuccessAnnouncer;

  public WeatherConditionsService(Context context) {
    mContext = context;
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
    mCurrentUnit = WeatherUnit.fromString(prefs.getString(SETTING_WEATHER_UNITS, WeatherUnit
        .getStringForUnit(WeatherUnit.AUTOMATIC)));

    mUseDeviceLocation = shouldUseDeviceLocation(context);
    if (!mUseDeviceLocation) {
      mWeatherOverridePostalCode = prefs.getString(WeatherConditionsService.SETTING_OVERRIDE_PC, null);
    }

    getServiceBus().register(this);
  }

  /**
   * Sets the value which makes the weather conditions service 'stop tracking the device location'
   * and start using the postal code requested. The user should be able to revert back to device
   * location change updated
   *
   * @param context         An instance of the context
   * @param shouldOverwrite if it should be overwritten
   */
  public static void setOverrideDeviceLocation(Context context, boolean shouldOverwrite) {
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // The stored flag is the inverse of the argument: true means track the device. Only
    // preferences change here; a running service switches modes through
    // OverrideWeatherLocationEvent.
    editor.putBoolean(WeatherConditionsService.USE_DEVICE_LOCATION, !shouldOverwrite);
    editor.commit();
  }

  public static boolean shouldUseDeviceLocation(Context context) {
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
    // Defaults to true, so device location is tracked until a user overrides it.
    return prefs.getBoolean(WeatherConditionsService.USE_DEVICE_LOCATION, true);
  }

  @Subscribe
  public void processLocationUpdatedEvent(LocationUpdatedEvent event) {
    // Saved on every event even when no fetch follows, so later fetches use the newest default
    // code and position.
    mDefaultPostalCode = event.getDefaultPostalCode();
    mLocation = event.getLocation();
    // determine if we should track the new location
    if (mUseDeviceLocation) {
      // Small moves are ignored. Clearing the active code makes determineCurrentConditions fetch
      // by coordinates instead of reusing the postal code from the last result.
      if (event.getDistanceChange() > 1000) {
        mWeatherActivePostalCode = null;
        Log.d(
            TAG,
            "Location was updated and we should get a new condition." +
                " Setting mWeatherActivePostalCode=" + mWeatherActivePostalCode);
        determineCurrentConditions();
      }
    } else {
      // Overridden location. Only request weather if none has been loaded yet
      if (Strings.isNullOrEmpty(mWeatherActivePostalCode)) {
        determineCurrentConditions();
      }
    }
  }

  @Subscribe
  public void processOverrideLocationEvent(OverrideWeatherLocationEvent event) {
    mUseDeviceLocation = event.useDeviceLocation();
    mWeatherOverridePostalCode = event.getPostalCode();
    Log.d(TAG, "Override: " + event);
    // Cleared so a code resolved under the previous mode cannot leak into the new one.
    mWeatherActivePostalCode = null;
    Log.d(
        TAG,
        "Location was overrideen. Setting mWeatherActivePostalCode=" + mWeatherActivePostalCode);
    determineCurrentConditions();
  }

  @Subscribe
  public void processWeatherUnitsEvent(ChangeWeatherUnitsEvent event) {
    WeatherUnit newUnit = event.getUnits();
    Log.d(TAG, "WeatherUnit: " + event + " new unit: " + newUnit + " current unit: " +
        mCurrentUnit);
    // newUnit must be non-null. A change is persisted, then a refetch runs; picking the current
    // unit again does nothing.
    if (!newUnit.equals(mCurrentUnit)) {
      SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(SETTING_WEATHER_UNITS, WeatherUnit.getStringForUnit(newUnit));
      editor.commit();
      mCurrentUnit = newUnit;
      determineCurrentConditions();
    }
  }

  /**
   * Called by Otto for each new subscriber and posted after every successful fetch. The postal
   * code falls back in order: active, override (only when overriding), default, then the empty
   * string. Data may still be absent.
   */
  @Produce
  public WeatherUpdatedEvent generateWeatherUpdateEvent() {
    String activePostalCode = mWeatherActivePostalCode;
    if (Strings.isNullOrEmpty(activePostalCode)) {
      if (!mUseDeviceLocation) {
        activePostalCode = mWeatherOverridePostalCode;
      }
      if (Strings.isNullOrEmpty(activePostalCode)) {
        activePostalCode = mDefaultPostalCode.or("");
      }
    }

    WeatherUpdatedEvent event = WeatherUpdatedEvent.builder()
        .postalCode(activePostalCode)
        .data(mWeatherData).units(mCurrentUnit)
        .useDeviceLocation(mUseDeviceLocation).build();

    return event;
  }

  /**
   * Chooses the source in this priority: override postal code, last resolved postal code, device
   * location, default postal code. Nothing is fetched until a default postal code is known,
   * because every request needs it.
   */
  private void determineCurrentConditions() {
    Callable<Optional<WeatherLocationData>> callable;
    if (!mDefaultPostalCode.isPresent()) {
      Log.d(TAG, "Cannot yet determine weather since we don't know default postal code.");
      return;
    }

    if (!mUseDeviceLocation) {
      Log.d(TAG, "Requesting weather with location overriden postal code: " +
          mWeatherOverridePostalCode);
      callable = new FetchWeatherForPostalCode(mContext, mWeatherOverridePostalCode,
          mDefaultPostalCode.get(), mCurrentUnit);
    } else if (!Strings.isNullOrEmpty(mWeatherActivePostalCode)) {
      Log.d(TAG, "Requesting weather with active postal code: " + mWeatherActivePostalCode);
      callable = new FetchWeatherForPostalCode(mContext, mWeatherActivePostalCode,
          mDefaultPostalCode.get(), mCurrentUnit);
    } else if (mLocation.isPresent()) {
      Log.d(TAG, "Requesting weather with location: " + mLocation.get());
      callable = new FetchWeatherForLocation(mContext, mLocation.get(), mDefaultPostalCode.get(),
          mCurrentUnit);
    } else {
      Log.d(TAG, "Requesting weather with default postal code: " + mDefaultPostalCode.get());
      callable = new FetchWeatherForPostalCode(mContext, mDefaultPostalCode.get(),
          mDefaultPostalCode.get(), mCurrentUnit);
    }

    ListenableFuture<Optional<WeatherLocationData>> conditionsDataFuture =
        nonsynchronizerExecutorService.submit(callable);

    // The earlier request keeps running, but its result is dropped. Only the latest request can
    // update state or announce.
    if (mCurrentSuccessAnnouncer != null) {
      Log.d(TAG, "We are not going to announce on the last announcer. Time to make a new one");
      mCurrentSuccessAnnouncer.doNotAnnounce();
    }
    mCurrentSuccessAnnouncer = new SuccessAnnouncer(mUiHandler);
    // The callback runs on the UI handler's thread, the one that handles the events, so the fields
    // it writes are not raced by the worker.
    Futures.addCallback(conditionsDataFuture, mCurrentSuccessAnnouncer, new Executor() {
      @Override
      public void execute(Runnable command) {
        mUiHandler.post(command);
      }
    });
  }

  private Bus getServiceBus() {
    return ((MobileLocalNews) mContext.getApplicationContext()).getServicesBus();
  }

  /**
   * Used to announce when the weather is done loading.
   */
  private class SuccessAnnouncer implements FutureCallback<Optional<WeatherLocationData>> {
    private boolean mShouldAnnounce = true;
    private final WeakReference<Handler> wHandler;

    public SuccessAnnouncer(Handler handler) {
      wHandler = new WeakReference<Handler>(handler);
    }

    @Override
    public void onFailure(Throwable throwable) {
      // Failures leave the cached data and the active postal code unchanged.
      Log.d(TAG, "We failed to get the weather. Trying again in 5 minutes.");
    }

    @Override
    public void onSuccess(Optional<WeatherLocationData> oData) {
      // A superseded announcer drops its result entirely, including the cached data.
      if (mShouldAnnounce) {
        if (oData.isPresent()) {
          WeatherLocationData data = oData.get();
          Log.d(TAG, "We returned from the weather search. conditions:" + data.toString());
          WeatherConditionsService.this.mWeatherData = Optional.of(data);
          // The active code becomes the one the server resolved. In device mode, later fetches use
          // this code rather than coordinates until the device moves more than 1000 or the
          // location is overridden.
          WeatherConditionsService.this.mWeatherActivePostalCode =
              data.getRequest().getLocation().getPostalCode();
          Log.d(
              TAG,
              "Weather request was successful. Setting mWeatherActivePostalCode=" +
                  mWeatherActivePostalCode);

          MobileLocalNews.setCachedZipCode(mWeatherActivePostalCode);
          try {
            Handler uiHandler = wHandler.get();
            if (uiHandler != null) {
              // The callback already runs on the handler's thread; the bus post is queued behind it
              // there. If the handler has been collected, nothing is announced.
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  getServiceBus().post(generateWeatherUpdateEvent());
                }
              });
            }
          } catch (Exception e) {
            Log.d(TAG, "Something went wrong while announcing results.");
            e.printStackTrace();
          }
        } else {
          // An absent result keeps the previous data and active postal code.
          Log.d(TAG, "We returned from the weather search but with null conditions.");
        }
      }
    }

    /**
     * If called, this method makes sure that this announcer does not announce.
     */
    public void doNotAnnounce() {
      mShouldAnnounce = false;
    }
  }

  private static class FetchWeatherForPostalCode implements Callable<Optional<WeatherLocationData>> {
    Context mContext;
    String mPostalCode;
    String defaultPostalCode;
    WeatherUnit units;

    public FetchWeatherForPostalCode(Context context, String postalCode, String defaultPostalCode,
                                     WeatherUnit units) {
      this.mContext = context;
      this.mPostalCode = postalCode;
      this.defaultPostalCode = defaultPostalCode;
      this.units = units;
    }

    @Override
    public Optional<WeatherLocationData> call() throws Exception {
      return WeatherProcessor.getWeatherForPostalCode(mContext, mPostalCode, defaultPostalCode,
          units);
    }
  }

  private static class FetchWeatherForLocation implements Callable<Optional<WeatherLocationData>> {

    Context mContext;
    Location mLocation;
    String defaultPostalCode;
    WeatherUnit units;

    public FetchWeatherForLocation(Context context, Location location, String defaultPostalCode,
                                   WeatherUnit units) {
      // These checks fail on the calling thread at construction, not later inside the worker.
      this.mContext = Preconditions.checkNotNull(context);
      this.mLocation = Preconditions.checkNotNull(location);
      this.defaultPostalCode = defaultPostalCode;
      this.units = units;
    }

    @Override
    public Optional<WeatherLocationData> call() throws Exception {
      // Coordinates are narrowed to float before going into the URL. Near 40 degrees a float step
      // is about 0.0000038 degrees.
      return WeatherProcessor.getWeatherForLocation(mContext, (float) mLocation.getLatitude(),
          (float) mLocation.getLongitude(), defaultPostalCode, units);
    }
  }
}
