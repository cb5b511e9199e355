/*
 * Collects a tester's username and password, requests the list of apps that account can use and
 * passes a non-empty list on to the app selection screen. On submit the password is hashed and
 * both credentials are saved in shared preferences. GetAppListTask then fetches and parses the
 * list off the main thread, and its onPostExecute either moves on or restores the form. Saved
 * credentials prefill the form on the next start without showing the stored hash.
 */
package com.obdaro.android.mln.tester;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.common.NetworkUtils;
import com.obdaro.android.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class TesterLoginActivity extends MLNBaseActivity {

    private static final String SALT1 = "SALT1_PLACEHOLDER";
    private static final String SALT2 = "SALT2_PLACEHOLDER";

    /**
     * Keys are built from the class's string form, which is "class " followed by the fully
     * qualified name, so they differ from the simple-name keys used elsewhere.
     */
    private static final String CACHED_USER_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_USER";
    private static final String CACHED_PASSWORD_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_PASSWORD";

    private EditText mUsernameEditText = null;
    private EditText mPasswordEditText = null;
    private Button mSubmitButton = null;
    private View mLoadingStatusView = null;
    private ProgressBar mProgressSpinner = null;
    private TextView mStatusTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tester_login_layout);

        mUsernameEditText = (EditText) findViewById(R.id.username);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        mSubmitButton = (Button) findViewById(R.id.submit);
        mLoadingStatusView = findViewById(R.id.loadingStatus);
        mProgressSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
        mStatusTextView = (TextView) findViewById(R.id.status);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(TesterLoginActivity.this);
        final SharedPreferences.Editor editor = prefs.edit();

        // When a username was saved, the form is prefilled so the user can resubmit it unchanged.
        if (prefs.contains(CACHED_USER_KEY)) {
            final String username = prefs.getString(CACHED_USER_KEY, null);
            // the key itself marks the field as holding the cached password hash
            final String password = CACHED_PASSWORD_KEY;

            mUsernameEditText.setText(username);
            mPasswordEditText.setText(password);
        }

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mUsernameEditText.getText().toString();
                // Only the copy placed in the URL is encoded; the raw text is what gets saved
                // below.
                username = URLEncoder.encode(username);
                final String enteredPass = mPasswordEditText.getText().toString();
                String password;

                // Text other than the marker is hashed twice: first sha1 of SALT1 plus the text,
                // then sha1 of that digest plus SALT2. If the user left the marker untouched, the
                // stored hash is reused, or an empty string if none was saved.
                if (!enteredPass.equals(CACHED_PASSWORD_KEY)) {
                    String tmp = StringUtils.sha1(SALT1 + mPasswordEditText.getText().toString());
                    password = StringUtils.sha1(tmp + SALT2);
                } else {
                    password = prefs.getString(CACHED_PASSWORD_KEY, "");
                }

                // The hash is saved before the request runs, so a failed login still replaces the
                // cached credentials.
                editor.putString(CACHED_USER_KEY, mUsernameEditText.getText().toString());
                editor.putString(CACHED_PASSWORD_KEY, password);
                editor.commit();

                String url = "https://mgmt.newsportal.example/MlnApps/auth_app_list/json_gzip/username:" + username + "/password:" + password;

                // Swaps the submit button for the progress views; onPostExecute restores the
                // button only when no apps come back.
                mSubmitButton.setVisibility(View.GONE);
                mLoadingStatusView.setVisibility(View.VISIBLE);
                mProgressSpinner.setVisibility(View.VISIBLE);
                mStatusTextView.setText(R.string.loading_status);
                GetAppListTask task = new GetAppListTask(TesterLoginActivity.this);
                TaskUtils.execute(task, url);

            }
        });

    }

    /**
     * Static and holding the activity weakly, so a running request does not keep a finished
     * activity in memory. The result is dropped if the activity is gone.
     */
    private static class GetAppListTask extends AsyncTask<String, Void, List<AppInfo>> {

        private WeakReference<TesterLoginActivity> wActivity = null;

        public GetAppListTask(TesterLoginActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        protected List<AppInfo> doInBackground(String... params) {
            String url = params[0];

            HttpURLConnection urlConnection = null;
            List<AppInfo> apps = null;
            try {
                try {
                    urlConnection = NetworkUtils.getHttpConnection(url);
                    Log.d(TAG, "App Info List Requested");
                    // Any status other than 200 leaves apps null, which becomes an empty list
                    // below.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConnection.getInputStream();

                        // The body is unzipped only when the server labels it gzip.
                        if ("gzip".equals(urlConnection.getContentEncoding())) {
                            is = new GZIPInputStream(is);
                        }
                        // parseList catches its own errors, so the catch below only sees
                        // connection and stream failures.
                        apps = AppInfo.parseList(is);
                        Log.d(TAG, "Found " + apps.size() + " apps");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                NetworkUtils.closeHttpConnectionQuietly(urlConnection);
            }
            // Guarantees a non-null result for onPostExecute.
            if (apps == null) {
                apps = Collections.emptyList();
            }

            return apps;
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            TesterLoginActivity activity = wActivity.get();
            if (activity != null) {
                if (result != null && !result.isEmpty()) {
                    Intent i = new Intent(activity, TesterAppSelectionActivity.class);
                    // The cast holds because a non-empty result always comes from parseList, which
                    // builds an ArrayList; the empty fallback never reaches this branch.
                    i.putExtra(TesterAppSelectionActivity.EXTRA_APP_LIST, (Serializable) result);
                    activity.startActivity(i);
                    activity.finish();
                } else {
                    // The loading status view stays visible so the no-results text shows in it.
                    activity.mProgressSpinner.setVisibility(View.GONE);
                    activity.mStatusTextView.setText(R.string.no_results_status);
                    activity.mSubmitButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private static final String TAG = TesterLoginActivity.class.getSimpleName();

}
