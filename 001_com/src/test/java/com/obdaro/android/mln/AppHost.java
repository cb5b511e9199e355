package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the app under Robolectric, which starts nothing by itself: each activity
 * and service that the app asks for is created and started, the previous screen is paused and
 * stopped (destroyed once it finished), and the main looper runs while background work completes.
 */
public class AppHost {
    private static final long STEP_MILLIS = 20;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<ServiceController<? extends Service>>();
    private final List<Intent> mOutsideIntents = new ArrayList<Intent>();
    private int mStartId;

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher would. */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        show(controller);
        return controller.get();
    }

    /** Runs the app until an activity of the class is on top, starting what it asks for; null on time-out. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> activityClass, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            Activity top = top();
            if (top != null && activityClass.isInstance(top) && !top.isFinishing()) {
                return (T) top;
            }
            sleep(STEP_MILLIS);
        }
        return null;
    }

    /** Runs the app for a while, starting what it asks for. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(STEP_MILLIS);
        } while (System.currentTimeMillis() < end);
    }

    /** The intents handed to other apps (a browser, a share chooser...), oldest first. */
    public List<Intent> outsideIntents() {
        return mOutsideIntents;
    }

    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** One turn: the main looper's due work, then every started service and activity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        Intent service;
        while ((service = shadowOf(application()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                ServiceController<? extends Service> controller = Robolectric.buildService((Class) serviceClass, service).create();
                controller.startCommand(0, ++mStartId);
                mServices.add(controller);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent activity;
        while ((activity = nextStartedActivity()) != null) {
            try {
                Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activity.getComponent().getClassName());
                show(Robolectric.buildActivity((Class) activityClass, activity));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                mActivities.remove(i);
                controller.pause().stop().destroy();
                if (i == mActivities.size() && i > 0) {
                    mActivities.get(i - 1).restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedActivity() {
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent;
            }
            mOutsideIntents.add(intent);
        }
        return null;
    }

    private void show(ActivityController<? extends Activity> controller) {
        Activity current = top();
        if (current != null && !current.isFinishing()) {
            mActivities.get(mActivities.size() - 1).pause().stop();
        }
        mActivities.add(controller);
        controller.setup();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
