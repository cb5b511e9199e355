/*
 * Stand-in for the Torroza ad SDK's network ad (com.torroza.android.sdkmanager.GenericSDKAd),
 * which is missing from the bundled SDK part. Own code written from its callers: AdFactory, which
 * makes it, and TorrozaAdView, which shows it.
 */
package com.torroza.android.sdkmanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rules.AdTag;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A banner of a network SDK, made through the network's provider. The SDK's listener interface is
 * implemented by a proxy that turns the callbacks the provider's protocol names into ad events.
 */
public class GenericSDKAd implements Ad
{
    private static final String TAG = "GenericSDKAd";

    private final SDKProvider provider;
    private final SDKAdapterBase adapter;
    private final View bannerView;
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private Ad.Listener listener;

    /**
     * Makes the network's banner view; {@link #getStatus()} tells whether that worked. The size
     * comes from the ad tag; adSize, context and adService are not used by this stand-in.
     */
    public GenericSDKAd( SDKProvider provider, TorrozaContext context, AdService2 adService, Activity caller, AdTag data, int adSize )
    {
        this.provider = provider;
        adapter = provider.getAdapter( caller, data.width, data.height, data.publisherId, null );
        adapter.spaceId = data.spaceId;
        adapter.initAdapter();
        Object sdkListener = createSdkListener();
        bannerView = adapter.createBannerView( sdkListener );
        if( bannerView != null )
        {
            adapter.setBannerViewListener( bannerView, sdkListener );
        }
    }

    /** @return 0 when the banner view was made, -1 when not */
    public int getStatus()
    {
        return bannerView == null ? -1 : 0;
    }

    @Override
    public View getView()
    {
        return bannerView;
    }

    @Override
    public void load( Ad.Listener listener )
    {
        this.listener = listener;
        adapter.loadAd( bannerView );
    }

    private Object createSdkListener()
    {
        Class<?> listenerClass = provider.getBannerListenerClass();
        if( listenerClass == null )
        {
            return null;
        }
        return Proxy.newProxyInstance( listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, new InvocationHandler()
        {
            @Override
            public Object invoke( Object proxy, Method method, Object[] args )
            {
                String name = method.getName();
                if( method.getDeclaringClass() == Object.class )
                {
                    if( name.equals( "equals" ) )
                    {
                        return proxy == args[0];
                    }
                    if( name.equals( "hashCode" ) )
                    {
                        return System.identityHashCode( proxy );
                    }
                    return "GenericSDKAd listener for " + provider.getClass().getSimpleName();
                }
                onSdkEvent( name );
                return defaultValue( method.getReturnType() );
            }
        } );
    }

    private void onSdkEvent( final String methodName )
    {
        TorrozaLog.d( TAG, "SDK event " + methodName );
        final SDKListenerProtocol protocol = provider.getAdListenerProtocol();
        mainHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if( listener == null )
                {
                    return;
                }
                if( methodName.equals( protocol.getOnReceiveAdMethodName() ) )
                {
                    listener.onAdReceived( GenericSDKAd.this );
                }
                else if( methodName.equals( protocol.getOnFailedToReceiveAdMethodName() ) )
                {
                    listener.onAdFailed( GenericSDKAd.this );
                }
                else if( methodName.equals( protocol.getOnFullScreenMethodName() ) )
                {
                    listener.onPresentScreen( GenericSDKAd.this );
                }
                else if( methodName.equals( protocol.getOnDismissScreenMethodName() ) )
                {
                    listener.onDismissScreen( GenericSDKAd.this );
                }
                // Leaving the application and the SDK's other callbacks are only logged.
            }
        } );
    }

    /** The proxy must give a primitive result for the SDK's callbacks that return one. */
    private static Object defaultValue( Class<?> type )
    {
        if( type == boolean.class )
        {
            return false;
        }
        if( type == int.class )
        {
            return 0;
        }
        if( type == long.class )
        {
            return 0L;
        }
        if( type == float.class )
        {
            return 0f;
        }
        if( type == double.class )
        {
            return 0d;
        }
        return null;
    }
}
