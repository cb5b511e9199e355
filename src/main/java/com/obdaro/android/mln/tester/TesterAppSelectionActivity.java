/*
 * Shows the apps received from the login screen, lets the user narrow them by name and opens the
 * chosen one. The last chosen app id is read from shared preferences to move that app to the top,
 * and it is written back on selection so the next visit starts with it first. The text watcher
 * swaps in a new adapter over a filtered copy of the reordered list. The click listener reads the
 * tapped item from whichever adapter is current.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TesterAppSelectionActivity extends MLNBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tester_app_list_layout);
        final Intent sourceIntent = getIntent();
        Bundle extras = sourceIntent.getExtras();
        // The list arrives as the Serializable extra put there by the login task, and it is
        // reordered in place below.
        List<AppInfo> apps = (List<AppInfo>) extras.getSerializable(EXTRA_APP_LIST);

        final ListView appList = (ListView) findViewById(R.id.app_list);

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        String lastUsedAppId = prefs.getString(LAST_USED_APP_ID_KEY, null);

        // Moves the last used app to position 0. If several entries share that id, all are removed
        // and only the last one found is put back, so duplicates collapse to one.
        if (lastUsedAppId != null) {
            AppInfo prevApp = null;
            //remove it if present
            Iterator<AppInfo> appInfoItr = apps.iterator();
            while (appInfoItr.hasNext()) {
                AppInfo ai = appInfoItr.next();
                if (lastUsedAppId.equals(ai.getId())) {
                    prevApp = ai;
                    appInfoItr.remove();
                }
            }
            //now add it to the start of the list.
            if (prevApp != null) {
                apps.add(0, prevApp);
            }
        }
        // Final copies so the anonymous listeners below can capture them.
        final List<AppInfo> baseApps = apps;
        final String lastAppId = lastUsedAppId;
        AppInfoAdapter adapter = new AppInfoAdapter(this, baseApps, lastAppId);
        appList.setAdapter(adapter);

        // text watcher
        final EditText searchEditText = (EditText) findViewById(R.id.search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reads the field's full text instead of the changed slice passed to the callback.
                int textlength = searchEditText.getText().length();
                List<AppInfo> reducedList = new ArrayList<AppInfo>(baseApps.size());

                // Filtering starts at two characters, and with zero or one the full list comes
                // back. Matching is a case-insensitive substring test, so typing "ne" keeps an app
                // named "Local News".
                if (textlength > 1) {
                    // this will clear the reduce list
                    reducedList.clear();

                    String searchText = searchEditText.getText().toString();

                    for (int i = 0; i < baseApps.size(); i++) {
                        String curAppName = baseApps.get(i).getName();
                        // Apps without a name never match a search.
                        if (curAppName != null) {
                            if (curAppName.toLowerCase().contains(searchText.toLowerCase())) {
                                reducedList.add(baseApps.get(i));
                            }
                        }
                    }

                    // re-init the list view
                    appList.setAdapter(new AppInfoAdapter(TesterAppSelectionActivity.this, reducedList, lastAppId));
                } else {
                    appList.setAdapter(new AppInfoAdapter(TesterAppSelectionActivity.this, baseApps, lastAppId));
                }
            }
        });

        // Click-event-listeners
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Stops a second tap from starting LoadingActivity twice before finish takes effect.
            // It is never reset because the activity closes.
            private boolean selected = false;//just to be safe

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (!selected) {
                    selected = true;
                    final Context context = view.getContext();

                    final AppInfo selectedApp = (AppInfo) adapterView.getItemAtPosition(position);

                    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved with commit, which writes synchronously, so the id is stored before
                    // the next screen starts.
                    editor.putString(LAST_USED_APP_ID_KEY, selectedApp.getId());
                    editor.commit();

                    Intent intent = new Intent(context, LoadingActivity.class);
                    intent.putExtra(LoadingActivity.EXTRA_SELECTED_APP_ID, selectedApp.getId());
                    context.startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Keys are prefixed with the class's simple name to keep them apart from other preference keys
     * and extras.
     */
    public static final String LAST_USED_APP_ID_KEY = TesterAppSelectionActivity.class.getSimpleName() + ".LAST_USED_APP_ID_KEY";
    public static final String EXTRA_APP_LIST = TesterAppSelectionActivity.class.getSimpleName() + ".EXTRA_APP_LIST";

}
