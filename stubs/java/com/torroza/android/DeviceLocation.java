/*
 * Stand-in for the Torroza ad SDK's device location (com.torroza.android.DeviceLocation), which
 * is missing from the bundled SDK part. Own code written from its caller, v2.provider.MacroSub.
 */
package com.torroza.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torroza.android.internal.TorrozaLog;

/**
 * The device's location as the enabled location providers last knew it.
 */
public class DeviceLocation
{
    private static final String TAG = "DeviceLocation";

    private final Context context;

    public DeviceLocation( Context context )
    {
        this.context = context;
    }

    /**
     * @return the newest last-known location of the enabled providers, or null when there is none
     *         or the app may not read the location
     */
    public Location getLocation()
    {
        LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        Location newest = null;
        for( String provider : manager.getProviders( true ) )
        {
            try
            {
                Location location = manager.getLastKnownLocation( provider );
                if( location != null && (newest == null || location.getTime() > newest.getTime()) )
                {
                    newest = location;
                }
            }
            catch( SecurityException exception )
            {
                TorrozaLog.w( TAG, "no permission to read the " + provider + " location" );
            }
        }
        return newest;
    }
}
