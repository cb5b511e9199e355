/*
 * Pairs one lifecycle action with an activity name. Callers chain action and activityName on a
 * Builder, then build copies both values into a fresh event whose fields have no setters
 * afterwards.
 */
package com.obdaro.android.mln.session;

/**
 * Posted on the services bus for each activity lifecycle step that MLNSession records.
 */
public class ActivityEvent {

    public enum Action {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    /**
     * Not final because build assigns them after the event is constructed; nothing else writes
     * them.
     */
    private Action mAction;
    private String mActivityName;

    public Action getAction() {
        return mAction;
    }

    /**
     * The canonical class name of the activity.
     */
    public String getActivityName() {
        return mActivityName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Action mAction;
        private String mActivityName;

        public Builder action(Action action) {
            this.mAction = action;
            return this;
        }

        public Builder activityName(String activityName) {
            this.mActivityName = activityName;
            return this;
        }

        /**
         * Checks nothing, so a value never given to the builder stays null. One builder can also
         * build several events that share the same values.
         */
        public ActivityEvent build() {
            ActivityEvent event = new ActivityEvent();
            event.mAction = this.mAction;
            event.mActivityName = this.mActivityName;
            return event;
        }
    }

    @Override
    public String toString() {
        return "ActivityEvent [mAction=" + mAction + ", mActivityName=" + mActivityName + "]";
    }
}
