/*
 * Checks that MacroSub.macroSub fills each ^{NAME,default} placeholder with a live value where one
 * exists and otherwise with its default. Before any location, lat and lng take 0, net reads
 * mobile, and sd is 2 after two increments. Once an enabled GPS provider has a last position, lat
 * and lng take its coordinates.
 */
package com.torroza.android.v2.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obdaro.android.mln.MlnTestCase;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.internal.TorrozaContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class MacroSubTest extends MlnTestCase {
    /**
     * KW has an empty default, so with no keyword it yields "kw=".
     */
    private static final String TEMPLATE = "lat=^{LAT,0}&lng=^{LNG,0}&net=^{NET,unknown}&sd=^{SD,0}&size=^{SIZE,320x50}&kw=^{KW,}";

    @Test
    public void liveMacrosTakeTheDevicesValuesAndOthersTheirDefaults() {
        // The SDK knows the app once an ad view was made; two ad requests so far.
        new TorrozaContext(host.application());
        SessionDepthManager.increment();
        SessionDepthManager.increment();
        assertEquals("lat=0&lng=0&net=mobile&sd=2&size=320x50&kw=", MacroSub.macroSub(TEMPLATE));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.9778);
        here.setLongitude(-93.265);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) host.application().getSystemService(Context.LOCATION_SERVICE));
        // The provider must be enabled and must also have a last position. The first assertion had
        // neither and got the defaults.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertEquals("lat=44.9778&lng=-93.265&net=mobile&sd=2&size=320x50&kw=", MacroSub.macroSub(TEMPLATE));
    }
}
