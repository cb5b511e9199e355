/*
 * Front-page item showing a weather widget inside a horizontal scroll view with its scroll bar
 * hidden. It keeps the latest weather data and a weak reference to the last widget it built or
 * filled. updateWeather uses that reference to push data while the view lives, and
 * updateViewForItem applies the stored data to recycled views.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.obdaro.android.mln.weather.WeatherWidget;
import com.obdaro.android.mln.weather.data.WeatherLocationData;

import java.lang.ref.WeakReference;

public class WeatherFrontPageItem extends  FrontPageItem {
    public static int TYPE_ID = 4;
    public static String ID = "-20000";

    /**
     * Starts as a reference to null, so get() can be called before any view exists.
     */
    private WeakReference<WeatherWidget> wWidget;
    private WeatherLocationData mWeatherData;


    public WeatherFrontPageItem() {
        super(ID, TYPE_ID);
        wWidget = new WeakReference<WeatherWidget>(null);
    }

    @Override
    public View createViewForItem(Context context) {
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        hsv.setHorizontalScrollBarEnabled(false);
        WeatherWidget view = new WeatherWidget(context);
        wWidget = new WeakReference<WeatherWidget>(view);
        hsv.addView(view);
        return hsv;
    }

    @Override
    public void updateViewForItem(View v) {
        // Relies on the layout from createViewForItem, where the widget is the scroll view's only
        // child.
        WeatherWidget widget = (WeatherWidget) ((HorizontalScrollView) v).getChildAt(0);
        wWidget = new WeakReference<WeatherWidget>(widget);
        // With no data yet, a recycled widget keeps whatever it showed before.
        if(mWeatherData != null) {
            widget.setWeather(mWeatherData);
        }
    }

    public static WeatherFrontPageItem create()
    {
        return new WeatherFrontPageItem();
    }

    /**
     * Stored data is applied on the next updateViewForItem. It is pushed at once only if the widget
     * last filled is still reachable.
     */
    public void updateWeather(WeatherLocationData data) {
        this.mWeatherData = data;
        if(mWeatherData != null && wWidget.get() != null) {
            wWidget.get().setWeather(mWeatherData);
        }
    }

}
