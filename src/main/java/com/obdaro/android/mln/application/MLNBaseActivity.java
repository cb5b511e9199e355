/*
 * Base activity that gives subclasses the app-wide objects held by the MobileLocalNews
 * application: the two event buses, the shared executor, the database helper with its connection
 * source, and the two wardens. Each accessor casts the application context to MobileLocalNews, so
 * the app must declare that class as its Application. Most accessors can block until the matching
 * background start-up future completes.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.os.Bundle;

import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.services.warden.ServicesWarden;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.j256.ormlite.support.ConnectionSource;
import com.squareup.otto.Bus;

public class MLNBaseActivity extends Activity {
	/**
	 * Goes through getHelper, so it may wait for the database helper that the application loads on
	 * its thread pool.
	 */
	public ConnectionSource getConnectionSource() {
		return getHelper().getConnectionSource();
	}

	public Bus getContentBus() {
		return ((MobileLocalNews) this.getApplicationContext()).getContentBus();
	}

	public Bus getServicesBus() {
		return ((MobileLocalNews) this.getApplicationContext()).getServicesBus();
	}

	public ListeningExecutorService getApplicationExecutor() {
		return ((MobileLocalNews) this.getApplicationContext()).getSharedExecutor();
	}

	public MLNDatabaseHelper getHelper() {
		return ((MobileLocalNews) this.getApplicationContext()).getDbHelper();
	}

	/**
	 * The application throws unless this is called on the main thread, so the same holds here and
	 * for getServicesWarden.
	 */
	protected ContentWarden getContentWarden() {
		return ((MobileLocalNews) this.getApplicationContext()).getContentWarden();
	}

	protected ServicesWarden getServicesWarden() {
		return ((MobileLocalNews) this.getApplicationContext()).getServicesWarden();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
