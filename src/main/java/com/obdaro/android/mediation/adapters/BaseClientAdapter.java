package com.obdaro.android.mediation.adapters;

import android.app.Activity;
import android.location.Location;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <p>
 * This interface defines the contract to fulfill to provide a new adapter service provider.
 * </p>
 */
public interface BaseClientAdapter {

	/** 
	 * <p>This enumeration defines the states for a given implementation of an adapter.</p>
	 */
	public static enum AdapterState {
		/**
		 * Not yet given its configuration. Mediator calls configure right after creating an
		 * adapter.
		 */
		UNCONFIGURED,
		/**
		 * Configured but not yet initialized. initialize is documented as the final setup step.
		 */
		UNINITIALIZED, 
		READY, 
		BUSY, 
		COOLING_DOWN;
	}

	/** 
	 * <p>This enumeration defines the possible outcome for an advertisement request.</p>
	 */
	public static enum AdResponse {
		/**
		 * NOT_FILLED is a normal outcome with no ad and is kept apart from ERROR, which marks a
		 * failed request.
		 */
		FILLED, 
		NOT_FILLED, 
		ERROR;
	}

	/**
	 * <p>This method returns the current state of the implementor of this.</p>
	 * 
	 * <p>{@link AdapterState} represents the possible states for the implementor.</p>
	 * 
	 * @return The state the adapter is in
	 */
	AdapterState getState();

	/**
	 * <p>
	 * Builds a {@link Callable} that performs the advertisement request and yields its outcome.
	 * </p>
	 * <p>
	 * To save work in each of the concrete ads providers any common information may be passed in for
	 * filling in of the ad request. Any information may be included here as needed by the underling ad provider
	 * </p>
	 * 
	 * @param locOfCustomer
	 *            current location of device for targeting purposes
	 * 
	 * @param extraAdRequestInfo
	 *            additional information to be filled in for the ad server
	 * 
	 * @return A {@link Callable} that makes a request against the adapter specific provider and returns a
	 *         {@link AdResponse}
	 */
	Callable<AdResponse> makeAdRequest(Map<String, String> extraAdRequestInfo, Location locOfCustomer);

	/**
	 * <p>
	 * Called to initialize the fully configured adapter.
	 * This is the final step in setting up an adapter.
	 * </p>
	 * 
	 * @param parentActivityContext
	 *            The {@link Activity} to which to attach the ad.
	 */
	void initialize(Activity parentActivityContext);

	/**
	 * <p>
	 * Destroy all resources and perform any necessary cleanup for the concrete implementation
	 * as necessary.
	 * </p>
	 */
	void destroy();

	/**
	 * <p>
	 * Provides a meaningful description of this adapter.
	 * </p>
	 * 
	 * @return String A description of this adapter.
	 */
	String getDescription();

	/**
	 * <p>
	 * Configures the ad network this is instantiated for.
	 * </p>
	 * 
	 * @param configData
	 *            The configuration for an individual ad network adapter
	 */
    public void configure(String configData);
}
