/*
 * Shows the current location name, temperature and condition icon from weather events on the app
 * bus, or a no-weather image if nothing usable arrives in time. The constructor inflates the
 * layout, queues a HIDE_PERM message for 20 seconds later, and creates a bus watcher with this
 * view as its delegate; the watcher is registered only while the view is attached to a window. A
 * weather event stores its data and queues UPDATE_WEATHER, so the views are filled by the handler
 * rather than inside the event call. A successful fill cancels the pending HIDE_PERM, and a fill
 * after the timeout hides the no-weather image again.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.bus.services.ServiceBusWatcher;
import com.obdaro.android.mln.bus.services.SettingsUpdatedEvent;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.views.OutlineSpan;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Optional;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;

public class WeatherPanelView extends RelativeLayout implements ServiceBusWatcher.ServiceBusWatcherDelegate {
  private static final String TAG = WeatherPanelView.class.getSimpleName();

  /**
   * Condition to hide the progress indicator perminently.
   */
  private static final int HIDE_PERM = 1;

  /**
   * Condition to check new weather conditions.
   */
  private static final int UPDATE_WEATHER = 2;

  /**
   * Delay in milliseconds to wait before we hide perminently.
   */
  private static final int HIDE_DELAY = 20000;

  /**
   * TextView holding the location name.
   */
  private TextView mLocationNameText = null;

  /**
   * TextView holding the current temprature.
   */
  private TextView mCurrentTempText = null;

  /**
   * ImageView holding the current condition icon.
   */
  private ImageView mConditionImage = null;

  /**
   * ImageView to display when no weather is available
   */
  private ImageView mNoWeather = null;

  /**
   * ProgressBar to indicate updates are happening.
   */
  private ProgressBar mLoadingSpinner = null;

  /**
   * Our work handler that hides the loading spinner and updates the weather display.
   */
  private WeatherPanelHandler mHandler = null;

  /**
   * Latest data from an event that carried weather; it is read only when UPDATE_WEATHER is
   * handled, so if it is replaced between the post and the handling, the newest value is the one
   * shown.
   */
  private WeatherLocationData mWeatherData;
  private ServiceBusWatcher mServiceWatcher;

  public WeatherPanelView(Context context, AttributeSet attributes) {
    super(context, attributes);
    // In a layout editor preview only a placeholder is drawn and mHandler and mServiceWatcher stay
    // null, which is why the attach and detach hooks check the watcher for null.
    if (!isInEditMode()) {
      LayoutInflater.from(context).inflate(R.layout.weather_widget, this, true);
      mLocationNameText = (TextView) findViewById(R.id.locationName);
      mCurrentTempText = (TextView) findViewById(R.id.currentTemp);
      mLoadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
      mConditionImage = (ImageView) findViewById(R.id.conditionImage);
      mNoWeather = (ImageView) findViewById(R.id.noWeather);

      // The handler binds to the looper of the thread building the view; the delayed HIDE_PERM
      // acts as a 20 second timeout that swaps the spinner for the no-weather image unless
      // updateWeatherDisplay removes it first.
      mHandler = new WeatherPanelHandler(this);
      mHandler.sendEmptyMessageDelayed(HIDE_PERM, HIDE_DELAY);
      mServiceWatcher = new ServiceBusWatcher(this);
    } else {
      setupEditMode(context);
    }
  }

  /**
   * The panel listens on the app-wide bus only while it is in a window, so the bus neither keeps
   * a closed screen's panel nor updates it.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mServiceWatcher != null) {
      getServiceBus().register(mServiceWatcher);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (mServiceWatcher != null) {
      getServiceBus().unregister(mServiceWatcher);
    }
    super.onDetachedFromWindow();
  }

  /**
   * Used during editmode of the app to draw something placeholder when viewed in editmode.
   *
   * @param context
   */
  private void setupEditMode(Context context) {
    setBackgroundColor(0xFF4E4E4E);
    TextView tv = new TextView(context);
    tv.setTextColor(Color.WHITE);
    tv.setText("Weather");
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    addView(tv, params);
  }

  @Override
  public void processSettingsUpdatedEvent(SettingsUpdatedEvent event) {
  }

  @Override
  public void processLocationUpdatedEvent(LocationUpdatedEvent event) {
  }

  @Override
  public void processWeatherUpdatedEvent(WeatherUpdatedEvent event) {
    Log.d(TAG, "Received a weather updated event.  retrieving weather conditions:");
    Optional<WeatherLocationData> data = event.getWeatherData();
    // An event without data leaves the last shown weather, and any pending timeout, untouched.
    if (data.isPresent()) {
      mWeatherData = data.get();
      // Several events before the handler runs each queue a message; the first one handled with a
      // location name removes the rest, since they would redraw the same mWeatherData.
      mHandler.sendEmptyMessage(UPDATE_WEATHER);
    }
  }

  private void updateWeatherDisplay() {
    Context context = this.getContext();
    String loc = mWeatherData.getRequest().getLocation().getFullName();
    String temp = mWeatherData.getCurrentConditions().getTemp();
    String imgUrl = mWeatherData.getCurrentConditions().getIcon().getSmallLowResUrl();

    Log.d(TAG, "Updaing weather ui. Location: " + loc + ", Temp: " + temp + ", ImageUrl: " +
        imgUrl);

    // A null location name counts as no usable weather: nothing on screen changes and a pending
    // HIDE_PERM still fires on schedule.
    if (loc != null) {
      // Cancels the timeout so it cannot cover a filled panel with the no-weather image.
      mHandler.removeMessages(HIDE_PERM);
      mHandler.removeMessages(UPDATE_WEATHER);
      Spanned location = OutlineSpan.outlineTitle(loc);
      mLocationNameText.setText(location);
      String tStr = context.getString(R.string.temperature_format, temp);
      Spanned temperature = OutlineSpan.outlineTitle(tStr);
      mCurrentTempText.setText(temperature);
      DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .build();

      // The icon is fetched asynchronously by the shared image loader and kept in its memory
      // cache, so a repeated update with the same URL can reuse it.
      ImageLoader imageLoader = ImageLoader.getInstance();
      imageLoader.displayImage(imgUrl, mConditionImage, options);
      mLocationNameText.setVisibility(View.VISIBLE);
      mCurrentTempText.setVisibility(View.VISIBLE);
      mConditionImage.setVisibility(View.VISIBLE);
      mNoWeather.setVisibility(View.GONE);
      mLoadingSpinner.setVisibility(View.GONE);
    }
  }

  /**
   * Static with a weak reference so queued messages, including the 20 second HIDE_PERM, do not
   * keep a discarded panel alive; once the panel is collected, each message does nothing.
   */
  private static class WeatherPanelHandler extends Handler {
    WeakReference<WeatherPanelView> mParent = null;

    public WeatherPanelHandler(WeatherPanelView parent) {
      mParent = new WeakReference<WeatherPanelView>(parent);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == HIDE_PERM) {
        View v = mParent.get();
        if (v != null) {
          ProgressBar bar = (ProgressBar) v.findViewById(R.id.loadingSpinner);
          bar.setVisibility(View.GONE);
          ImageView noWeather = (ImageView) v.findViewById(R.id.noWeather);
          noWeather.setVisibility(View.VISIBLE);
        }
      } else if (msg.what == UPDATE_WEATHER) {
        WeatherPanelView v = mParent.get();
        if (v != null) {
          v.updateWeatherDisplay();
        }
      }
    }
  }

  private Bus getServiceBus() {
    return ((MobileLocalNews) getContext().getApplicationContext()).getServicesBus();
  }
}
