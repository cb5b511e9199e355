/*
 * Shows weather as one horizontal row: a current-conditions block, then one small block per daily
 * forecast. setWeather fills the current block, makes the number of daily blocks match the
 * forecast list, fills each one and then requests a layout pass. The current block is inflated
 * once and stays child 0, so every daily helper shifts child indexes by one. Icons load through
 * the shared ImageLoader singleton with one set of display options.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.data.WeatherCurrentConditions;
import com.obdaro.android.mln.weather.data.WeatherDailyEntry;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.obdaro.android.mln.weather.data.WeatherSampledLocation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class WeatherWidget extends LinearLayout {

    private View mCurrentView;
    private ImageView mCurrentIcon;
    private TextView mCurrentHigh;
    private TextView mCurrentLocation;

    /**
     * One set of options is shared by every widget and every icon. Images are cached in memory and
     * on disk, scaled exactly to the target view, and decoded as RGB_565 bitmaps, which use two
     * bytes per pixel and have no alpha.
     */
    private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

    public WeatherWidget(Context context) {
        super(context);
        // Each constructor sets horizontal orientation after super has read the XML attributes, so
        // any orientation given in XML is replaced.
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public WeatherWidget(Context context, AttributeSet attr) {
        super(context, attr);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public WeatherWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setWeather(WeatherLocationData weatherLocationData) {
        // The current view must be set up first, because on the first call it creates child 0 and
        // the daily helpers count and index on that basis. A null for the data, its conditions,
        // request, icon or daily list throws NullPointerException.
        setUpCurrentView(weatherLocationData.getCurrentConditions(), weatherLocationData.getRequest());
        setUpDailyViews(weatherLocationData.getDailyForecasts());
        requestLayout();
    }

    private void setUpCurrentView(WeatherCurrentConditions currentConditions, WeatherSampledLocation observedLocation) {
        if (mCurrentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // With attachToRoot set to true, inflate adds the layout to this widget and returns
            // the widget itself, so this field only marks that inflation happened. The layout must
            // add exactly one child.
            mCurrentView = inflater.inflate(R.layout.weather_widget_current, this, true);
            mCurrentIcon = (ImageView) findViewById(R.id.currentIcon);
            mCurrentHigh = (TextView) findViewById(R.id.currentHigh);
            mCurrentLocation = (TextView) findViewById(R.id.currentLocation);
        }
        // A degree sign is appended, so "72" becomes "72°". The unit is not shown.
        String currentHigh = currentConditions.getTemp() + "\u00B0";
        // The name comes from the requested location, not the observed one.
        String currentLocation = observedLocation.getLocation().getFullName();
        String currentIconUrl = currentConditions.getIcon().getLargeHighResUrl();

        mCurrentHigh.setText(currentHigh);
        mCurrentLocation.setText(currentLocation);
        ImageLoader loader = ImageLoader.getInstance();
        loader.displayImage(currentIconUrl, mCurrentIcon, mDefaultDisplayOptions);
        mCurrentIcon.setTag(currentIconUrl);
    }


    private void setUpDailyViews(List<WeatherDailyEntry> dailyForecasts) {
        // For example, with 3 daily views and 5 forecasts, the first loop appends 2 new views. A
        // later call with 2 forecasts makes the second loop drop views from the end until 2
        // remain.
        while (getDailyViewCount() < dailyForecasts.size()) {
            View dailyView = LayoutInflater.from(getContext()).inflate(R.layout.weather_widget_daily, this, false);
            addView(dailyView);
        }
        while (getDailyViewCount() > dailyForecasts.size()) {
            removeDailyViewAt(getDailyViewCount() - 1);
        }

        for (int i = 0; i < dailyForecasts.size(); i++) {
            View dailyView = getDailyViewAt(i);
            TextView dayOfWeekTextView = (TextView) dailyView.findViewById(R.id.dayOfWeek);
            TextView dailyHighTextView = (TextView) dailyView.findViewById(R.id.dailyHigh);
            ImageView dailyIconImageView = (ImageView) dailyView.findViewById(R.id.dailyIcon);

            WeatherDailyEntry dailyForecast = dailyForecasts.get(i);

            String dayOfWeek = dailyForecast.getTitleShort().toUpperCase();
            String dailyHigh = dailyForecast.getTempHigh();
            String dailyIconUrl = dailyForecast.getIcon().getSmallHighResUrl();

            dayOfWeekTextView.setText(dayOfWeek);
            dailyHighTextView.setText(dailyHigh);
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(dailyIconUrl, dailyIconImageView, mDefaultDisplayOptions);
            dailyIconImageView.setTag(dailyIconUrl);
        }
    }

    private int getDailyViewCount() {
        // Subtract one for the current view
        return getChildCount() - 1;
    }

    private View getDailyViewAt(int i) {
        // Index offset by one for the current view
        return getChildAt(i + 1);
    }

    private void removeDailyViewAt(int i) {
        // This guard stops the current-conditions child at index 0 from being removed.
        if (getDailyViewCount() > 0) {
            // Index offset by one for the current view
            removeViewAt(i + 1);
        }
    }
}
