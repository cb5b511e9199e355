/*
 * Builds an ad for one network entry: createAd reads the entry's network id, picks the matching
 * SDK provider and wraps it in a GenericSDKAd, or returns null. The four providers are held in
 * static fields and created lazily by their getters, each calling init() once on first use, so
 * every later ad for the same network shares one provider. A provider whose sdkLoaded() is false
 * yields no ad and an error log instead. An IllegalStateException reaches the caller; any other
 * exception is logged and turns into a null result.
 */
package com.torroza.android.sdkmanager;

import android.app.Activity;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rules.AdTag;
import com.torroza.android.sdks.DomobProvider;
import com.torroza.android.sdks.GoogleAdMobProvider;
import com.torroza.android.sdks.GreystripeProvider;
import com.torroza.android.sdks.InMobiProvider;

public class AdFactory
{

    /**
     * These start null and stay null until the matching getter runs, so a network that is never
     * requested never has its provider built or initialized.
     */
    private static SDKProvider googleAdMobProvider;
    private static SDKProvider inMobiProvider;
    private static SDKProvider greystripeProvider;
    private static SDKProvider domobProvider;

    /**
     * Returns null for an unknown network id, for a provider whose SDK is not loaded, after a
     * caught exception, or when the ad's status is negative. The interstitial argument only
     * changes the wording of the unsupported-network log; the ad itself is built from data and
     * adSize alone.
     */
    public static Ad createAd( String tag, TorrozaContext context, AdService2 adService, Activity caller, AdTag data, int adSize, InterstitialLayout interstitial )
    {
        Ad ad = null;
        boolean validNetwork = false;
        try
        {
            // Ids are compared exactly and case-sensitively, so "admob" falls to the unsupported
            // branch. A null id makes equals throw a NullPointerException, which the generic catch
            // below logs.
            String networkId = data.networkId;

            if( networkId.equals( "ADMOB" ))
            {
                if( getGoogleAdMobProvider().sdkLoaded() )
                {
                    ad = new GenericSDKAd( getGoogleAdMobProvider(), context, adService, caller, data, adSize );
                    validNetwork = true;
                }
                else
                {
                    TorrozaLog.e( tag, "Did you include the Google AdMob SDK JAR as a referenced library?" );
                }
            }
            else if( networkId.equals( "DOMOB" ))
            {
                if( getDomobProvider().sdkLoaded() )
                {
                    ad = new GenericSDKAd( getDomobProvider(), context, adService, caller, data, adSize );
                    validNetwork = true;
                }
                else
                {
                    TorrozaLog.e( tag, "Did you include the Domob SDK JAR as a referenced library?" );
                }
            }
            else if( networkId.equals( "GREYSTRIPE" ))
            {
                if( getGreystripeProvider().sdkLoaded() )
                {
                    ad = new GenericSDKAd( getGreystripeProvider(), context, adService, caller, data, adSize );
                    validNetwork = true;
                }
                else
                {
                    TorrozaLog.e( tag, "Did you include the Greystripe SDK JAR as a referenced library?" );
                }
            }
            else if( networkId.equals( "INMOBI" ))
            {
                if( getInMobiProvider().sdkLoaded() )
                {
                    ad = new GenericSDKAd( getInMobiProvider(), context, adService, caller, data, adSize );
                    validNetwork = true;
                }
                else
                {
                  TorrozaLog.e( tag, "Did you include InMobi SDK JAR as a referenced library?" );
                }

            }
            else
            {
                TorrozaLog.e( tag, "'" + networkId + "' " + (interstitial != null ? "Interstitial Ad" : "Banner Ad") + " is not supported" );
            }
        }
        catch( IllegalStateException exc )
        {
            // passed on to the caller instead of being logged below
            throw exc;
        }
        catch( Exception exception )
        {
            TorrozaLog.w( tag, "Fetch (" + data.networkId + ") ad exception:" + exception.getMessage() + ":" + exception.toString() );
            TorrozaLog.e( tag, "", exception );
        }

        // validNetwork is set only right after a GenericSDKAd is constructed, so the cast always
        // applies to that type; a negative status from it discards the ad and the caller gets
        // null.
        if( validNetwork && (ad == null || ((GenericSDKAd)ad).getStatus() < 0 ))
        {
            ad = null;
        }
        return ad;
    }

    /**
     * The first call creates the provider and runs init(); later calls return the same instance
     * without running init() again. The three getters below follow the same pattern.
     */
    private static SDKProvider getDomobProvider()
    {
        if( domobProvider == null )
        {
          domobProvider = new DomobProvider();
          domobProvider.init();
        }
        return domobProvider;
    }

    private static SDKProvider getGoogleAdMobProvider()
    {
      if( googleAdMobProvider == null )
      {
        googleAdMobProvider = new GoogleAdMobProvider();
        googleAdMobProvider.init();
      }
      return googleAdMobProvider;
    }

    private static SDKProvider getGreystripeProvider()
    {
      if( greystripeProvider == null )
      {
        greystripeProvider = new GreystripeProvider();
        greystripeProvider.init();
      }
      return greystripeProvider;
    }

    private static SDKProvider getInMobiProvider()
    {
      if( inMobiProvider == null )
      {
        inMobiProvider = new InMobiProvider();
        inMobiProvider.init();
      }
      return inMobiProvider;
    }

}
