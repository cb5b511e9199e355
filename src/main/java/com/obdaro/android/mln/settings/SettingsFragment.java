/*
 * Shows the preference screen inflated from the preferences XML, backed by the app's private
 * shared-preferences file, and turns user edits into app actions. onCreate points the preference
 * manager at that file before inflating, then sets up the notification and weather sections, which
 * both need the inflated hierarchy. Push checkbox changes go to PushUtils opt-in or opt-out.
 * Weather unit, postal code and device-location changes become events posted on the application's
 * services bus.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.ChangeWeatherUnitsEvent;
import com.obdaro.android.mln.weather.OverrideWeatherLocationEvent;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.obdaro.android.mln.weather.WeatherUnit;
import com.google.common.base.Strings;
import com.squareup.otto.Bus;

/**
 * This is the fragment responsible for displaying the application preferences. The MLN SDK uses this
 * to control various settings in the SDK including opting in or out of push notifications as well as the
 * weather units and weather location.
 */
public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called, which is where the menu is cleared.
        setHasOptionsMenu(true);

        final Context context = getActivity().getApplicationContext();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        // Name and mode must be set before addPreferencesFromResource, so the inflated preferences
        // load and save their values in the file named by SHARED_PREFS_NAME rather than the
        // default preferences file.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferences);

        setupNotificationPreferences(prefs);
        setupWeatherPreferences(prefs);
    }

    /**
     * If push is enabled for the app, the checkbox shows the stored opt-in status and toggles are
     * sent to PushUtils. Otherwise the whole notification category is removed from the root
     * screen, so the user never sees it.
     */
    private void setupNotificationPreferences(final SharedPreferences prefs) {
        final boolean pushEnabledForApp = PushUtils.isPushEnabledForApp(prefs);

        //push enable checkbox
        final CheckBoxPreference pref = (CheckBoxPreference)getPreferenceManager().findPreference(
                "pref_key_notification_checkbox");
        if(pushEnabledForApp) {
            // Only an opt-in status equal to 2 leaves the box unchecked; any other status shows it
            // checked.
            final boolean optedOut = PushUtils.getOptInStatus(prefs) == 2;
            pref.setChecked(!optedOut);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    Context context = getActivity().getApplicationContext();
                    MLNSession mlnSession = MLNSession.getExistingInstance(context);
                    MobileLocalNews mln = (MobileLocalNews)getActivity().getApplicationContext();
                    // A checkbox reports its new state as a Boolean: true opts in, false opts out.
                    if((Boolean)o) {
                        PushUtils.optIn(prefs, context, mlnSession, mln);
                    } else {
                        PushUtils.optOut(prefs, context, mlnSession, mln);
                    }
                    // Returning true accepts the change, so the checkbox stores its new state.
                    return true;
                }
            });
        } else {
            //hide the notification settings
            PreferenceCategory notificationCategory = (PreferenceCategory)getPreferenceManager().findPreference(
                    getString(R.string.pref_key_notification_key));
            PreferenceScreen rootScreen = (PreferenceScreen)getPreferenceManager().findPreference(
                    getString(R.string.pref_key_preference_screen));
            // Removing the category also removes the checkbox inside it, which is why the listener
            // is only attached in the other branch.
            rootScreen.removePreference(notificationCategory);
        }
    }

    /**
     * Wires three weather preferences: the unit list, the override postal code and the
     * use-device-location checkbox. The checkbox's state decides whether the postal code field can
     * be edited.
     */
    private void setupWeatherPreferences(SharedPreferences prefs) {
        final PreferenceManager preferenceManager = getPreferenceManager();
        assert preferenceManager != null;
        final ListPreference weatherUnitsPreference = (ListPreference)preferenceManager.findPreference(WeatherConditionsService.SETTING_WEATHER_UNITS);
        assert weatherUnitsPreference != null;
        weatherUnitsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The selected entry value is converted to a WeatherUnit and posted. Returning
                // true lets the list save the raw string.
                final WeatherUnit unit = WeatherUnit.fromString(newValue.toString());
                Log.d(TAG, "Set the weather unit to "+newValue.toString()+" which means a unit of "+unit);
                postWeatherUnit(unit);
                return true;
            }
        });


        final EditTextPreference zipCodeOverridePreference = (EditTextPreference)preferenceManager.findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);

        //default the override to the app's postal code when no override is stored
        String existingZipcodeOverride = getPreferenceScreen().getSharedPreferences().getString(WeatherConditionsService.SETTING_OVERRIDE_PC, "");
        if(Strings.isNullOrEmpty(existingZipcodeOverride)) {
            String appDefaultZipcode = getPreferenceScreen().getSharedPreferences().getString(AppSettings.DEFAULT_ZIPCODE_KEY, "");
            // A default value applies only when the preference is inflated, so the text is set.
            zipCodeOverridePreference.setText(appDefaultZipcode);
        }

        assert zipCodeOverridePreference != null;
        // Clearing the field switches the app to device location. USE_DEVICE_LOCATION is forced
        // true, and the event is posted with device location on. A non-empty code, such as
        // "10001", is posted together with whatever device-location flag is currently stored.
        zipCodeOverridePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Context context = getActivity().getApplicationContext();
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                // The change listener runs before the new value is saved, so the new code comes
                // from newValue, not from prefs.
                final String overridePostalCode = (String) newValue;
                final boolean useDeviceLocation = WeatherConditionsService.shouldUseDeviceLocation(context);
                Log.d(TAG, "Set the postal code to " + overridePostalCode + " shouldOverrideDeviceLocation was set to " + useDeviceLocation);
                if (Strings.isNullOrEmpty(overridePostalCode)) {
                    if (!useDeviceLocation) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(WeatherConditionsService.USE_DEVICE_LOCATION, true);
                        // commit writes synchronously, so the flag is already stored when the
                        // event below is posted.
                        editor.commit();
                    }
                    postWeatherOverride(true, "unused");
                } else {
                    postWeatherOverride(useDeviceLocation, overridePostalCode);
                }
                return true;
            }
        });

        final CheckBoxPreference useDeviceLocationPreference = (CheckBoxPreference)preferenceManager.findPreference(WeatherConditionsService.USE_DEVICE_LOCATION);
        assert useDeviceLocationPreference != null;
        // The override field starts enabled only when the checkbox is unchecked.
        if(useDeviceLocationPreference.isChecked()){
            zipCodeOverridePreference.setEnabled(false);
        } else {
            zipCodeOverridePreference.setEnabled(true);
        }
        // A checkbox click toggles and stores the new state before this listener runs. The handler
        // then rereads the stored override code and the device-location flag. It enables the
        // override field only when device location is off, and posts both values as one override
        // event.
        useDeviceLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getActivity().getApplicationContext();
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                String overridePostalCode = prefs.getString(WeatherConditionsService.SETTING_OVERRIDE_PC, "");
                Boolean useDeviceLocation = WeatherConditionsService.shouldUseDeviceLocation(context);
                //disable the override postal code preference depending on context

                Preference pref = findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
                assert pref != null;
                if(useDeviceLocation){
                    Log.d(TAG, "We are using device location so we are disabling the useDeviceLocation postal code");
                    pref.setEnabled(false);
                } else {
                    Log.d(TAG, "We are NOT using device location so we are enabling the useDeviceLocation postal code");
                    pref.setEnabled(true);
                }
                postWeatherOverride(useDeviceLocation, overridePostalCode);
                return true;
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // Sets a white background on the view the preference list is shown in.
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the options menu, so none show while this fragment is
        // displayed.
        menu.clear();
    }

    /**
     * Wraps the unit in a ChangeWeatherUnitsEvent and posts it on the services bus.
     */
    private void postWeatherUnit(WeatherUnit unit) {
        final ChangeWeatherUnitsEvent unitsEvent = ChangeWeatherUnitsEvent.builder()
                .units(unit)
                .build();
        getServicesBus().post(unitsEvent);
    }

    /**
     * Used by both the postal-code and device-location listeners, so both send the same event type
     * carrying the flag and the code.
     */
    private void postWeatherOverride(boolean useDeviceLocation, String overridePostalCode) {
        final OverrideWeatherLocationEvent overrideEvent = OverrideWeatherLocationEvent.builder()
                .useDeviceLocation(useDeviceLocation)
                .postalCode(overridePostalCode)
                .build();
        getServicesBus().post(overrideEvent);
    }

    /**
     * The application context is cast to MobileLocalNews, so the app must run with that as its
     * Application class.
     */
    public Bus getServicesBus() {
        return ((MobileLocalNews) getActivity().getApplicationContext()).getServicesBus();
    }

}
