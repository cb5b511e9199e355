package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does the host's part for the app under Robolectric, which starts nothing by itself: each activity
 * and service that the app asks for is created and started, the previous screen is paused and
 * stopped (destroyed once it finished), and the main looper runs while background work completes.
 * As on a device, a service runs once however often it is started, a bound connection gets the
 * binder of the running service ({@link Binding}), an activity that finishes in onCreate goes
 * straight to onDestroy, FLAG_ACTIVITY_CLEAR_TASK closes the screens before it, and an activity
 * started for a result hands its result to the screen that started it when it finishes.
 */
public class AppHost {
    private static final long STEP_MILLIS = 20;
    private static AppHost sCurrent;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
    private final List<Bound> mBindings = new ArrayList<Bound>();
    private final Map<Service, IBinder> mBinders = new HashMap<Service, IBinder>();
    private final Set<Service> mRebinds = new HashSet<Service>();
    private final List<Intent> mOutsideIntents = new ArrayList<Intent>();
    /** The screen that started each intent for a result, until that intent's activity is built. */
    private final Map<Intent, Activity> mRequesters = new IdentityHashMap<Intent, Activity>();
    /** For each activity started for a result: the screen that asked and the intent that started it. */
    private final Map<Activity, ResultRequest> mResultRequests = new HashMap<Activity, ResultRequest>();
    private ActivityController<? extends Activity> mResumed;
    private boolean mInBackground;
    private int mStartId;

    public AppHost() {
        sCurrent = this;
    }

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

    /** Runs the work on a thread of its own while the app runs, as the app's background work runs; fails after the time-out. */
    public <T> T callInBackground(Callable<T> work, long timeoutMillis) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = thread.submit(work);
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!result.isDone()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Background work did not end in " + timeoutMillis + " ms");
                }
                step();
                sleep(STEP_MILLIS);
            }
            return result.get();
        } finally {
            thread.shutdownNow();
        }
    }

    /** The intents handed to other apps (a browser, a share chooser...), oldest first. */
    public List<Intent> outsideIntents() {
        return mOutsideIntents;
    }

    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** The user leaves the app (home button): the screen on top is paused and stopped. */
    public void toBackground() {
        if (mResumed != null) {
            mResumed.pause().stop();
            mResumed = null;
        }
        mInBackground = true;
    }

    /** The user comes back to the app: the screen on top is restarted and resumed. */
    public void toForeground() {
        mInBackground = false;
        step();
    }

    /**
     * The system re-creates the screen on top, as after its process was killed: its state is saved,
     * passed through a Parcel as it is kept outside the process, and a new instance of the activity
     * is built from it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Activity recreateTop() {
        ActivityController<? extends Activity> old = mActivities.remove(mActivities.size() - 1);
        if (old == mResumed) {
            old.pause();
            mResumed = null;
        }
        Bundle state = new Bundle();
        old.saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class) old.get().getClass(), old.getIntent());
        mActivities.add(controller);
        controller.create(restored).start().restoreInstanceState(restored).postCreate(restored).resume().visible().topActivityResumed(true);
        mResumed = controller;
        return controller.get();
    }

    /** One turn: the main looper's due work, then every started service and activity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        Intent service;
        while ((service = shadowOf(application()).getNextStartedService()) != null) {
            try {
                String name = service.getComponent().getClassName();
                ServiceController<? extends Service> controller = mServices.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class) Class.forName(name), service).create();
                    mServices.put(name, controller);
                }
                controller.withIntent(service).startCommand(0, ++mStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        connectBindings();
        List<Intent> started;
        while (!(started = startedActivities()).isEmpty()) {
            for (Intent activity : started) {
                if (activity.getComponent() == null) {
                    mOutsideIntents.add(activity);
                    continue;
                }
                try {
                    Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activity.getComponent().getClassName());
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, activity);
                    Activity requester = mRequesters.remove(activity);
                    if (requester != null) {
                        mResultRequests.put(controller.get(), new ResultRequest(requester, activity));
                    }
                    show(controller);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                mActivities.remove(i);
                if (controller == mResumed) {
                    controller.pause().stop();
                    mResumed = null;
                }
                deliverResult(controller.get());
                controller.destroy();
            }
        }
        if (mResumed == null && !mInBackground && !mActivities.isEmpty()) {
            mResumed = mActivities.get(mActivities.size() - 1);
            mResumed.restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started since the last look, oldest first (Robolectric hands back the newest first). */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        Activity requester = top();
        ShadowActivity.IntentForResult forResult;
        while (requester != null && (forResult = shadowOf(requester).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) {
                mRequesters.put(forResult.intent, requester);
            }
        }
        return started;
    }

    /** Hands the finished activity's result to the screen that started it for one, if that screen is still there. */
    private void deliverResult(Activity finished) {
        ResultRequest request = mResultRequests.remove(finished);
        if (request != null && !request.requester.isDestroyed()) {
            shadowOf(request.requester).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    private static class ResultRequest {
        final Activity requester;
        final Intent intent;

        ResultRequest(Activity requester, Intent intent) {
            this.requester = requester;
            this.intent = intent;
        }
    }

    private void show(ActivityController<? extends Activity> controller) {
        if (mResumed != null) {
            mResumed.pause().stop();
            mResumed = null;
        }
        if ((controller.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> below : mActivities) {
                below.get().finish();
                below.destroy();
            }
            mActivities.clear();
        }
        mActivities.add(controller);
        controller.create();
        if (controller.get().isFinishing()) {
            mActivities.remove(controller);
            deliverResult(controller.get());
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            mResumed = controller;
        }
    }

    /** Connects each bound connection whose service runs; onBind is asked once, onRebind after an onUnbind that asked for it. */
    private void connectBindings() {
        for (Bound binding : mBindings) {
            ServiceController<? extends Service> controller = mServices.get(binding.intent.getComponent().getClassName());
            if (binding.service == null && controller != null) {
                binding.service = controller.get();
                if (!mBinders.containsKey(binding.service)) {
                    mBinders.put(binding.service, binding.service.onBind(binding.intent));
                } else if (mRebinds.remove(binding.service)) {
                    binding.service.onRebind(binding.intent);
                }
                binding.connection.onServiceConnected(binding.intent.getComponent(), mBinders.get(binding.service));
            }
        }
    }

    private void unbind(ServiceConnection connection) {
        for (int i = mBindings.size() - 1; i >= 0; i--) {
            Bound binding = mBindings.get(i);
            if (binding.connection == connection) {
                mBindings.remove(i);
                boolean lastClient = binding.service != null;
                for (Bound other : mBindings) {
                    lastClient &= other.service != binding.service;
                }
                if (lastClient && binding.service.onUnbind(binding.intent)) {
                    mRebinds.add(binding.service);
                }
            }
        }
    }

    private static class Bound {
        final Intent intent;
        final ServiceConnection connection;
        Service service;

        Bound(Intent intent, ServiceConnection connection) {
            this.intent = intent;
            this.connection = connection;
        }
    }

    /**
     * bindService and unbindService of the app's contexts (MlnTestCase's shadow): a binding waits
     * for its service to run (it is started, not auto-created, in this app), then gets its binder.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Binding extends ShadowContextImpl {
        @Override
        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            sCurrent.mBindings.add(new Bound(new Intent(service), connection));
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            sCurrent.unbind(connection);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
