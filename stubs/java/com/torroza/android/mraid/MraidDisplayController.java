/*
 * Stand-in for the Torroza ad SDK's MRAID display controller
 * (com.torroza.android.mraid.MraidDisplayController), which is missing from the bundled SDK part.
 * Own code written from its caller, MraidView, and the MRAID 2 states and events MraidView sends
 * to the creative.
 */
package com.torroza.android.mraid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torroza.android.mraid.MraidView.ExpansionStyle;
import com.torroza.android.mraid.MraidView.NativeCloseButtonStyle;
import com.torroza.android.mraid.MraidView.ViewState;

/**
 * Carries out what an MraidView's creative asks for: expand (over the whole activity, either this
 * view or, for a URL, a second view), resize, close, the close button, and the viewable state.
 * Every state change is sent to the creative and to the view's listeners.
 */
public class MraidDisplayController
{
    private static final String TAG = "MraidDisplayController";

    private final MraidView view;
    private final ExpansionStyle expansionStyle;
    private final NativeCloseButtonStyle closeButtonStyle;
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );

    private ViewState viewState = ViewState.LOADING;
    private float density = 1f;
    /** The size that resize() gives the view, in dips. */
    int resizeWidth;
    int resizeHeight;
    private boolean useCustomClose;
    private boolean viewabilityChecksStarted;
    private Boolean isViewable;

    // The default place and size of the view, kept while it is expanded or resized.
    private ViewGroup defaultParent;
    private int defaultIndex;
    private ViewGroup.LayoutParams defaultLayoutParams;
    private int defaultWidth;
    private int defaultHeight;

    // The expanded state.
    private FrameLayout expandedContainer;
    private Button closeButton;
    private MraidView twoPartView;
    private int defaultOrientation;
    /** Set on the controller of a two-part expansion's view: closing it closes the expansion. */
    private MraidDisplayController parentController;

    public MraidDisplayController( MraidView view, ExpansionStyle expansionStyle, NativeCloseButtonStyle closeButtonStyle )
    {
        this.view = view;
        this.expansionStyle = expansionStyle;
        this.closeButtonStyle = closeButtonStyle;
    }

    /** Sets the screen density that turns the creative's dips into pixels. */
    public void setDensity( float density )
    {
        this.density = density;
    }

    public ViewState getViewState()
    {
        return viewState;
    }

    public void setViewState( ViewState viewState )
    {
        this.viewState = viewState;
    }

    /** Sets the size, in dips, that resize() gives the view. */
    public void setResizeSize( int width, int height )
    {
        resizeWidth = width;
        resizeHeight = height;
    }

    /**
     * Shows the ad over the whole activity: this view itself when url is null, or else a second
     * view that loads url. Allowed from the default and the resized state of an ad that may
     * expand.
     *
     * @param forceOrientation "portrait", "landscape" or "none"
     */
    public void expand( String url, boolean useCustomClose, boolean allowOrientationChange, String forceOrientation )
    {
        if( expansionStyle == ExpansionStyle.DISABLED )
        {
            view.fireErrorEvent( "expand", "this ad cannot expand" );
            return;
        }
        if( viewState != ViewState.DEFAULT && viewState != ViewState.RESIZED )
        {
            view.fireErrorEvent( "expand", "cannot expand in state " + viewState );
            return;
        }
        MraidLog.d( TAG, "expand " + url );
        if( viewState == ViewState.RESIZED )
        {
            restoreDefaultSize();
        }
        this.useCustomClose = useCustomClose;

        Activity activity = (Activity)view.getContext();
        expandedContainer = new FrameLayout( activity );
        expandedContainer.setBackgroundColor( Color.BLACK );
        // Touches must not reach the app under the expanded ad.
        expandedContainer.setClickable( true );

        MraidView shownView;
        if( url == null )
        {
            defaultParent = (ViewGroup)view.getParent();
            defaultIndex = defaultParent.indexOfChild( view );
            defaultLayoutParams = view.getLayoutParams();
            defaultParent.removeView( view );
            shownView = view;
        }
        else
        {
            twoPartView = new MraidView( activity, ExpansionStyle.DISABLED, closeButtonStyle, MraidView.PlacementType.INLINE, true, false );
            twoPartView.getDisplayController().parentController = this;
            twoPartView.getDisplayController().viewState = ViewState.EXPANDED;
            twoPartView.loadUrl( url );
            shownView = twoPartView;
        }
        expandedContainer.addView( shownView, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

        closeButton = new Button( activity );
        closeButton.setText( "Close" );
        closeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View button )
            {
                closeNow();
            }
        } );
        expandedContainer.addView( closeButton, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT ) );
        updateCloseButton();

        ViewGroup content = (ViewGroup)activity.findViewById( android.R.id.content );
        content.addView( expandedContainer, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

        defaultOrientation = activity.getRequestedOrientation();
        if( "portrait".equals( forceOrientation ) )
        {
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        else if( "landscape".equals( forceOrientation ) )
        {
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
        else if( !allowOrientationChange )
        {
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
        }

        changeState( ViewState.EXPANDED );
        if( view.getListener() != null )
        {
            view.getListener().onExpand();
        }
        if( view.getOnExpandListener() != null )
        {
            view.getOnExpandListener().onExpand( view );
        }
    }

    /**
     * resize(false) gives the view the size of setResizeSize; resize(true) gives it back its
     * default size.
     */
    public void resize( boolean toDefault )
    {
        if( toDefault )
        {
            if( viewState == ViewState.RESIZED )
            {
                restoreDefaultSize();
                changeState( ViewState.DEFAULT );
                if( view.getListener() != null )
                {
                    view.getListener().onResizeClose();
                }
            }
            return;
        }
        if( view.isInterstitial() )
        {
            view.fireErrorEvent( "resize", "an interstitial cannot resize" );
            return;
        }
        if( viewState != ViewState.DEFAULT && viewState != ViewState.RESIZED )
        {
            view.fireErrorEvent( "resize", "cannot resize in state " + viewState );
            return;
        }
        if( resizeWidth <= 0 || resizeHeight <= 0 )
        {
            view.fireErrorEvent( "resize", "setResizeProperties must come first" );
            return;
        }
        MraidLog.d( TAG, "resize " + resizeWidth + "x" + resizeHeight );
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if( viewState == ViewState.DEFAULT )
        {
            defaultWidth = params.width;
            defaultHeight = params.height;
        }
        params.width = (int)(resizeWidth * density + 0.5f);
        params.height = (int)(resizeHeight * density + 0.5f);
        view.setLayoutParams( params );
        changeState( ViewState.RESIZED );
        if( view.getListener() != null )
        {
            view.getListener().onResize();
        }
    }

    /**
     * Closes what the ad shows now: an expanded or resized ad goes back to its default state, an
     * ad in the default state is hidden. May be called from any thread.
     */
    public void close()
    {
        mainHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                closeNow();
            }
        } );
    }

    private void closeNow()
    {
        if( parentController != null )
        {
            parentController.closeNow();
            return;
        }
        MraidLog.d( TAG, "close in state " + viewState );
        switch( viewState )
        {
            case EXPANDED:
                closeExpanded();
                changeState( ViewState.DEFAULT );
                if( view.getListener() != null )
                {
                    view.getListener().onExpandClose();
                }
                break;
            case RESIZED:
                resize( true );
                break;
            case DEFAULT:
                view.setVisibility( View.GONE );
                changeState( ViewState.HIDDEN );
                if( view.getListener() != null )
                {
                    view.getListener().onHide();
                }
                break;
            default:
                // Nothing is shown yet, or any more.
                return;
        }
        if( view.getOnCloseListener() != null )
        {
            view.getOnCloseListener().onClose( view, viewState );
        }
    }

    private void closeExpanded()
    {
        Activity activity = (Activity)view.getContext();
        ((ViewGroup)expandedContainer.getParent()).removeView( expandedContainer );
        expandedContainer.removeAllViews();
        if( twoPartView != null )
        {
            twoPartView.destroy();
            twoPartView = null;
        }
        else
        {
            defaultParent.addView( view, defaultIndex, defaultLayoutParams );
        }
        expandedContainer = null;
        closeButton = null;
        activity.setRequestedOrientation( defaultOrientation );
    }

    /** The ad draws its own close control when isCustomClose is true. May be called from any thread. */
    public void useCustomClose( boolean isCustomClose )
    {
        useCustomClose = isCustomClose;
        mainHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                updateCloseButton();
            }
        } );
    }

    private void updateCloseButton()
    {
        if( closeButton == null )
        {
            return;
        }
        boolean isVisible = closeButtonStyle == NativeCloseButtonStyle.ALWAYS_VISIBLE
            || (closeButtonStyle == NativeCloseButtonStyle.AD_CONTROLLED && !useCustomClose);
        closeButton.setVisibility( isVisible ? View.VISIBLE : View.INVISIBLE );
        if( view.getOnCloseButtonStateChangeListener() != null )
        {
            view.getOnCloseButtonStateChangeListener().onCloseButtonStateChange( view, isVisible );
        }
    }

    /**
     * Tells the creative whether it can be seen now and again whenever that changes with a layout
     * or a scroll.
     */
    public void startViewabilityChecks()
    {
        if( viewabilityChecksStarted )
        {
            return;
        }
        viewabilityChecksStarted = true;
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                checkViewable();
            }
        } );
        observer.addOnScrollChangedListener( new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                checkViewable();
            }
        } );
        checkViewable();
    }

    private void checkViewable()
    {
        boolean viewable = view.isShown() && view.getGlobalVisibleRect( new Rect() );
        if( isViewable == null || isViewable != viewable )
        {
            isViewable = viewable;
            view.fireViewableChangeEvent( viewable );
        }
    }

    private void restoreDefaultSize()
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = defaultWidth;
        params.height = defaultHeight;
        view.setLayoutParams( params );
    }

    private void changeState( ViewState state )
    {
        viewState = state;
        view.fireStateChangeEvent( state );
    }
}
