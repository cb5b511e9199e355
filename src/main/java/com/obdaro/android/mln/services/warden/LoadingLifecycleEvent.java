package com.obdaro.android.mln.services.warden;

/**
 * A step of the app's loading, posted on the services bus on the main thread.
 */
public class LoadingLifecycleEvent {

    public static enum Step {
        /**
         * Settings were downloaded and stored in the shared preferences.
         */
        SETTINGS_FINISHED
    }

    private final Step mStep;

    public LoadingLifecycleEvent(Step step) {
        mStep = step;
    }

    public Step getStep() {
        return mStep;
    }

    @Override
    public String toString() {
        return "LoadingLifecycleEvent [mStep=" + mStep + "]";
    }
}
