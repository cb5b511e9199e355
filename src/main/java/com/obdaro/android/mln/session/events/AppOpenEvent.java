/*
 * Describes an app-open event in the navigation category, labelled with the string form of the
 * given MlnUri and carrying no numeric value.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

public class AppOpenEvent extends BaseEvent implements RecordableEvent{

	private MlnUri mMlnUri;
	
	public AppOpenEvent(long timestamp, MlnUri mlnUri) {
		super(timestamp);
		mMlnUri = mlnUri;
	}

	@Override
	public String getEventAction() {
		return EventConstants.EVENT_ACTION_APP_OPEN;
	}

	@Override
	public String getEventCategory() {
		return EventConstants.EVENT_CATEGORY_NAVIGATION;
	}

	@Override
	public String getEventLabel() {
		// A null MlnUri is accepted by the constructor but makes this call throw
		// NullPointerException.
		return mMlnUri.toString();
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}
	
	@Override
	public String toString() {
		// Only the timestamp is included, so the URI never appears in this text.
		return Objects.toStringHelper(this)
				.add("timestamp", mTimestamp)
				.toString();
	}

}
