/*
 * Keeps the three newest ad events and the three newest other events as strings, skipping internal
 * activity events. After each kept event it rebuilds a JSON object with app id, app name and phone
 * model plus both event lists, and sets it as the Crittercism crash metadata. startSession reads a
 * boolean resource that can switch all of this off.
 */
package com.obdaro.android.mln.session.events;

import android.content.Context;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrittercismRecorder extends BaseEventRecorder {
	private static final String TAG = CrittercismRecorder.class.getSimpleName();

	private static final String APP_ID = "app_id";
	private static final String APP_NAME = "app_name";
	private static final String PHONE = "phone";
    private static final String AD_EVENTS = "ad_event";
    private static final String MLN_EVENTS = "mln_event";

	/**
	 * Each queue holds at most three entries, oldest at the head, because onEvent trims it after
	 * every add.
	 */
	protected LinkedList<String> mAdEventQueue = new LinkedList<String>();
	protected LinkedList<String> mMlnEventQueue = new LinkedList<String>();

    /**
     * Starts true, so events that arrive before startSession are still recorded.
     */
    private boolean enableMonitor = true;
	
	@Override
	public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
		super.startSession(context, appName, appVersion, info);
        enableMonitor = context.getResources().getBoolean(R.bool.enable_crash_monitor);
	}

	@Override
	public void onEvent(Event event) {
        if (enableMonitor) {
            if (event instanceof AdEvent) {
                mAdEventQueue.add(event.toString());
                // A fourth add makes the size 4, and poll drops the head, which is the oldest
                // event.
                if (mAdEventQueue.size() > 3) {
                    mAdEventQueue.poll();
                }
            } else if (event instanceof InternalActivityEvent) {
                // Internal events return early, so they neither enter a queue nor refresh the
                // metadata.
                return;
            } else {
                mMlnEventQueue.add(event.toString());
                if (mMlnEventQueue.size() > 3) {
                    mMlnEventQueue.poll();
                }
            }

            try {
                // Built anew on every event, so the metadata always matches the current queue
                // contents.
                JSONObject metadata = generateBaseMetadata();
                metadata = addEventsToMetadata(metadata, mAdEventQueue, AD_EVENTS);
                metadata = addEventsToMetadata(metadata, mMlnEventQueue, MLN_EVENTS);
                Crittercism.setMetadata(metadata);
            } catch (JSONException e) {
                // A JSON failure is only logged; the queues keep the event regardless.
                Log.d(TAG, "Failed to set Crittercism metadata");
            }
        }
	}

	public static JSONObject generateBaseMetadata() throws JSONException {
		JSONObject metadata = new JSONObject();
		metadata.put(APP_ID, MobileLocalNews.getAppId());
		metadata.put(APP_NAME, MobileLocalNews.getAppName());
		metadata.put(PHONE, MobileLocalNews.getPhoneModel());
		return metadata;
	}

    private JSONObject addEventsToMetadata(JSONObject metadata, List<String> events, String prefix) throws JSONException {
        // Reversed so index 0 is the newest: a queue [a, b, c] gives ad_event_0=c, ad_event_1=b,
        // ad_event_2=a.
        Iterator<String> eventsIterator = Lists.reverse(events).iterator();

        // At most three keys are written; a queue with one entry yields only the _0 key.
        for (int i = 0; i < 3; i++) {
            if (eventsIterator.hasNext()) {
                metadata.put(prefix + "_" + i, eventsIterator.next());
            }
        }

        return metadata;
    }

}
