/*
 * Tests the settings screen reached from the front page's menu. `openSettings` launches the app,
 * `showSettings` opens the settings fragment, and `tap` clicks a list row by its title, so tests
 * can only tap rows the list has laid out. Weather updates posted on the services bus are queued
 * by `onWeatherUpdated` and taken oldest first by `awaitWeather`. Pings and outside intents are
 * read from the host and server.
 */
package com.obdaro.android.mln.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.obdaro.android.mln.weather.WeatherUnit;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends MlnTestCase {
    /**
     * Filled by `onWeatherUpdated` and emptied from the front by `awaitWeather`.
     */
    private final List<WeatherUpdatedEvent> mWeather = new ArrayList<WeatherUpdatedEvent>();
    private FrontPageActivity mFrontPage;
    private SettingsFragment mSettings;

    @Subscribe
    public void onWeatherUpdated(WeatherUpdatedEvent event) {
        // Events without weather data are dropped, so `awaitWeather` returns only updates it can
        // read a place or temperature from.
        if (event.getWeatherData().isPresent()) {
            mWeather.add(event);
        }
    }

    @Test
    public void unitsAndPostalCodeChosenInTheListRefetchTheWeather() {
        openSettings();
        ((MobileLocalNews) host.application()).getServicesBus().register(this);
        assertEquals("Minneapolis, MN", place(awaitWeather()));

        tap(R.string.weather_units);
        // Item 2 of the units dialog is the metric choice, as the returned update's units show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        WeatherUpdatedEvent update = awaitWeather();
        assertEquals(WeatherUnit.METRIC, update.getUnits());
        assertEquals("10", update.getWeatherData().get().getCurrentConditions().getTemp());

        tap(R.string.use_current_location);
        // This row produces its own weather update; it is taken off the queue so that the next
        // wait reads the postal code's result.
        awaitWeather();
        enterPostalCode("55802");
        update = awaitWeather();
        assertEquals("Duluth, MN", place(update));
        assertFalse(update.useDeviceLocation());

        // Back on the front page (Back pops the settings; Robolectric's onBackPressed would only finish),
        // its weather tile shows the new weather at once.
        mFrontPage.getFragmentManager().popBackStackImmediate();
        host.run(100);
        // The front page list is searched for the new place and for the temperature "5°".
        assertNotNull(findText(mFrontPage.findViewById(R.id.list), "Duluth, MN"));
        assertNotNull(findText(mFrontPage.findViewById(R.id.list), "5\u00B0"));

        // A cleared postal code goes back to the device location.
        showSettings();
        enterPostalCode("");
        // An empty postal code sends the next update back to the device location.
        assertTrue(awaitWeather().useDeviceLocation());
    }

    @Test
    public void pushCheckboxOptsOutAndInAndTellsTheServer() {
        openSettings();
        final CheckBoxPreference push = (CheckBoxPreference) mSettings.findPreference("pref_key_notification_checkbox");
        assertTrue(push.isChecked());

        tap(R.string.receive_push_notifications);
        assertFalse(push.isChecked());
        // After opting out, `PushUtils` reports a stored opt-in status of 2.
        assertEquals(2, PushUtils.getOptInStatus(prefs()));
        // The opt-out must reach the server as a register ping with `opt_in=0`.
        assertTrue(awaitPing("/push/register?").contains("opt_in=0"));

        tap(R.string.receive_push_notifications);
        assertTrue(push.isChecked());
        final String registered = awaitPing("opt_in=1");
        assertNotNull(registered);
        // Opting back in sends the registration id stored under `GCM_PUSH_REG_ID`.
        assertTrue(registered.contains("registration_id=" + prefs().getString(AppSettings.GCM_PUSH_REG_ID, null)));
    }

    @Test
    public void shareSupportTermsAndPrivacyRowsHandTheirLinksToOtherApps() {
        openSettings();
        tap(R.string.share_app);
        tap(R.string.contact_support);
        tap(R.string.terms_of_service);
        tap(R.string.privacy_policy);

        final List<Intent> outside = host.outsideIntents();
        // Each of the four rows hands exactly one intent outside the app, in tap order: a chooser
        // for sharing, then the support, terms and privacy links.
        assertEquals(4, outside.size());
        assertEquals(Intent.ACTION_CHOOSER, outside.get(0).getAction());
        // The share intent is the one wrapped inside the chooser's `EXTRA_INTENT`.
        final Intent share = outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read the Stand-in News app", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Check out the Stand-in News app", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://static.news.example/pages/support.html", outside.get(1).getDataString());
        assertEquals("http://static.news.example/pages/terms.html", outside.get(2).getDataString());
        assertEquals("http://static.news.example/pages/privacy.html", outside.get(3).getDataString());
        // None of the links replaces the front page inside the app.
        assertTrue(host.top() instanceof FrontPageActivity);
    }

    @Test
    public void aboutShowsTheBuildAndItsLogoOpensTheSiteOrInDebugModeTheDebugScreen() {
        openSettings();
        tap(R.string.pref_key_about_app_information);
        final AboutActivity about = host.runUntil(AboutActivity.class, 5000);
        assertEquals("Version " + MobileLocalNews.getAppVersion(), text(about.findViewById(R.id.appVersionText)));
        // The build line is the build date and the first 10 characters of the build revision;
        // `substring` throws if the revision is shorter.
        assertEquals(about.getString(R.string.build_date) + ", " + about.getString(R.string.build_rev).substring(0, 10),
                text(about.findViewById(R.id.appBuildText)));

        final View logo = about.findViewById(R.id.doappBranding);
        logo.performClick();
        host.run(100);
        // A plain click on the logo before debug mode is the first outside intent of this test.
        assertEquals("http://www.company.example", host.outsideIntents().get(0).getDataString());

        // A long click turns on debug mode, after which the same logo click opens the debug screen
        // instead of the site.
        assertTrue(logo.performLongClick());
        assertEquals("Entering debug mode!", ShadowToast.getTextOfLatestToast());
        logo.performClick();
        final DebugActivity debug = host.runUntil(DebugActivity.class, 5000);
        // The debug screen shows the current session id as the run id.
        assertEquals(MLNSession.getExistingInstance(debug).getSessionId(), text(debug.findViewById(R.id.runIdDisplay)));

        debug.finish();
        host.runUntil(AboutActivity.class, 5000);
        // A second long click, back on the about screen, turns debug mode off again.
        assertTrue(logo.performLongClick());
        assertFalse(MLNSession.getExistingInstance(about).inDebugMode());
    }

    /** Starts the app and opens Settings from the front page's menu. */
    private void openSettings() {
        mFrontPage = launchUntil(FrontPageActivity.class);
        showSettings();
    }

    private void showSettings() {
        // The menu is built by the activity itself and its settings item is chosen by title, the
        // same path a user's menu selection takes.
        final RoboMenu menu = new RoboMenu(mFrontPage);
        mFrontPage.onCreateOptionsMenu(menu);
        assertTrue(mFrontPage.onOptionsItemSelected(menu.findMenuItem(mFrontPage.getString(R.string.settings_menu))));
        host.run(200);
        // The settings fragment replaces the activity's content view.
        mSettings = (SettingsFragment) mFrontPage.getFragmentManager().findFragmentById(android.R.id.content);
        // A laid-out row is required, because `tap` clicks on the row views rather than on adapter
        // items.
        assertTrue(((ListView) mSettings.getView().findViewById(android.R.id.list)).getChildCount() > 0);
    }

    /** Taps the row of the settings list with this title. */
    private void tap(int titleId) {
        final ListView list = (ListView) mSettings.getView().findViewById(android.R.id.list);
        final String title = mSettings.getString(titleId);
        for (int i = 0; i < list.getCount(); i++) {
            final Object item = list.getItemAtPosition(i);
            // `String.valueOf` turns a null title into "null", so a row without a title never
            // matches.
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                // The child index is the adapter position minus the first visible position. With
                // row 3 first visible, position 5 is child 2; a row scrolled off screen has no
                // child view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                host.run(100);
                return;
            }
        }
        throw new AssertionError(title + " is not in the settings list");
    }

    private void enterPostalCode(String postalCode) {
        tap(R.string.enter_zip_code);
        ((EditTextPreference) mSettings.findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC)).getEditText().setText(postalCode);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    /** The next weather that comes with data; fails after 10 s. */
    private WeatherUpdatedEvent awaitWeather() {
        // Returns at once if an update is already queued; otherwise waits up to 500 rounds of 20.
        for (int i = 0; i < 500 && mWeather.isEmpty(); i++) {
            host.run(20);
        }
        if (mWeather.isEmpty()) {
            throw new AssertionError("No weather");
        }
        // Removing from the front keeps updates in arrival order across calls.
        return mWeather.remove(0);
    }

    private static String place(WeatherUpdatedEvent update) {
        // Only called on queued updates, which always carry weather data, so `get()` has a value.
        return update.getWeatherData().get().getRequest().getLocation().getFullName();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
