/*
 * Tracks the device's best known location and publishes it on the services bus as a
 * LocationUpdatedEvent. The constructor registers on the bus and announces once. When a loading
 * event reports that settings are finished, it rereads the default postal code and takes the last
 * known fix. That event and any activity resume each open a listening window, but only if none has
 * run yet or more than five minutes have passed since the last one started. During a window, GPS
 * and network updates reach a listener that passes on a fix only if isBetterLocation prefers it,
 * and a posted stopper closes the window five seconds later. A candidate fix replaces the stored
 * one, and is announced, only when it lies more than 1000 metres away from it.
 */
package com.obdaro.android.mln.application.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.services.warden.LoadingLifecycleEvent;
import com.obdaro.android.mln.session.ActivityEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class LocationDetectionService
{

    private static final String TAG = LocationDetectionService.class.getSimpleName();
    /**
     * Length of each listening window; the stopper is posted with this delay.
     */
    private static final int FIVE_SECS_IN_MSECS = 5 * 1000;
    /**
     * When two fixes' timestamps differ by more than this, isBetterLocation decides on age alone
     * and ignores accuracy.
     */
    private static final int TWO_MINUTES_IN_MSECS = 1000 * 60 * 2;

	// 5 minutes
    private static final int MINIMUM_SECONDS_BETWEEN_CHX = 300;
    /**
     * In metres, as returned by Location.distanceTo; a candidate 1000 m or closer to the stored
     * fix is neither stored nor announced.
     */
    private static final float ANNOUNCE_DIST_THRESHOLD = 1000.0f;

	private Context mContext;

	/**
	 * Start time of the most recent listening window; it stays null until the first window opens,
	 * which makes shouldListenNow return true.
	 */
	private DateTime mLastCheck;
    private DetectorLocationListener mLocationListener = null;
    /**
     * Guards startListening and stopListening so updates are requested and removed only once per
     * window.
     */
    private boolean alreadyListening = false;
    /**
     * The no-argument Handler binds to the constructing thread's looper, and the stopper runs on
     * that thread.
     */
    private Handler mUiHandler = new Handler();

    /**
     * Replaced only in setBetterDetectedLocation, after the distance check passes.
     */
    private Optional<Location> mBestKnownLocation = Optional.absent();
    /**
     * Distance of the latest candidate from the stored fix. It is written even when the candidate
     * is rejected, and it stays infinite while nothing is stored.
     */
    private float mLastLocationDistanceChange = Float.POSITIVE_INFINITY;

    private Optional<String> mDefaultZipCode = Optional.absent();

	public LocationDetectionService(Context appContext)
    {
		mContext = appContext;
        mLocationListener = new DetectorLocationListener(this);
        getServiceBus().register(this);
        mDefaultZipCode = checkSettingsForDefaultPostalCode(mContext);
        announce();
    }


    @Subscribe
    public void handleLoadingEvent(LoadingLifecycleEvent loadingEvent)
    {
        // Other loading steps are ignored.
        if (loadingEvent.getStep().equals(LoadingLifecycleEvent.Step.SETTINGS_FINISHED))
        {

            // This call will populate the settings zip.
            mDefaultZipCode = checkSettingsForDefaultPostalCode(mContext);
            Optional<Location> quickLocation = getQuickLocation();

            Log.d(TAG, "Starting location service check @ location: " + quickLocation);
            if (quickLocation.isPresent())
            {
                // While nothing is stored, the distance is infinite, so this first quick fix is
                // stored and announced.
                setBetterDetectedLocation(quickLocation);
            }
            else
            {
                // Even without a fix, an announcement goes out so subscribers receive the postal
                // code just read.
                announce();
            }

            if (shouldListenNow())
            {
                startListening();
            }
        }
    }

    @Subscribe
    public void handleActivityEvent(ActivityEvent activityEvent)
    {
        if (activityEvent.getAction() == ActivityEvent.Action.RESUMED && shouldListenNow())
        {
            startListening();
        }
    }

    /**
     * For example, if the last window started at 10:00:00, a call at 10:04:59 returns false and a
     * call at 10:05:01 returns true.
     */
    private boolean shouldListenNow()
    {
        final boolean shouldListen;
        if (mLastCheck == null)
        {
            shouldListen = true;
        }
        else
        {
            DateTime currentTime = new DateTime();
            Duration durationBetween = new Duration(mLastCheck, currentTime);
            shouldListen = durationBetween.isLongerThan(Duration.standardSeconds(MINIMUM_SECONDS_BETWEEN_CHX));
        }

        return shouldListen;
    }

	private Optional<String> checkSettingsForDefaultPostalCode(Context context)
    {
		SharedPreferences sp = MobileLocalNews.getSharedPreferences(context);
		// An unset key gives null, which becomes an absent Optional.
		final String val = sp.getString(AppSettings.DEFAULT_ZIPCODE_KEY, null);
		return Optional.fromNullable(val);
	}

    private Optional<Location> getQuickLocation()
    {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // getProvider returns null when the device has no such provider, so these flags decide
        // which providers are queried.
        boolean hasGps = lm.getProvider(LocationManager.GPS_PROVIDER) != null;
        boolean hasNetwork = lm.getProvider(LocationManager.NETWORK_PROVIDER) != null;

        Location result = null;
        if (hasGps)
        {
            result = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // GPS is preferred; the network fix is read only when GPS gave nothing.
        if (result == null && hasNetwork)
        {
            result = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return Optional.fromNullable(result);
    }

    private void startListening()
    {
        if (alreadyListening) { return; }
        alreadyListening = true;
        Log.d(TAG, "Starting location detection window!");

        // Taken at the window's start, so the five-minute gap is measured from one start to the
        // next.
        mLastCheck = new DateTime();

        Optional<Location> quickLoc = getQuickLocation();
        // Picks up fixes that arrived while no window was open, but only those that
        // isBetterLocation prefers over the stored fix.
        if (quickLoc.isPresent() && isBetterLocation(quickLoc.get(), mBestKnownLocation.orNull()))
        {
            Log.d(TAG, "Found modified quick location happend while away!");
            setBetterDetectedLocation(quickLoc);
        }

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean hasGps = lm.getProvider(LocationManager.GPS_PROVIDER) != null;
        boolean hasNetwork = lm.getProvider(LocationManager.NETWORK_PROVIDER) != null;

        if (hasGps)
        {
            // Asks for updates at most every 5000 ms and after at least 500 m of movement; the
            // network provider below uses 10000 ms.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 500, mLocationListener);
        }
        if (hasNetwork)
        {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 500, mLocationListener);
        }

        if (!hasGps && !hasNetwork)
        {
            // With no provider the window closes at once; alreadyListening was set above, so
            // stopListening goes on to remove updates.
            stopListening(false);
        }
        else
        {
            // The stopper holds the service only weakly, so a pending stop does not keep it
            // reachable.
            mUiHandler.postDelayed(new LocationDetectionStopper(this), FIVE_SECS_IN_MSECS);
        }
    }

    private void stopListening(boolean scheduleListenInFuture)
    {
        if (!alreadyListening) { return; }
        alreadyListening = false;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(mLocationListener);
        Log.d(TAG, "Stopped listening window!");
    }

    private void setBetterDetectedLocation(Optional<Location> betterLocation)
    {
        // Throws IllegalArgumentException for an absent location.
        Preconditions.checkArgument(betterLocation.isPresent());

        // For example, a candidate 1500 m from the stored fix gives 1500, which is above 1000, so
        // it is stored and announced; at 800 m only this field changes.
        mLastLocationDistanceChange = getDistanceChange(betterLocation, mBestKnownLocation);
        if (shouldAnnounceBasedOnChange(mLastLocationDistanceChange))
        {
            Log.d(TAG, "Found a good location! " + betterLocation.get().getLatitude() + " x " + betterLocation.get().getLongitude());
            mBestKnownLocation = betterLocation;
            announce();
        }

    }


    /**
     * Returns positive infinity when there is no current location, so the first candidate always
     * passes shouldAnnounceBasedOnChange.
     */
    private float getDistanceChange(Optional<Location> betterLocation, Optional<Location> currentLocation)
    {
        Preconditions.checkArgument(betterLocation.isPresent(), "Best positon must be present");
        float distanceChange = Float.POSITIVE_INFINITY;
        if (currentLocation.isPresent())
        {
            distanceChange = betterLocation.get().distanceTo(currentLocation.get());
        }
        return distanceChange;
    }

    private boolean shouldAnnounceBasedOnChange(float distanceChange)
    {
        boolean announce = false;
        if (distanceChange > ANNOUNCE_DIST_THRESHOLD)
        {
            announce = true;
        }
        return announce;
    }

    private void announce()
    {
        // The application's detected location is updated before the thread check below.
        if (mBestKnownLocation.isPresent())
        {
            MobileLocalNews.setDetectedLocation(mBestKnownLocation.get());
        }


        LocationUpdatedEvent locationUpdatedEvent = generateLocationEvent();
        Log.d(TAG, "Announce:" + locationUpdatedEvent);

        // Posting from another thread throws instead of posting.
        final boolean isOnUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isOnUiThread)
        {
            throw new RuntimeException("LocationDetectionService attempting to post while not on main thread!");
        }
        getServiceBus().post(locationUpdatedEvent);
    }

    /**
     * We want it to be a producer so that the listener can access the latest version if it doens't
     * get the broadcast immediately.
     */
    @Produce
    public LocationUpdatedEvent generateLocationEvent()
    {
        // Snapshot of the stored fix, the last distance change and the default postal code; all
        // three may be absent or infinite.
        return LocationUpdatedEvent.builder()
                .location(mBestKnownLocation)
                .distanceChange(mLastLocationDistanceChange)
                .defaultPostalCode(mDefaultZipCode)
                .build();
    }


    private Bus getServiceBus()
    {
        final MobileLocalNews app = (MobileLocalNews) mContext.getApplicationContext();
        return app.getServicesBus();
    }


	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	private static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
		boolean result = false;
		if (currentBestLocation == null)
        {
	        // A new location is always better than no location
	        result = true;
	    } else {

	        // Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - currentBestLocation.getTime();

	        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_IN_MSECS;
	        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_IN_MSECS;
	        boolean isNewer = timeDelta > 0;

	        // If it's been more than two minutes since the current location, use the new location
	        // because the user has likely moved
	        if (isSignificantlyNewer) {
	            result = true;
	        // If the new location is more than two minutes older, it must be worse
	        } else if (isSignificantlyOlder) {
	            result = false;
	        } else {
	            // Check whether the new location fix is more or less accurate
	            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	            boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
	            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	            // Check if the old and new location are from the same provider
	            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Example: a fix 30 s newer with accuracy 50 against a stored 20 gives a delta of
                // 30, so it is less accurate but not significantly. It wins only if it comes from
                // the same provider.
                result = isMoreAccurate || (isNewer && !isLessAccurate) ||
                        (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	        }
	    }
		return result;
	}

    /**
     * Two null providers count as the same; a single null does not.
     */
    private static boolean isSameProvider(String provider1, String provider2)
    {
        if (provider1 == null)
        {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }



    /**
     * Holds the service weakly; once the service is collected, updates are ignored.
     */
    private static class DetectorLocationListener implements LocationListener {

        private WeakReference<LocationDetectionService> mService = null;
        public DetectorLocationListener(LocationDetectionService service)
        {
            mService = new WeakReference<LocationDetectionService>(service);
        }

        @Override
        public void onLocationChanged(Location location) {
            LocationDetectionService lds = mService.get();
            if (lds != null)
            {
                // Each update is compared with the stored fix before setBetterDetectedLocation
                // applies the distance rule.
                if (isBetterLocation(location, lds.mBestKnownLocation.orNull()))
                {
                    Log.d(TAG, "LDS got a better location update!");
                    lds.setBetterDetectedLocation(Optional.of(location));
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }



	/**
	 * Posted with a five-second delay to end the listening window; it does nothing if the service
	 * has been collected.
	 */
	public static class LocationDetectionStopper implements Runnable
    {
		private final WeakReference<LocationDetectionService> wService;
		public LocationDetectionStopper(LocationDetectionService service)
        {
			wService = new WeakReference<LocationDetectionService>(service);
		}
		public void run()
        {
			LocationDetectionService service = wService.get();
			if (service != null) {
				service.stopListening(true);
			}
		}
	}


}
