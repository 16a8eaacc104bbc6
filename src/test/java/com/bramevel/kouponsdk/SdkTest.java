/*
 * Holds the setup shared by the Robolectric tests. The offers server is static: the first test in
 * the process starts it and later tests reuse it, so consumers, ids and events pile up across
 * tests. Each test gets a new Koupon and a cleared consumer id. The helpers create a consumer,
 * read the latest recorded event and wait for async answers.
 */
package com.bramevel.kouponsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import offersapi.OffersApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the offers API replacement once, on the port, key and secret of the shipped settings
 * file, and makes the SDK as an app does: new Koupon(context).
 */
public abstract class SdkTest {
	protected static Properties settings;
	/**
	 * Static, so one server on one port serves every test in the process; starting a second one on
	 * the same port would fail.
	 */
	protected static OffersApiServer server;
	protected Application app;
	protected Koupon koupon;

	@Before
	public void startSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (server == null) {
			settings = new Properties();
			// The settings come from the app's own asset, so the server and the SDK agree on the
			// key, the secret and the port.
			settings.load(app.getAssets().open("properties/kouponconfiguration.properties"));
			// Only the port of the configured domain is used; the server itself always binds
			// 127.0.0.1.
			server = OffersApiServer.start(URI.create(settings.getProperty("domain")).getPort(),
					settings.getProperty("authKey"), settings.getProperty("authSecret"));
		}
		// consumerId is static, so a value set by an earlier test would leak into this one without
		// this reset.
		Koupon.consumerId = null;
		koupon = new Koupon(app);
	}

	/** Creates a consumer through the SDK and sets Koupon.consumerId from the answer, as an app does. */
	protected JSONObject createConsumer() throws Exception {
		JSONObject consumer = koupon.createConsumerIdentity(new JSONObject().put("firstName", "Ada"), null).sendRequest();
		// Later consumer calls depend on this; without it they return null.
		Koupon.consumerId = consumer.getString("consumerId");
		return consumer;
	}

	/** The last event the replacement recorded. */
	protected static JSONObject lastEvent() {
		List<JSONObject> events = server.events();
		// Throws when nothing has been recorded yet, and may return another test's event, since
		// the list is shared.
		return events.get(events.size() - 1);
	}

	/** Idles the main looper until the condition holds: AsyncTask works on real threads. */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds, before the final assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Keeps what sendRequestAsync answers. */
	protected static class Answer implements KMRequest.AsyncTaskListener {
		/**
		 * volatile so that a value written by a callback on another thread is seen by the polling
		 * test.
		 */
		volatile JSONObject success;
		volatile JSONObject failure;

		public void onSuccess(JSONObject data) {
			success = data;
		}

		public void onFailure(JSONObject data) {
			failure = data;
		}
	}
}
