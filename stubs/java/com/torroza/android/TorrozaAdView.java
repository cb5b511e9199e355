/*
 * Stand-in for the Torroza ad SDK's banner view (com.torroza.android.TorrozaAdView), which is
 * missing from the bundled SDK part. Own code written from its callers, CustomTorrozaAdapter and
 * mraid.MraidView; it shows MRAID creatives through the bundled MraidView and network ads through
 * the bundled sdkmanager.AdFactory.
 */
package com.torroza.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.mraid.MraidView;
import com.torroza.android.rules.AdTag;
import com.torroza.android.sdkmanager.AdFactory;
import com.torroza.android.v2.provider.MacroSub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A banner slot for one ad position (e.g. "footer"). {@link #rollover()} fetches an ad for the
 * position from the ad host and shows it.
 *
 * <h3>Ad request</h3>
 * GET {@code <mediation URL>/ad?dcn=<DCN>&position=<position>&group=<impression group>&test=<0|1>&sd=<session depth>&net=<network type>&lat=<latitude>&lng=<longitude>}
 * <ul>
 * <li>mediation URL and DCN: {@link TorrozaAdManager#setMediationURL} and
 * {@link TorrozaAdManager#setDCN}; CustomTorrozaAdapter's defaults give
 * {@code http://bos.ads.torroza.com/ad?dcn=YOUR_TORROZA_DCN&position=footer&...}</li>
 * <li>group: the position's impression group ({@link TorrozaAdManager#addImpressionGroup}), empty
 * when it has none; test: 1 in test mode</li>
 * <li>sd, net, lat, lng: filled by MacroSub: the number of ad requests so far in this process
 * (0 above the rules' maximum), the network type ("wifi", "mobile", "other", "none", "unknown"), and the
 * device's last known location (empty when unknown)</li>
 * </ul>
 * <h3>Response</h3>
 * 200 with a JSON object (UTF-8), one of:
 * <ul>
 * <li>{@code {"type":"mraid","html":"<creative HTML>","width":320,"height":50}}: an HTML creative,
 * shown in an MraidView. A creative that includes {@code <script src="mraid.js"></script>} gets the
 * MRAID 2 API.</li>
 * <li>{@code {"type":"sdk","networkId":"DOMOB","publisherId":"...","spaceId":"...","width":320,"height":50}}:
 * a network ad ("ADMOB", "DOMOB", "GREYSTRIPE", "INMOBI") made through that network's SDK.</li>
 * <li>{@code {"type":"none"}}: no ad.</li>
 * </ul>
 * width and height are dips (320 and 50 when left out). A 204, any other status, or a body that is
 * not such an object means no ad.
 */
public class TorrozaAdView extends FrameLayout
{
    private static final String TAG = "TorrozaAdView";
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 50;

    private final String position;
    private final Activity activity;
    private final TorrozaContext torrozaContext;
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private TorrozaAdViewListener listener;
    private int refreshInterval;
    private volatile boolean fetching;
    private int adWidth;
    private int adHeight;

    private final Runnable refresh = new Runnable()
    {
        @Override
        public void run()
        {
            rollover();
        }
    };

    public TorrozaAdView( String position, Activity activity )
    {
        super( activity );
        this.position = position;
        this.activity = activity;
        torrozaContext = new TorrozaContext( activity );
    }

    public String getPosition()
    {
        return position;
    }

    public void setListener( TorrozaAdViewListener listener )
    {
        this.listener = listener;
    }

    /**
     * @param seconds how long each ad stays before the next one is fetched; 0 shows each ad until
     *        the next {@link #rollover()}
     */
    public void setRefreshInterval( int seconds )
    {
        refreshInterval = seconds;
    }

    /** @return true while an ad is being fetched */
    public boolean isFetching()
    {
        return fetching;
    }

    /**
     * Fetches the next ad for this position now and shows it in place of the current one.
     */
    public void rollover()
    {
        mainHandler.removeCallbacks( refresh );
        fetching = true;
        SessionDepthManager.increment();
        final String url = MacroSub.macroSub( TorrozaAdManager.getMediationURL() + "/ad?dcn=" + encode( TorrozaAdManager.getDCN() )
            + "&position=" + encode( position ) + "&group=" + encode( TorrozaAdManager.getImpressionGroup( position ) )
            + "&test=" + (TorrozaAdManager.isTestMode() ? 1 : 0) + "&sd=^{SD,0}&net=^{NET,unknown}&lat=^{LAT,}&lng=^{LNG,}" );
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                final JSONObject response = fetch( url );
                mainHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fetching = false;
                        show( response );
                        if( refreshInterval > 0 )
                        {
                            mainHandler.postDelayed( refresh, refreshInterval * 1000L );
                        }
                    }
                } );
            }
        }, "TorrozaAdFetch" ).start();
    }

    private static String encode( String value )
    {
        try
        {
            return value == null ? "" : URLEncoder.encode( value, "UTF-8" );
        }
        catch( UnsupportedEncodingException exception )
        {
            throw new IllegalStateException( exception );
        }
    }

    /** @return the ad host's answer, or null for no ad */
    private JSONObject fetch( String url )
    {
        TorrozaLog.d( TAG, "fetching " + url );
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
            try
            {
                int status = connection.getResponseCode();
                if( status != HttpURLConnection.HTTP_OK )
                {
                    TorrozaLog.i( TAG, "no ad for " + position + ": HTTP " + status );
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while( (count = in.read( buffer )) != -1 )
                {
                    body.write( buffer, 0, count );
                }
                in.close();
                return new JSONObject( body.toString( "UTF-8" ) );
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch( IOException exception )
        {
            TorrozaLog.w( TAG, "ad request failed: " + exception );
        }
        catch( JSONException exception )
        {
            TorrozaLog.w( TAG, "ad response is not JSON: " + exception );
        }
        return null;
    }

    private void show( JSONObject response )
    {
        String type = response == null ? "none" : response.optString( "type" );
        if( response != null )
        {
            adWidth = response.optInt( "width", DEFAULT_WIDTH );
            adHeight = response.optInt( "height", DEFAULT_HEIGHT );
        }
        if( "mraid".equals( type ) )
        {
            showMraidAd( response.optString( "html" ) );
        }
        else if( "sdk".equals( type ) )
        {
            AdTag tag = new AdTag();
            tag.networkId = response.optString( "networkId" );
            tag.publisherId = response.optString( "publisherId" );
            tag.spaceId = response.optString( "spaceId" );
            tag.width = adWidth;
            tag.height = adHeight;
            showNetworkAd( tag );
        }
        else
        {
            TorrozaLog.i( TAG, "no ad for " + position );
            failed();
        }
    }

    private void showMraidAd( String html )
    {
        MraidView mraidView = new MraidView( activity, false );
        mraidView.setListener( new MraidListener( mraidView ) );
        MraidAdLayout layout = new MraidAdLayout( activity, this );
        layout.addView( mraidView, new FrameLayout.LayoutParams( toPixels( adWidth ), toPixels( adHeight ) ) );
        replaceAd( layout, new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
        mraidView.loadHtmlData( html );
        if( listener != null )
        {
            listener.onReceiveAd( this );
        }
    }

    private void showNetworkAd( AdTag tag )
    {
        // A banner slot: no interstitial layout; the size code is not used by GenericSDKAd.
        Ad ad = AdFactory.createAd( TAG, torrozaContext, null, activity, tag, 0, null );
        if( ad == null )
        {
            failed();
            return;
        }
        replaceAd( ad.getView(), new FrameLayout.LayoutParams( toPixels( adWidth ), toPixels( adHeight ) ) );
        ad.load( new Ad.Listener()
        {
            @Override
            public void onAdReceived( Ad ad )
            {
                if( listener != null )
                {
                    listener.onReceiveAd( TorrozaAdView.this );
                }
            }

            @Override
            public void onAdFailed( Ad ad )
            {
                failed();
            }

            @Override
            public void onPresentScreen( Ad ad )
            {
                if( listener != null )
                {
                    listener.onPresentScreen( TorrozaAdView.this );
                }
            }

            @Override
            public void onDismissScreen( Ad ad )
            {
                if( listener != null )
                {
                    listener.onDismissScreen( TorrozaAdView.this );
                }
            }
        } );
    }

    private void replaceAd( View adView, FrameLayout.LayoutParams params )
    {
        removeAllViews();
        addView( adView, params );
    }

    private void failed()
    {
        if( listener != null )
        {
            listener.onFailedToReceiveAd( this );
        }
    }

    private int toPixels( int dips )
    {
        return (int)(dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Turns the MRAID ad's events into this view's listener events.
     */
    private class MraidListener implements MraidView.MraidViewListener
    {
        private final MraidView view;

        MraidListener( MraidView view )
        {
            this.view = view;
        }

        @Override
        public void onClick()
        {
            TorrozaLog.i( TAG, "ad clicked at " + position );
        }

        @Override
        public boolean onExpand()
        {
            if( listener != null )
            {
                listener.onPresentScreen( TorrozaAdView.this );
            }
            return true;
        }

        @Override
        public boolean onExpandClose()
        {
            if( listener != null )
            {
                listener.onDismissScreen( TorrozaAdView.this );
            }
            return true;
        }

        @Override
        public boolean onResize()
        {
            if( listener != null )
            {
                listener.onResize( TorrozaAdView.this, view.getResizeWidth(), view.getResizeHeight() );
            }
            return true;
        }

        @Override
        public boolean onResizeClose()
        {
            if( listener != null )
            {
                listener.onResize( TorrozaAdView.this, adWidth, adHeight );
            }
            return true;
        }

        @Override
        public void onFinishedLoading()
        {
            TorrozaLog.d( TAG, "creative loaded at " + position );
        }

        @Override
        public void onHide()
        {
            if( listener != null )
            {
                listener.onHide( TorrozaAdView.this );
            }
        }

        @Override
        public boolean onEventFired()
        {
            return false;
        }

        @Override
        public boolean onReady()
        {
            return false;
        }

        @Override
        public void onBillableEvent()
        {
        }

        @Override
        public void handleRequest( String url )
        {
        }
    }
}
