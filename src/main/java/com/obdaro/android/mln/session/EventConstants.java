/*
 * String labels for event categories and actions, shared as constants so that senders and
 * recorders use the same text.
 */
package com.obdaro.android.mln.session;

public class EventConstants {
	public static final String EVENT_CATEGORY_APPLICATION = "Application"; //app does the thing
	public static final String EVENT_CATEGORY_CONTENT     = "Content";	 //get interesting content
	public static final String EVENT_CATEGORY_NAVIGATION  = "Navigation";  //get to content

	/**
	 * This has the same text as UNKNOWN, so the two are equal wherever they are compared by value.
	 */
	public static final String USER_CLICK = "Unknown";

	public static final String EVENT_ACTION_APP_OPEN = "App Open";
	/**
	 * The name says "option" but the value is "Push Open"; recorders only ever see the value.
	 */
	public static final String EVENT_ACTION_PUSH_OPTION = "Push Open";
	
	public static final String EVENT_ACTION_WEATHER_WIDGET_CLICK = "Weather Widget Clicked";
	public static final String EVENT_ACTION_CATEGORY_SELECTED    = "Category Selected";
	public static final String EVENT_ACTION_SUBCATEGORY_SELECTED = "Subcategory Selected";

	public static final String EVENT_ACTION_ARTICLE_VIEWED  = "Article Viewed";
	public static final String EVENT_ACTION_IMAGE_VIEWED    = "Image Viewed";
	public static final String EVENT_ACTION_MEDIA_PLAYED    = "Media Played";
	public static final String EVENT_ACTION_WEB_PAGE_VIEWED = "Web Page Viewed";
	public static final String EVENT_ACTION_SWIPE = "Swipe";
	
	public static final String EVENT_ACTION_SHARE_VIA_ANDROID = "Share via Android";

	public static final String UNKNOWN = "Unknown";
	
}
