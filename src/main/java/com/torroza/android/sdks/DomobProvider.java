/*
 * Adapts the Domob banner SDK to the shared SDKProvider contract without a compile-time dependency
 * on it. initAPI looks up the Domob view class, its constructor, its setter methods and its
 * listener interface by name and keeps them in instance fields. DomobAdapter, an inner class, then
 * uses those fields to build each banner view, add targeting to it, attach a listener and load it.
 * sdkListenerProtocol supplies the Domob callback names for receive, failure, overlay shown,
 * overlay dismissed and leaving the app. Interstitials are not offered: every interstitial hook
 * returns null or false.
 */
package com.torroza.android.sdks;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.sdkmanager.SDKAdapterBase;
import com.torroza.android.sdkmanager.SDKListenerProtocol;
import com.torroza.android.sdkmanager.SDKProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;

public class DomobProvider
    extends SDKProvider
{
    public static final String TAG = "DomobProvider";
    /**
     * Static and stateless, so one instance serves every DomobProvider; each returned string names
     * the Domob listener callback for the event its getter is named after.
     */
    private static SDKListenerProtocol sdkListenerProtocol = new SDKListenerProtocol()
    {

        @Override
        public String getOnReceiveAdMethodName()
        {
            return "onDomobAdReturned";
        }

        @Override
        public String getOnFailedToReceiveAdMethodName()
        {
            return "onDomobAdFailed";
        }

        @Override
        public String getOnFullScreenMethodName()
        {
            return "onDomobAdOverlayPresented";
        }

        @Override
        public String getOnDismissScreenMethodName()
        {
            return "onDomobAdOverlayDismissed";
        }

        @Override
        public String getOnLeaveApplicationMethodName()
        {
            return "onDomobLeaveApplication";
        }

    };
    /**
     * These are filled by initAPI and read by every DomobAdapter of this provider, so initAPI has
     * to have run first.
     */
    private Class<?> DomobAdEventListenerClass;
    private Class<?> DomobAdViewClass;
    private Constructor<?> DomobAdViewConstructor;
    private Method setAdEventListenerMethod;
    private Method requestRefreshAdMethod;
    private Method setKeywordMethod;
    private Method setRefreshableMethod;
    private Method setUserBirthdayStrMethod;
    private Method setUserGenderMethod;
    private Method setUserPostcodeMethod;
    /**
     * Set on each createBannerView call rather than in initAPI, and shared by all adapters of this
     * provider.
     */
    private Field sizeField;

    @Override
    protected void initAPI()
        throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        TorrozaLog.d( TAG, "entering initAPI");
        // Lookup is by name: if the Domob SDK is absent, Class.forName throws
        // ClassNotFoundException and initAPI ends here, leaving the later fields null.
        DomobAdEventListenerClass = Class.forName( "cn.domob.android.ads.DomobAdEventListener" );

        DomobAdViewClass = Class.forName( "cn.domob.android.ads.DomobAdView" );
        // getConstructor finds only a public constructor with exactly these parameter types:
        // Context, three Strings and a boolean.
        DomobAdViewConstructor = DomobAdViewClass.getConstructor( Context.class, String.class, String.class, String.class, boolean.class );

        // getDeclaredMethod matches only methods declared on DomobAdView itself, not inherited
        // ones; a missing one throws NoSuchMethodException.
        requestRefreshAdMethod = DomobAdViewClass.getDeclaredMethod( "requestRefreshAd" );
        setAdEventListenerMethod = DomobAdViewClass.getDeclaredMethod( "setAdEventListener", DomobAdEventListenerClass );
        setKeywordMethod = DomobAdViewClass.getDeclaredMethod( "setKeyword", String.class );
        setRefreshableMethod = DomobAdViewClass.getDeclaredMethod( "setRefreshable", boolean.class );
        setUserBirthdayStrMethod = DomobAdViewClass.getDeclaredMethod( "setUserBirthdayStr", String.class );
        setUserGenderMethod = DomobAdViewClass.getDeclaredMethod( "setUserGender", String.class );
        setUserPostcodeMethod = DomobAdViewClass.getDeclaredMethod( "setUserPostcode", String.class );

        TorrozaLog.d( TAG, "initialization succeeded" );
    }

    /**
     * A non-static inner class, so each adapter reads the reflected members of the DomobProvider
     * that created it.
     */
    public class DomobAdapter
        extends SDKAdapterBase
    {

        public DomobAdapter( Context context, int adWidth, int adHeight, String networkId, String interPPID )
        {
            super( context, adWidth, adHeight, networkId, interPPID );
        }

        @Override
        protected void initAdapter()
        {
            TorrozaLog.d( TAG, "initAdapter" );
        }

        @Override
        protected View createBannerView( Object listener )
        {
            View result = null;
            try
            {
                TorrozaLog.i( TAG, "entering createBannerView, ad size " + adWidth +"x"+ adHeight);
                // The SDK size constant is always INLINE_SIZE_320X50, read as a static field via
                // get(null); adWidth and adHeight are only logged here.
                sizeField = DomobAdViewClass.getField("INLINE_SIZE_320X50");
                String strSize = (String)sizeField.get(null);
                result = (View)DomobAdViewConstructor.newInstance( context, networkId, spaceId, strSize, false );
                // Refresh on the view is switched off; requests are sent by loadAd through
                // requestRefreshAd.
                setRefreshableMethod.invoke( result, false );

                // Each targeting value is passed to the SDK only when the manager has one; a null
                // value leaves that setter uncalled.
                String keywords = TorrozaAdManager.getKeywords();
                if( keywords != null )
                {
                    setKeywordMethod.invoke( result, keywords );
                }
                GregorianCalendar birthday = TorrozaAdManager.getBirthday();
                if( birthday != null )
                {
                    // Formats the calendar as a four-digit year, two-digit month and two-digit day
                    // with no separators.
                    String birthdayStr = DateFormat.format( "yyyyMMdd", birthday ).toString();
                    setUserBirthdayStrMethod.invoke( result, birthdayStr );
                }
                if( TorrozaAdManager.getGender() != null )
                {
                    // The gender object's toString text is lowercased before it is handed to the
                    // SDK.
                    String genderStr = TorrozaAdManager.getGender().toString().toLowerCase();
                    setUserGenderMethod.invoke( result, genderStr );
                }
                String postcode = TorrozaAdManager.getRequestPostalCode();
                if( postcode != null )
                {
                    setUserPostcodeMethod.invoke( result, postcode );
                }
            }
            catch( Exception ex )
            {
                // Any failure is only logged. If it happens after construction, the partly
                // configured view is still returned; otherwise the result is null.
                TorrozaLog.e( TAG, "createBannerView:", ex );
            }
            return result;
        }

        protected void setupLayout( int adWidth, int adHeight, View ad )
        {
            float density = context.getResources().getDisplayMetrics().density;

            // Converts dp to pixels with rounding: at density 1.5, 320x50 becomes (int)480.5 = 480
            // by (int)75.5 = 75 pixels.
            int pixAdWidth = (int)(adWidth * density + 0.5f);
            int pixAdHeight = (int)(adHeight * density + 0.5f);
            ad.setLayoutParams( new FrameLayout.LayoutParams( pixAdWidth, pixAdHeight ));
        }

        @Override
        protected void setBannerViewListener( Object ad, Object listener )
        {
            try
            {
                TorrozaLog.i( TAG, "setBannerViewListener");
                setAdEventListenerMethod.invoke( ad, listener );
            }
            catch( Exception ex )
            {
                TorrozaLog.e( TAG, "setBannerViewListener:", ex );
            }
        }

        @Override
        protected void loadAd( Object ad )
        {
            try
            {
                TorrozaLog.i( TAG, "loadAd");
                // Reflective failures, including SDK exceptions wrapped in
                // InvocationTargetException, are logged and not rethrown.
                requestRefreshAdMethod.invoke( ad );
            }
            catch( Exception ex )
            {
                TorrozaLog.e( TAG, "loadAd:", ex );
            }
        }

        @Override
        protected Object createInterstitial( int networkOrientation, Object listener )
        {
            // Domob serves banners only here: the interstitial hooks create, load and show nothing
            // and never report ready.
            return null;
        }

        @Override
        protected Object loadInterstitial( Object ad )
        {
            return null;
        }

        @Override
        protected Object showInterstitial( Object ad )
        {
            return null;
        }

        @Override
        protected boolean isInterstitialReady()
        {
            return false;
        }
    }

    @Override
    public SDKAdapterBase getAdapter( Context context, int adWidth, int adHeight, String networkId, String interPPID )
    {
        // Each banner gets an adapter for its own activity, size and ids; none is kept, so no
        // activity outlives its screen here.
        TorrozaLog.i( TAG, "getAdapter, width:" + adWidth +" adHeight:"+ adHeight);
        return new DomobAdapter( context, adWidth, adHeight, networkId, interPPID );
    }

    @Override
    protected Class<?> getBannerListenerClass()
    {
        // Null until initAPI has resolved the Domob listener interface.
        return DomobAdEventListenerClass;
    }

    @Override
    protected Class<?> getInterstiatialListenerClass()
    {
        return null; 
    }

    @Override
    public SDKListenerProtocol getAdListenerProtocol()
    {
        return sdkListenerProtocol;
    }

    @Override
    public SDKListenerProtocol getInterstitialListenerProtocol()
    {
        return null;
    }

}
