/*
 * Hosts an MRAID ad creative in a WebView and connects it to native code. HTML given to
 * loadHtmlData is wrapped in a page if needed, and its mraid.js script tag is replaced by the
 * bundled script; a page loaded by URL gets the script injected once onPageFinished fires. After
 * the page finishes, MraidWebViewClient pushes the placement type and feature support into
 * JavaScript. Each layout then recomputes the screen, max, expand and current sizes in dips, moves
 * LOADING to DEFAULT and fires the ready event once. Page JavaScript calls back through
 * MraidBridge, registered as mraidbridge, which forwards expand, resize, close and property calls
 * to MraidDisplayController and starts intents for links, video, calendar events and picture
 * saving. The flags isPageFinished, isLaidOut, isUpdated and hasFiredReadyEvent are shared by
 * these paths and decide which of them runs the size update and the ready event.
 */
package com.torroza.android.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.internal.MraidAdLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * MraidView is the main class which is used to display banners and interstitials.
 *
 * Inside an MraidView, content is shown in a WebView which has been injected with
 * JavaScript so that both native Android code and JavaScript code can communicate.
 * The JavaScript side calls into native code through the "mraidbridge" interface.
 */
public class MraidView extends WebView 
{
	private static final String TAG = "MraidView";
    
    /**
     * Orientation an ad asks for through setOrientationProperties; NONE is both the starting value
     * and what the string "none" maps to.
     */
    public enum ForceOrientation 
    {
        PORTRAIT, LANDSCAPE, NONE
    };

    /**
     * Lower-cased and passed to mraid.setPlacementType, so INLINE reaches JavaScript as 'inline'
     * and INTERSTITIAL as 'interstitial'.
     */
    public enum PlacementType 
    {
        INLINE, INTERSTITIAL
    };

    /**
     * Passed to MraidDisplayController at construction; the two-argument constructor picks
     * DISABLED for interstitials and ENABLED otherwise.
     */
    public static enum ExpansionStyle 
    {
    	ENABLED, 
    	DISABLED
    };

    /**
     * Close-button policy passed to the display controller; the two-argument constructor uses
     * AD_CONTROLLED in both of its cases.
     */
    public static enum NativeCloseButtonStyle 
    {
    	ALWAYS_VISIBLE, 
    	ALWAYS_HIDDEN, 
    	AD_CONTROLLED
    };

    /**
     * Each name, lower-cased, is the string sent to mraid.setState and mraid.fireStateChangeEvent.
     * updateJavaScriptSizes moves LOADING to DEFAULT, and onDetachedFromWindow reports HIDDEN for
     * interstitials.
     */
    public enum ViewState 
    {
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
    }
    
    /**
     * Holds expand, resize, close, view state and viewability checks for this view; created in
     * initialize with a reference back to this view.
     */
    private MraidDisplayController displayController;

    private final PlacementType placementType;
    /**
     * When true, updateJavaScriptSizes skips the LOADING-to-DEFAULT step, the default position and
     * the ready event, so those are left to other code.
     */
    private final boolean isTwoPartExpansionView;    
    /**
     * Set by the first bridge call that counts as user interaction, so MraidViewListener.onClick
     * is reported at most once per view; nothing in this class sets it back to false.
     */
    private boolean hasBeenClicked;
    /**
     * False from the start of each loadHtmlData or loadUrl until onPageFinished. While it is
     * false, updateJavaScriptSizes returns without injecting anything, so sizes are not pushed
     * before the new page and its mraid.js are in place.
     */
    private boolean isPageFinished;
    /**
     * Set after every onLayout, even when the size update returned early; onPageFinished uses it
     * together with isUpdated to find an interstitial whose layout came before the page finished.
     */
    private boolean isLaidOut;
    /**
     * Set only when updateJavaScriptSizes completes a full pass.
     */
    private boolean isUpdated;
    /**
     * Last view size in pixels that was reported to JavaScript. Each update compares against it,
     * so fireSizeChangeEvent runs only when the size differs. Because it starts at 0, the first
     * layout with a non-zero width or height fires it.
     */
    private int currentWidth = 0;
    private int currentHeight = 0;
    /**
     * Becomes true once updateJavaScriptSizes fires the ready event; onPageFinished runs its
     * one-time setup only while this is still false.
     */
    private boolean hasFiredReadyEvent;
    /**
     * Both values are written by setOrientationProperties and handed to the
     * OnRequestOrientationListener; allowOrientationChange stays true until the ad sets it.
     */
    private boolean allowOrientationChange = true;
    private ForceOrientation forceOrientation = ForceOrientation.NONE;
    /**
     * Final HTML handed to the WebView by loadHtmlData, after wrapping and script injection. It
     * stays null until loadHtmlData runs, and while it is null onPageFinished injects mraid.js
     * into the loaded page directly.
     */
    protected String adHtml = null;
    private final boolean isInterstitial;

    /**
     * Receives every touch in onTouchEvent; together with ScrollEater it reports scroll gestures,
     * which are then cancelled.
     */
    private GestureDetector gestureDetector;

    // MraidViewListener callbacks
    public interface MraidViewListener 
    {
        /**
         * Owner callbacks. In this class onClick is called from the first interactive bridge call,
         * and onFinishedLoading from onPageFinished while the ready event has not fired yet.
         */
        public void onClick();
        public boolean onExpand();
        public boolean onExpandClose();
        public boolean onResize();
        public boolean onResizeClose();
        public void onFinishedLoading();
        public void onHide();
        public boolean onEventFired();
        public boolean onReady();
        public void onBillableEvent();
        public void handleRequest(String url);
    }
    /**
     * Set by setListener and cleared by removeListener; every use checks it for null first.
     */
    private MraidViewListener mraidViewListener;
    
    // MraidView event callbacks
    
    /**
     * A callback invoked by the MraidView when properties change due to the
     * MraidView being expanded.
     */
    public interface OnExpandListener 
    {
        public void onExpand(MraidView view);
    }
    
    /**
     * A callback invoked by the MraidView when properties change due to the
     * MraidView being closed.
     */
    public interface OnCloseListener 
    {
        public void onClose(MraidView view, ViewState newViewState);
    }
    
    /**
     * A callback invoked by the MraidView when the MraidView has been loaded, 
     * after the initial MRAID properties have been initialized.
     */
    public interface OnReadyListener 
    {
        public void onReady(MraidView view);
    }
    
    /**
     * A callback invoked by the MraidView if an error is encountered when it
     * loads its data.
     */
    public interface OnFailureListener 
    {
        public void onFailure(MraidView view);
    }
    
    /**
     * A callback invoked by the MraidView when the close button state changes.
     */
    public interface OnCloseButtonStateChangeListener 
    {
        public void onCloseButtonStateChange(MraidView view, boolean isVisible);
    }
    
    /**
     * A callback invoked by the MraidView when the user clicks on a link which
     * opens a new in-app view.
     */
    public interface OnOpenListener 
    {
        public void onOpen(MraidView view);
    }
    
    /**
     * A callback invoked by the MraidView when it is about to request a forced
     * orientation based on the latest setOrientationProperties call.
     */
    public interface OnRequestOrientationListener 
    {
        public void onRequestOrientation(MraidView view, boolean allowOrientationChange, ForceOrientation forceOrientation);
    }
    
    /**
     * Groups the optional callbacks; each field starts null and is set only through the matching
     * setter on MraidView, and every caller checks for null before invoking it.
     */
    static class MraidListenerInfo 
    {
    	private OnOpenListener mOnOpenListener;
        private OnExpandListener mOnExpandListener;
        private OnCloseListener mOnCloseListener;
        private OnCloseButtonStateChangeListener mOnCloseButtonListener;
        private OnFailureListener mOnFailureListener;
        private OnReadyListener mOnReadyListener;
        private OnRequestOrientationListener mOnRequestOrientationListener;
    }
    
    private MraidListenerInfo mListenerInfo;
    
    /**
     * The final fields are assigned before initialize, which builds the display controller and the
     * listener holder with this view.
     */
    public MraidView(Context context, ExpansionStyle expStyle, NativeCloseButtonStyle buttonStyle, PlacementType placementType, boolean isTwoPartExpansionView, boolean isInterstitial) 
    {
        super(context);
        MraidLog.d(TAG, "creating " + this);
        
        this.placementType = placementType;
        this.isTwoPartExpansionView = isTwoPartExpansionView;
        this.isInterstitial = isInterstitial;
        
        initialize(expStyle, buttonStyle);
    }
    
    /**
     * An interstitial gets expansion DISABLED and placement INTERSTITIAL; any other view gets
     * ENABLED and INLINE. Both cases use the AD_CONTROLLED close button and a single-part view.
     */
    public MraidView(Context context, boolean isInterstitial)
    {
    	this (
    			context, 
    			isInterstitial ? ExpansionStyle.DISABLED : ExpansionStyle.ENABLED, 
    			NativeCloseButtonStyle.AD_CONTROLLED, 
    			isInterstitial ? PlacementType.INTERSTITIAL : PlacementType.INLINE,
    			false,
    			isInterstitial 
    		);
    }

	/**
	 * Initialize this view, WebView, JavaScript interface, etc.
	 *
	 * @param expStyle Expansion style.
	 * @param buttonStyle Close button style.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    private void initialize(ExpansionStyle expStyle, NativeCloseButtonStyle buttonStyle) 
    {
        MraidLog.d(TAG, "initialize");
        
        // Scrolling and scroll bars are turned off so the creative stays fixed in its frame; drag
        // scrolls are also cancelled in onTouchEvent.
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        gestureDetector = new GestureDetector(getContext(), new ScrollEater());

        // Focus in touch mode is turned off, so the listener below requests focus by hand on down
        // and up. It returns false, leaving the event to the WebView's own touch handling.
        setFocusableInTouchMode(false);
        setOnTouchListener(new OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
            	switch (event.getAction())
            	{
                	case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
	                	if (!v.hasFocus()) v.requestFocus();
	                    break;
                 }
            	return false;
            }
        });

        // mraid.js, the injected javascript: calls and the bridge all depend on JavaScript being
        // enabled.
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new MraidWebChromeClient());
        setWebViewClient(new MraidWebViewClient());

        // Exposes the public methods of MraidBridge to page JavaScript under the name mraidbridge.
        addJavascriptInterface(new MraidBridge(), "mraidbridge");

        displayController = new MraidDisplayController(this, expStyle, buttonStyle); 
        mListenerInfo = new MraidListenerInfo();
    }

    /**
     * Called when this view is attached to a window.
     */
    @Override
    protected void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        MraidLog.d(TAG, "onAttachedToWindow");
    }
    
    /**
     * Called when this view is detached from a window.
     */
    @Override
    protected void onDetachedFromWindow() 
    {
        MraidLog.d(TAG, "onDetachedFromWindow");
        
        // Only interstitials report HIDDEN when detached; inline views send no state change here.
        if (isInterstitial)
        {
            fireStateChangeEvent(ViewState.HIDDEN);
        }        
        super.onDetachedFromWindow();
    }
    
    /*
     * Called when the dimensions of this view change.
     * 
     * It's important to note that the width and height here, and the dimensions
     * provided by onSizeChanged() and onLayout() are the number of pixels, and 
     * will differ from the density independent pixels.  To use the
     * ExpandProperties and ResizeProperties, width and height need to be
     * converted from pixels to dip.
     * 
     * (non-Javadoc)
     * @see android.webkit.WebView#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        MraidLog.d(TAG, "onSizeChanged " + oldw + "x" + oldh + " --> " + w + "x" + h);
    }
    
    /**
     * Called when this view's configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        MraidLog.d(TAG, "onConfigurationChanged " + (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
    }

    /**
     * Called when the layout of this view is fired.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        super.onLayout(changed, left, top, right, bottom);
        MraidLog.d(TAG, "onLayout " + changed + " " + left + " " + top + " " + right + " " + bottom);

        // Each layout pushes fresh sizes to JavaScript. isLaidOut is set even if the update
        // returned early because the page had not finished, which lets onPageFinished catch up for
        // interstitials.
        updateJavaScriptSizes();
        isLaidOut = true;
    }
    
    /**
     * Called when the window containing this view gains or loses focus.  Note
     * that this is separate from view focus.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) 
    {
        MraidLog.d(TAG, "onWindowVisibilityChanged " + getVisibilityString(visibility));
        super.onWindowVisibilityChanged(visibility);
    }
    
    /**
     * Returns the string representation of the visibility code.  This helps
     * make logging a little more friendly.
     * @param visibility The visibility code.
     * @return The string representative of the visibility code.
     */
    protected String getVisibilityString(int visibility) 
    {
        String s;
        // Any value other than GONE, INVISIBLE or VISIBLE maps to UNKNOWN.
        switch (visibility) 
        {
        case View.GONE:
            s = "GONE";
            break;
        case View.INVISIBLE:
            s = "INVISIBLE";
            break;
        case View.VISIBLE:
            s = "VISIBLE";
            break;
        default:
            s = "UNKNOWN";
            break;
        }
        return s;
    }
    
    protected PlacementType getPlacementType() 
    {
        return placementType;
    }
    
    public int getResizeWidth()
    {
    	return displayController.resizeWidth;
    }
    
    public int getResizeHeight()
    {
    	return displayController.resizeHeight;
    }
    
    public boolean allowOrientationChange()
    {
    	return allowOrientationChange;
    }
    
    public ForceOrientation getForceOrientation()
    {
    	return forceOrientation;
    }

    private void initializeJavaScriptPlacementType() {
        MraidLog.d(TAG, "initializeJavaScriptPlacementType");
        
        String placementTypeStr = placementType.toString().toLowerCase(Locale.US);
        
        injectJavaScript("mraid.setPlacementType('" + placementTypeStr + "');");
    }
    
    private boolean isCalendarSupported() {
    	MraidLog.d(TAG, "isCalendarSupported");

    	// True only when the "no-calendar" switch is off, the platform is at least Ice Cream
    	// Sandwich (the level where CalendarContract appears), and WRITE_CALENDAR is granted.
    	// createCalendarEvent checks this same result before starting its intent.
    	boolean retval = false;
    	if (!TorrozaAdManager.IsFeatureSupportNeeded("no-calendar") && 
    		Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && 
    		getContext().checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED)
    			retval = true;
    	
    	MraidLog.d(TAG, "Calendar save support: " + retval);
    	
    	return retval;
    }
    
    private boolean isPhotoSaveSupported() {
    	// Only the "no-photo" switch decides here; no storage permission is checked.
    	boolean retval = false;
    	if (!TorrozaAdManager.IsFeatureSupportNeeded("no-photo")) { 
    		retval = true;
    	}
    	MraidLog.v("Photo save support: " + retval);    	
    	return retval;
    }
    
    private boolean isSMSSupported() {

    	// Needs the "no-sms" switch off and SEND_SMS granted. Note that open() and
    	// shouldOverrideUrlLoading check only the switch.
    	boolean retval = false;
    	if (!TorrozaAdManager.IsFeatureSupportNeeded("no-sms") && 
        	getContext().checkCallingOrSelfPermission("android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED) {
    			retval = true;        	
    	}    	
       	MraidLog.v("SMS support: " + retval);       
       	return retval;
    }
    
    private boolean isPhoneCallSupported() {
    	
       	// Needs the "no-phone" switch off and CALL_PHONE granted; open() and
       	// shouldOverrideUrlLoading check only the switch.
       	boolean retval = false;
       	if (!TorrozaAdManager.IsFeatureSupportNeeded("no-phone") &&
    			getContext().checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
    		retval = true;
    	}
       	MraidLog.v("Phone call support: " + retval); 
       	return retval;
    }
    
    private void initializeJavaScriptSupportedFeatures() 
    {
        // Sends one setSupports call per feature, and inline video is reported as true in every
        // case. On the first finished page these calls run before any ready event can fire,
        // because the size update that fires it needs isPageFinished, which onPageFinished sets
        // just before calling this.
        MraidLog.d(TAG, "initializeSupportedFeatures");
        
        boolean smsOpsSupported = isSMSSupported();
        boolean telSupported = isPhoneCallSupported();
        boolean calSupported = isCalendarSupported();
        boolean storePicture = isPhotoSaveSupported();
        boolean inlineVideo = true;
        
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.SMS, " + smsOpsSupported + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.TEL, " + telSupported + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.CALENDAR, " + calSupported + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, " + storePicture + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.INLINEVIDEO, " + inlineVideo + ");");
    }
    
    /**
     * Measures the display and this view, converts the results to dips and pushes screen, max,
     * expand and current sizes into JavaScript, then handles the first state change and the ready
     * event. It is called from onLayout and, for an interstitial that was laid out before its page
     * finished, from onPageFinished.
     */
    private void updateJavaScriptSizes() 
    {
        MraidLog.d(TAG, "updateJavaScriptSizes");

        if (!isPageFinished) {
            MraidLog.d(TAG, "updateJavaScriptSizes: isPageFinished is false, returning");
            return;
        }
        
        // Retrieve display information
        Activity activity = (Activity)getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        int widthPixels = metrics.widthPixels;

        int heightPixels = metrics.heightPixels;
        
        MraidLog.d(TAG, "density " + density);
        // Logging only; other densities are not logged.
        switch (densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
              MraidLog.d(TAG, "densityDpi DENSITY_LOW");
              break;
            case DisplayMetrics.DENSITY_MEDIUM:
              MraidLog.d(TAG, "densityDpi DENSITY_MEDIUM");
              break;
            case DisplayMetrics.DENSITY_HIGH:
              MraidLog.d(TAG, "densityDpi DENSITY_HIGH");
              break;
        }
        
        MraidLog.d(TAG, "widthPixels " + widthPixels);
        MraidLog.d(TAG, "heightPixels " + heightPixels);
        
        // The total screen size includes the statusbar, but the max size excludes
        // the statusbar.
        Window window = activity.getWindow();
        Rect r = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        MraidLog.d(TAG, "statusBarHeight " + statusBarHeight);
        MraidLog.d(TAG, "titleBarHeight " + titleBarHeight);
        MraidLog.d(TAG, "contentViewTop " + contentViewTop);
        
        // Default position and size values
        int screenWidth = convertToDip(widthPixels, densityDpi);
        int screenHeight = convertToDip(heightPixels, densityDpi);
        MraidLog.d(TAG, "screen " + screenWidth + "x" + screenHeight);

        displayController.setDensity(density);
        
        int maxWidth = screenWidth;
        // Worked at 320 dpi, where every pixel value is halved: a 1920 px tall screen is 960 dip,
        // bars of 50 and 96 px become 25 and 48 dip, and the max height is 960 - 25 - 48 = 887.
        int maxHeight = screenHeight - convertToDip(statusBarHeight, densityDpi) - convertToDip(titleBarHeight, densityDpi);
        MraidLog.d(TAG, "max " + maxWidth + "x" + maxHeight);

        MraidLog.d(TAG, "view* " + getWidth() + "x" + getHeight());
        // These location reads only feed the log; the position that is actually reported is read
        // again further down.
        int pixels[] = new int[2];
        getLocationOnScreen(pixels);
        MraidLog.d(TAG, "getLocationOnScreen " + pixels[0] + "," + pixels[1]);
        getLocationInWindow(pixels);
        MraidLog.d(TAG, "getLocationInWindow " + pixels[0] + "," + pixels[1]);

        // screenSize
        injectJavaScript("mraid.setScreenSize(" + screenWidth + "," + screenHeight + ");");
        
        // maxSize
        injectJavaScript("mraid.setMaxSize(" + maxWidth + "," + maxHeight + ");");

        // expandSize
        int expandWidth = screenWidth;
        int expandHeight = screenHeight;
        injectJavaScript("mraid.setExpandSize(" + expandWidth + "," + expandHeight + ");");

        // The previous pixel size is saved before the new one is stored, so that a change can be
        // detected afterwards.
        int prevCurrentWidth = currentWidth;
        int prevCurrentHeight = currentHeight;
        currentWidth = getWidth();
        currentHeight = getHeight();
        
        // Current position and size in dips, relative to the window.
        getLocationInWindow(pixels);
        MraidLog.d(TAG, "current pixels " + pixels[0] + "," + pixels[1] + " " + currentWidth + "x" + currentHeight);
        
        int currentX = convertToDip(pixels[0], densityDpi);
        int currentY = convertToDip(pixels[1], densityDpi);
        int cw = convertToDip(currentWidth, densityDpi);
        int ch = convertToDip(currentHeight, densityDpi);
        injectJavaScript("mraid.setCurrentPosition(" + currentX + "," + currentY + "," + cw + "," + ch + ");");

        // The comparison is done in pixels, but the event carries the dip values.
        if (prevCurrentWidth != currentWidth || prevCurrentHeight != currentHeight) {
            fireSizeChangeEvent(cw, ch);
        }
        
        if (!isTwoPartExpansionView) {
            ViewState viewState = displayController.getViewState();
            MraidLog.d(TAG, "current view state is " + viewState.toString());
            
            // The first full update after loading moves the state to DEFAULT and tells JavaScript;
            // later updates find DEFAULT already set and skip this.
            if (viewState == ViewState.LOADING) {
                viewState = ViewState.DEFAULT;
                displayController.setViewState(viewState);
                fireStateChangeEvent(viewState);
            }
            
            // If this view is an inline view, viewState will be set to DEFAULT
            if (viewState == ViewState.DEFAULT) {
                injectJavaScript("mraid.setDefaultPosition(" + currentX + "," + currentY + "," + cw + "," + ch + ");");
            }

            MraidLog.d(TAG, "checking hasFiredReadyEvent in updateJavaScriptSizes: " + hasFiredReadyEvent);
            // Ready fires at most once per view, and only after the screen, max, current size and
            // state injections above have been queued ahead of it.
            if (!hasFiredReadyEvent) {
                fireReadyEvent();
                MraidLog.d(TAG, "setting hasFiredReadyEvent to true in updateJavaScriptSizes");
                hasFiredReadyEvent = true;
            }
        }
        
        // onPageFinished reads this to avoid repeating the update for an interstitial.
        isUpdated = true;
    }
   
    /**
     * Integer arithmetic that multiplies first and then truncates. For example, 1080 px at 480 dpi
     * gives 1080 * 160 / 480 = 360 dip, and 100 px at 480 dpi gives 33 rather than 33.3.
     * densityDpi must not be zero.
     */
    private int convertToDip(int pixels, int densityDpi) {
        // If the density is anything other than 160dpi, then the coordinates passed
        // back need to be converted to dips. DisplayMetrics.DENSITY_MEDIUM = 160,
        // which is the base dpi used by devices.
        return pixels * DisplayMetrics.DENSITY_MEDIUM / densityDpi;
    }
    
    /*
     * Loads data into the MRAID web view and injects a JavaScript client
     * into the html to enable communication between the container and the
     * ad.
     *
     * Note: the mraid.js script tag in the creative is replaced by the
     * bundled mraid.js; creatives without that tag get no injection.
     */
    public void loadHtmlData(String data) {
        // The '<html' check is case-sensitive. Data without it, such as a lone image tag, is
        // wrapped in a full page whose viewport uses device dpi and device width with scaling
        // disabled.
        MraidLog.v(TAG, "loadHtmlData (raw):\n" + data);
        
        if (data.indexOf("<html") == -1) {
            data = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi, width=device-width, initial-scale=1.0, user-scalable=no' /></head><body>" + data + "</body></html>";
            MraidLog.v(TAG, "loadHtmlData (wrapped):\n" + data);
        }

        // Reset before loading so size updates wait for this page's onPageFinished; injectMraidJs
        // runs on the possibly wrapped data.
        isPageFinished = false;
        data = injectMraidJs(data);
        // With a null base URL the WebView gives the page about:blank as its base.
        loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

        // Keep the loaded html data
        adHtml = data;
    }

    /**
     * Resets isPageFinished just as loadHtmlData does. injectJavaScript calls super.loadUrl
     * instead, so script injections do not reset the flag.
     */
    @Override
    public void loadUrl(String url) {
        isPageFinished = false;
        super.loadUrl(url);
    }
    
    public void setOnExpandListener(OnExpandListener listener) 
    {
        mListenerInfo.mOnExpandListener = listener;
    }
    
    public OnExpandListener getOnExpandListener() 
    {
        return mListenerInfo.mOnExpandListener;
    }

    public void setOnCloseListener(OnCloseListener listener) 
    {
        mListenerInfo.mOnCloseListener = listener;
    }
    
    public OnCloseListener getOnCloseListener() 
    {
        return mListenerInfo.mOnCloseListener;
    }

    public void setOnReadyListener(OnReadyListener listener) 
    {
        mListenerInfo.mOnReadyListener = listener;
    }
    
    public OnReadyListener getOnReadyListener() 
    {
        return mListenerInfo.mOnReadyListener;
    }

    public void setOnFailureListener(OnFailureListener listener) 
    {
        mListenerInfo.mOnFailureListener = listener;
    }

    public OnFailureListener getOnFailureListener() 
    {
        return mListenerInfo.mOnFailureListener;
    }
    
    public void setOnCloseButtonStateChange(OnCloseButtonStateChangeListener listener) 
    {
        mListenerInfo.mOnCloseButtonListener = listener;
    }
    
    public OnCloseButtonStateChangeListener getOnCloseButtonStateChangeListener() 
    {
        return mListenerInfo.mOnCloseButtonListener;
    }

    public void setOnOpenListener(OnOpenListener listener) 
    {
        mListenerInfo.mOnOpenListener = listener;
    }
    
    public OnOpenListener getOnOpenListener() 
    {
        return mListenerInfo.mOnOpenListener;
    }

    public void setOnRequestOrientationListener(OnRequestOrientationListener listener) 
    {
        mListenerInfo.mOnRequestOrientationListener = listener;
    }
    
    public OnRequestOrientationListener getOnRequestOrientationListener() 
    {
        return mListenerInfo.mOnRequestOrientationListener;
    }
    
    /**
     * Reads the bundled mraid.js as a class resource, decoded with the platform default charset.
     * It then puts the script inline in place of the first matching script tag, and in place of
     * any identical copies of that tag's text. The HTML comes back unchanged when no tag matches,
     * and the method returns null if reading the resource throws.
     */
    private String injectMraidJs(String rawHtml) 
    {
    	String mraidjs = "";
    	InputStream inputStream = getClass().getResourceAsStream("assets/web/mraid.js");
		
    	try {
            int size;
            byte[] b;
            size = inputStream.available();
            b = new byte[size];
            size = inputStream.read(b);
            mraidjs = new String(b);
        } catch (IOException ex) {
            MraidLog.e(TAG, "injectMraidJs failed " + ex.getLocalizedMessage());
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        // The \1 back-reference makes the closing quote match the opening one. Only an empty
        // script element matches, with at most whitespace between its tags, and the value must be
        // exactly mraid.js: for example, src='js/mraid.js' does not match, because a quote has to
        // come right before mraid.js.
        Pattern p = Pattern.compile("<script\\s+[^>]*\\bsrc\\s*=\\s*([\"'])mraid\\.js\\1[^>]*>\\s*</script>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(rawHtml);
        boolean isMatch = m.find();
        if (isMatch) {
            String group = m.group();
            String mraidjs2 = "<script>" + mraidjs + "</script>";
            // String.replace treats both arguments literally, so dollar signs or backslashes
            // inside the script are copied as they are.
            rawHtml = rawHtml.replace(group, mraidjs2);
        }
        return rawHtml;
    }
    
    /**
     * Reads the same resource as injectMraidJs, but runs the script inside the current page
     * through injectJavaScript; if reading fails, nothing is injected.
     */
    private void injectMraidJsDirectly() 
    {
    	String js = "";
    	InputStream inputStream = getClass().getResourceAsStream("assets/web/mraid.js");
    	try {
            int size;
            byte[] b;
            size = inputStream.available();
            b = new byte[size];
            size = inputStream.read(b);
            js = new String(b);
        } catch (IOException ex) {
            MraidLog.e(TAG, "injectMraidJs failed " + ex.getLocalizedMessage());
            return;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        injectJavaScript(js);
    }
    
    /**
     * Injects the specified JavaScript into the view by calling loadUrl with
     * the JavaScript prefix.
     */
    protected void injectJavaScript(String js) 
    {
        // A null script is ignored. The javascript: URL runs in the current page, and no result
        // comes back to native code.
        if (js != null) 
        {
            super.loadUrl("javascript:" + js);
        }
    }
    
    /**
     * Its methods are called from page JavaScript on a thread other than the UI thread. expand and
     * resize post their work to the UI thread through the Activity, while the other methods act on
     * the calling thread.
     */
    private class MraidBridge 
    {
        private static final String TAG = "MraidBridge";
        
        public void close() 
        {
            MraidLog.d(TAG, "close");
            MraidView.this.displayController.close();
        }
        
        public void expand(final String url, final boolean useCustomClose, final boolean allowOrientationChange, final String forceOrientation) 
        {
            MraidLog.d(TAG, "expand " + url + " " + useCustomClose + " " + allowOrientationChange + " " + forceOrientation);
            
            // Each interactive bridge method reports the first click to the owner before doing its
            // own work.
            if (mraidViewListener != null && !hasBeenClicked) 
            {    
            	hasBeenClicked = true;
            	mraidViewListener.onClick();
            }

            // While the parent ad view reports that it is fetching, the expand request is dropped
            // rather than queued.
            if (isFetching()) 
            {
                MraidLog.d(TAG, "currently fetching -- returning from expand");
            } 
            else
            {
	            // Expansion has to run on the UI thread.
	            Activity activity = (Activity)MraidView.this.getContext();
	            activity.runOnUiThread(new Runnable() 
	            {
	                public void run()
	                {
	                    MraidView.this.displayController.expand(url, useCustomClose, allowOrientationChange, forceOrientation);
	                }
	            });
            }
        }
        
        /**
         * Routes the URL by scheme. tel: goes to the dialer and sms: to a send-to intent unless
         * their switches are on; http and https open MraidBrowser in a new task; any other scheme
         * launches nothing. The open listener and the click callback run before the routing, even
         * when nothing is launched.
         */
        public void open(String url) 
        {
            MraidLog.d(TAG, "open " + url);

            if (mListenerInfo.mOnOpenListener != null)
            {
                mListenerInfo.mOnOpenListener.onOpen(MraidView.this);
            }

            if (mraidViewListener != null && !hasBeenClicked) 
            {   
            	hasBeenClicked = true;
            	mraidViewListener.onClick();
            }

            Context context = getContext();
            if (url.startsWith("tel:")) 
            {
            	if (!TorrozaAdManager.IsFeatureSupportNeeded("no-phone"))
            	{
	                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	                context.startActivity(intent);
            	}
            } 
            else if (url.startsWith("sms:")) 
            {
            	if (!TorrozaAdManager.IsFeatureSupportNeeded("no-sms"))
            	{
	                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
	                context.startActivity(intent);
            	}
            } 
            else if (url.startsWith("http:") || url.startsWith("https:")) 
            {
                Intent i = new Intent(context, MraidBrowser.class);
                i.putExtra("extra_url", url);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
        
        public void playVideo(String url) 
        {
            MraidLog.d(TAG, "playVideo " + url);

            if (mraidViewListener != null && !hasBeenClicked) 
            {   
            	hasBeenClicked = true;
            	mraidViewListener.onClick();
            }

            // Hands the URL to any app that can view it; if none can, startActivity throws out of
            // this method.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        }

        public void resize() 
        {
            MraidLog.d(TAG, "resize");
            
            if (mraidViewListener != null && !hasBeenClicked) 
            {
            	hasBeenClicked = true;
                mraidViewListener.onClick();
            }

            // Follows the same click and fetching rules as expand, after which the display
            // controller's resize runs on the UI thread.
            if (isFetching()) 
            {
                MraidLog.d(TAG, "currently fetching -- returning from resize");
            } 
            else
            {
                Activity activity = (Activity)getContext();
                activity.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        MraidView.this.displayController.resize(false);
                    }
                });
            }
        }
        
        public void setExpandProperties(int width, int height, boolean useCustomClose, boolean isModal) 
        {
            MraidLog.d(TAG, "setExpandProperties " + width + " " + height + " " + useCustomClose + " " + isModal);
            MraidView.this.displayController.useCustomClose(useCustomClose);
        }

        public void setOrientationProperties(boolean allowOrientationChange, final String forceOrientation) 
        {
            MraidLog.d(TAG, "setOrientationProperties " + allowOrientationChange + " " + forceOrientation);
            // Recognized values are "portrait", "landscape" and "none"; others keep the
            // previous forced orientation.
            
            MraidView.this.allowOrientationChange = allowOrientationChange;
            // The comparisons are case-sensitive, so a value such as "Portrait" leaves the
            // previous forced orientation unchanged. allowOrientationChange has already been
            // stored at this point.
            if (forceOrientation.equals("portrait")) 
            {
                MraidView.this.forceOrientation = ForceOrientation.PORTRAIT;
            } 
            else if (forceOrientation.equals("landscape"))
            {
                MraidView.this.forceOrientation = ForceOrientation.LANDSCAPE;
            } 
            else if (forceOrientation.equals("none")) 
            {
                MraidView.this.forceOrientation = ForceOrientation.NONE;
            }

            // The listener receives the stored values, so after an unrecognized string it gets the
            // previous forced orientation.
            if (mListenerInfo.mOnRequestOrientationListener != null)
            {
                mListenerInfo.mOnRequestOrientationListener.onRequestOrientation(MraidView.this, MraidView.this.allowOrientationChange, MraidView.this.forceOrientation); 
            }
            else
            {
                MraidLog.d(TAG, "no OnRequestOrientationListener found");
            }
        }

        public void setResizeProperties(int width, int height, String customClosePosition, int offsetX, int offsetY, boolean allowOffscreen) 
        {
            MraidLog.d(TAG, "setResizeProperties " + width + " " + height + " " + customClosePosition + " " + offsetX + " " + offsetY + " " + allowOffscreen);
            MraidView.this.displayController.setResizeSize(width, height);
        }
        
        public void storePicture(final String url) 
        {
            MraidLog.d(TAG, "storePicture -> " + url);
        
            if (mraidViewListener != null && !hasBeenClicked) 
            {
            	hasBeenClicked = true;
                mraidViewListener.onClick();
            }
            
            // Saving runs on a new thread so the download and file write do not block the bridge
            // call; any exception is only printed and is not reported to JavaScript.
            if (isPhotoSaveSupported()) {
        		new Thread(new Runnable() {
        			public void run() {
        				try {
        					savePictureIntoGallery(url);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
            		}
        		}).start();            				
        	}
        }
        
        /**
         * Parses the event JSON and opens the calendar insert screen prefilled with it. The JSON
         * description becomes the event title and summary becomes the event description. All
         * parsing shares one try block: if "description" is missing, getString throws first, so
         * the title stays "Untitled", the location stays "Unknown" and no times are set. A missing
         * location or summary becomes null. The intent is started even after a parse error.
         */
        @SuppressLint("SimpleDateFormat")
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void createCalendarEvent(final String eventJSON)
        {
            MraidLog.d(TAG, "createCalendarEvent " + eventJSON);
            
            if (mraidViewListener != null && !hasBeenClicked) 
            {
            	hasBeenClicked = true;
                mraidViewListener.onClick();
            }
            
            if (isCalendarSupported()) {
            	
            	String description = "Untitled";
            	String location = "Unknown";
            	String summary = "";
            	long startTime = 0;
            	long endTime = 0;
            	
        		try {
					JSONObject jObject = new JSONObject(eventJSON);
					description = jObject.getString("description");
					location = jObject.optString("location", null);
					summary = jObject.optString("summary", null);
		    	
					// Start and end must match this pattern; if start fails to parse, startTime
					// stays 0 and end is never read, so neither time extra is added.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					String startTimeString = jObject.getString("start");
					Date startDate = df.parse(startTimeString);
					startTime = startDate.getTime();
								
					if (jObject.has("end")) {
						String endTimeString = jObject.getString("end");
						Date endDate = df.parse(endTimeString);
						endTime = endDate.getTime();
					}
					
				} catch (Exception e) {
					MraidLog.e("Error parsing event JSON: " + e.getLocalizedMessage());
				} 
    		
        		Intent intent = new Intent(Intent.ACTION_INSERT)
	        		.setType("vnd.android.cursor.item/event");
	
		        intent.putExtra(Events.TITLE, description);
		        intent.putExtra(Events.DESCRIPTION, summary);
		        intent.putExtra(Events.EVENT_LOCATION, location);
		        if (startTime > 0)
		        	intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
		        
		        if (endTime > 0) 
		        	intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

		        getContext().startActivity(intent);
				
            } else {
            	MraidLog.e("Calendar not supported on this platform");
            }
        }

        public void useCustomClose(boolean isCustomClose) 
        {
            MraidLog.d(TAG, "useCustomClose " + isCustomClose);
            MraidView.this.displayController.useCustomClose(isCustomClose);
        }
	}
    
    public MraidDisplayController getDisplayController() 
    {
        return this.displayController;
    }
    
    // Javascript callbacks    
    protected void fireErrorEvent(String action, String message) {
        // The action and message are placed inside single-quoted JavaScript strings.
        injectJavaScript("mraid.fireErrorEvent('" + action + "', '" + message + "');");
    }

    protected void fireReadyEvent() {
        injectJavaScript("mraid.fireReadyEvent();");
    }

    protected void fireSizeChangeEvent(int width, int height) {
        // Width and height are passed as quoted strings, not numbers.
        injectJavaScript("mraid.fireSizeChangeEvent('" + width + "', '" + height + "');");
    }

    @SuppressLint("DefaultLocale") 
    protected void fireStateChangeEvent(ViewState state) {
        // For example, EXPANDED becomes 'expanded'. setState is injected before the event, so
        // handlers that read the state already see the new value.
        final String stateStr = state.toString().toLowerCase();
        injectJavaScript("mraid.setState('" + stateStr + "');");
        injectJavaScript("mraid.fireStateChangeEvent('" + stateStr + "');");
    }
    
    protected void fireViewableChangeEvent(boolean isViewable) {
        injectJavaScript("mraid.fireViewableChangeEvent(" + isViewable + ");");
    }

    /**
     * The detector reports a handled gesture only when ScrollEater's onScroll returns true. That
     * event is turned into ACTION_CANCEL before the WebView sees it, so dragging cannot scroll the
     * ad page; all other events pass through unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = gestureDetector.onTouchEvent(ev);
        if (ret) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Claims every scroll so that onTouchEvent cancels it; all other gestures keep the base
     * class's default of not handled.
     */
    class ScrollEater extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }
    
    // MraidWebViewClient
    private class MraidWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            MraidLog.d(TAG, "onPageFinished: " + url);
            isPageFinished = true;
            // A page loaded from a url (not from html data) gets mraid.js now that it is the page
            // shown; injected before the load, it went to the page being replaced.
            if (adHtml == null) {
                injectMraidJsDirectly();
            }
            MraidLog.d(TAG, "checking hasFiredReadyEvent in onPageFinished: " + hasFiredReadyEvent);
            // One-time setup runs while the ready event has not fired: viewability checks start,
            // then placement type and features are sent to JavaScript before any size update can
            // fire ready.
            if (!hasFiredReadyEvent) {
                displayController.startViewabilityChecks();

                initializeJavaScriptPlacementType();
                initializeJavaScriptSupportedFeatures();
                    
                // An interstitial that was laid out before its page finished had its onLayout
                // update skipped by the isPageFinished check, so the update runs here instead of
                // waiting for another layout.
                if (isInterstitial && isLaidOut && !isUpdated) {
                    updateJavaScriptSizes();
                }
                
                // The ready listener and onFinishedLoading are still called in this pass, even
                // when the update just above has fired the ready event.
                if (getOnReadyListener() != null) {
                	getOnReadyListener().onReady(MraidView.this);
                }
                
                if (mraidViewListener != null) {
                    mraidViewListener.onFinishedLoading();
                } 
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            MraidLog.d(TAG, "Error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        /**
         * http and https stay in the WebView by returning false. Other schemes go to an app
         * through ACTION_VIEW in a new task, except tel: and sms: when their switches are on,
         * which are swallowed. Returning true stops the WebView loading the URL; when no app can
         * handle it, retval becomes false and the WebView tries to load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MraidLog.d(TAG, "shouldOverrideUrlLoading: " + url);

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            MraidLog.d(TAG, "scheme is: " + scheme);

            if (scheme.equals("http") || scheme.equals("https"))
            {
                return false;
            }
            else
            {
                boolean retval = true;
                boolean needToProcessURL = true;
                
                if (url.startsWith("tel:"))
                {
                	if (TorrozaAdManager.IsFeatureSupportNeeded("no-phone"))
                	{
                		needToProcessURL = false;
                	}
                }
                else if (url.startsWith("sms:"))
                {
                	if (TorrozaAdManager.IsFeatureSupportNeeded("no-sms"))
                	{
                		needToProcessURL = false;
                	}
                }
                
                if (needToProcessURL)
                {
	                Intent i = new Intent();
	                i.setAction(Intent.ACTION_VIEW);
	                i.setData(Uri.parse(url));
	                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                try {
	                	MraidView.this.getContext().startActivity(i);
	                } catch (ActivityNotFoundException e) {
	                    retval = false;
	                }
                }
                return retval;
            }
        }
    }

    /**
     * Asks the parent layout's ad view whether it is fetching. Any failure counts as not fetching:
     * a parent that is not an MraidAdLayout throws ClassCastException, and a missing parent or ad
     * view throws NullPointerException, and both are swallowed.
     */
    private boolean isFetching() 
    {
        boolean isFetching = false;
        try {
            MraidAdLayout mraidAdLayout = (MraidAdLayout)MraidView.this.getParent();
            TorrozaAdView torrozaAdView = mraidAdLayout.getTorrozaAdView();
            isFetching = torrozaAdView.isFetching();
        } catch (Exception e) {
        }
        return isFetching;
    }
    
    // Image saving
    @SuppressLint("SimpleDateFormat")
	private void savePictureIntoGallery(String url) {
        // The file name uses the local time to the second, as img plus yyyy-MM-dd-HHmmss plus .png
        // under the album directory, so two saves within the same second share a name and the
        // second overwrites the first.
        SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        String s = getAlbumDir() + "/img" + gmtDateFormat.format(new Date()) + ".png";
        
        MraidLog.i("Saving image into: " + s);
        File f = new File(s);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Only a picture on the web is stored: another scheme (file:, content:) would copy the
            // app's own files into the public gallery.
            String scheme = Uri.parse(url).getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new MalformedURLException("not an http(s) url: " + url);
            }
            inputStream = new URL(url).openStream();            
            // The output file is created only after the scheme check and the connection succeed,
            // so a rejected URL leaves no file behind.
            outputStream = new FileOutputStream(f);
            copyStream(inputStream, outputStream);
            // Tells the media scanner about the new file so that gallery apps list it.
            MediaScannerConnection.scanFile(getContext(), new String[] { f.getAbsolutePath() }, null, null);
            MraidLog.i("Saved image successfully");       	            	 
        }
        catch (MalformedURLException e)    	   {
            // MalformedURLException is an IOException, so it has to be caught first; no file
            // exists yet when it is thrown, so nothing needs deleting here.
            MraidLog.e("Not able to save image due to invalid URL: " + e.getLocalizedMessage());
        } catch (IOException ioe) {
            MraidLog.e("Unable to save image: " + ioe.getLocalizedMessage());
            // A copy that broke off leaves no partial picture behind.
            f.delete();
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1, so an empty input leaves an empty file.
     * Neither stream is flushed or closed here; the caller closes both.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
    	try {
	    	byte[] bytes=new byte[1024];
	    	int count;
	    	while (true) {
	    		  count=is.read(bytes,0,1024);
	    		  if (count==-1) break;
	    		  os.write(bytes,0,count);
	    	}   
    	} catch (IOException ex) {
    		MraidLog.i("Error saving picture: " + ex.getLocalizedMessage());
    		// The caller reports the failure and removes the partial picture.
    		throw ex;
    	}
    }

    private File getAlbumDir() {
      File storageDir = null;

      // Returns a subfolder of the public Pictures directory, created when needed. mkdirs also
      // returns false when the folder already exists, so exists() separates that case from a real
      // failure. The result is null when creation fails or external storage is not mounted.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    	  storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TorrozaAd");
          if (storageDir != null) {
    	      if (!storageDir.mkdirs()) {
    	          if (!storageDir.exists()) {
    	              MraidLog.i("Failed to create camera directory");
    	              return null;
    	          }
    	      }
          }
    	} else {
          MraidLog.i("External storage is not mounted READ/WRITE.");
    	}

    	return storageDir;
    }
    
    private class MraidWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            MraidLog.d("JS alert", message);
            // return false so the default alert handling takes place
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Messages containing "Uncaught ReferenceError" are not logged; all others are logged
            // with their source and line number.
            if (!cm.message().contains("Uncaught ReferenceError")) {
                MraidLog.i("JS console", cm.message()
                        + (cm.sourceId() == null ? "" : " at " + cm.sourceId())
                        + ":" + cm.lineNumber());
            }
            // Return true so the message is not logged again by the WebView
            return true;
        }
    }
    
    // Listeners
    public void setListener(MraidViewListener listener) {
        this.mraidViewListener = listener;
    }
    
    public MraidViewListener getListener() {
        return this.mraidViewListener;
    }
    
    public void removeListener() {
        this.mraidViewListener = null;
    }
    
    public boolean isExpanded() {
        // A RESIZED view does not count as expanded.
        return (displayController.getViewState() == ViewState.EXPANDED);
    }
    
    protected boolean isInterstitial() {
        return this.isInterstitial;
    }

}
