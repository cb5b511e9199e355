/*
 * Carries an analytics category, action and label given as plain strings by the caller, with no
 * value. Instances come only from create, which passes its arguments straight to the private
 * constructor.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * An analytics event whose category, action and label are given by the caller, e.g. an app event
 * signalled by an article page.
 */
public class GeneralRecordableEvent extends BaseEvent implements RecordableEvent {

    private final String mCategory;
    private final String mAction;
    private final String mLabel;

    private GeneralRecordableEvent(long timestamp, String category, String action, String label) {
        super(timestamp);
        mCategory = category;
        mAction = action;
        mLabel = label;
    }

    /**
     * The timestamp comes first here, unlike most event constructors in this package. No argument
     * is checked, so null strings come back unchanged from the getters.
     */
    public static GeneralRecordableEvent create(long timestamp, String category, String action, String label) {
        return new GeneralRecordableEvent(timestamp, category, action, label);
    }

    @Override
    public String getEventCategory() {
        return mCategory;
    }

    @Override
    public String getEventAction() {
        return mAction;
    }

    @Override
    public String getEventLabel() {
        return mLabel;
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    /**
     * Extends BaseEvent's version with category, action and label, so the log shows which
     * caller-defined event this was.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .add("category", mCategory)
                .add("action", mAction)
                .add("label", mLabel)
                .toString();
    }
}
