/*
 * Checks the tester flow under a build whose app_id string reads "1042". A wrong password leaves
 * the login screen showing the no-results status, and a second login opens app selection. Typing
 * in the search box filters the app list and clearing it restores the list. Picking the second app
 * loads the front page, after which the app id and the stored app name belong to the picked app.
 */
package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric starts TestBuild as the application for every test in this class, so resource
 * strings are read through the wrapper built in getResources.
 */
@Config(application = TesterTest.TestBuild.class)
public class TesterTest extends MlnTestCase {
    /** The app built for testers: its app_id resource is 1042. */
    public static class TestBuild extends MobileLocalNews {
        private Resources mResources;

        @Override
        public Resources getResources() {
            // The wrapper is built on the first call and cached, so every caller after that gets
            // the same instance.
            if (mResources == null) {
                final Resources resources = super.getResources();
                // It copies the real assets, display metrics and configuration so other lookups
                // resolve as before. Only getString(int) is overridden, so a read through getText
                // or a formatted getString still sees the real value.
                mResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // For example, getString(R.string.app_id) gives "1042", and any other id
                        // falls through to the normal lookup.
                        return id == R.string.app_id ? "1042" : super.getString(id);
                    }
                };
            }
            return mResources;
        }
    }

    @Test
    public void testerLogsInSearchesTheAppsAndLoadsThePickedOne() {
        final TesterLoginActivity login = launchUntil(TesterLoginActivity.class);
        final TextView status = (TextView) login.findViewById(R.id.status);
        logIn(login, "tester", "wrong");
        // Polls for up to 500 rounds of host.run(20) and stops early once the status shows the
        // no-results message. The assertion below fails if that text never came.
        for (int i = 0; i < 500 && !login.getString(R.string.no_results_status).equals(status.getText().toString()); i++) {
            host.run(20);
        }
        assertEquals(login.getString(R.string.no_results_status), status.getText().toString());

        // The second login, with another password, is expected to reach the selection screen
        // within the 10000 passed to runUntil. assertNotNull checks that it did.
        logIn(login, "tester", "stand-in");
        final TesterAppSelectionActivity selection = host.runUntil(TesterAppSelectionActivity.class, 10000);
        assertNotNull(selection);
        final ListView apps = (ListView) selection.findViewById(R.id.app_list);
        final EditText search = (EditText) selection.findViewById(R.id.search);
        search.setText("week");
        host.run(100);
        assertEquals(Arrays.asList("Stand-in Weekly"), names(apps));
        search.setText("");
        host.run(100);
        assertEquals(Arrays.asList("Stand-in News", "Stand-in Weekly"), names(apps));

        apps.performItemClick(apps.getChildAt(1), 1, apps.getItemIdAtPosition(1));
        assertNotNull(host.runUntil(FrontPageActivity.class, 20000));
        // After loading, the reported id is "1002" rather than the build's "1042", and the picked
        // name is saved under APP_NAME_KEY.
        assertEquals("1002", MobileLocalNews.getAppId());
        assertEquals("Stand-in Weekly", prefs().getString(AppSettings.APP_NAME_KEY, null));
    }

    private void logIn(TesterLoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Only starts the login. Callers poll afterwards for the outcome.
        login.findViewById(R.id.submit).performClick();
    }

    /** The app names the list shows. */
    private static List<String> names(ListView apps) {
        final List<String> names = new ArrayList<String>();
        // Reads the row views currently laid out, not the adapter, so rows off screen are left
        // out. Each row must hold an appName TextView.
        for (int i = 0; i < apps.getChildCount(); i++) {
            names.add(((TextView) apps.getChildAt(i).findViewById(R.id.appName)).getText().toString());
        }
        return names;
    }
}
