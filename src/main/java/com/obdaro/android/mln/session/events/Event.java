package com.obdaro.android.mln.session.events;

/**
 * Anything that MLNSession.recordEvent passes on to its recorders.
 */
public interface Event {
}
