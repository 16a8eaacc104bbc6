/*
 * Runs the public Koupon calls end to end against the offers server started by SdkTest. Most tests
 * first create a consumer, because the consumer calls return null without an id. Requests are sent
 * with sendRequest on the test thread, or with sendRequestAsync while idleUntil runs the main
 * looper. The server's answers and its recorded events show what each request carried. The cases
 * cover the settings file, location in signed URLs, consumer and offer changes, event reports,
 * failures and a change of auth key.
 */
package com.bramevel.kouponsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KouponTest extends SdkTest {

	@Test
	public void startsFromTheShippedSettingsFile() {
		assertEquals(settings.getProperty("authKey"), koupon.authKey);
		assertEquals(settings.getProperty("domain"), koupon.domain);
		assertEquals(settings.getProperty("gcmSenderId"), Koupon.GCM_SENDER_ID);
		// Koupon's constructor starts KMLocationService; the shadow only records that start and
		// does not run the service.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(KMLocationService.class.getName(), service.getComponent().getClassName());
		String udid = OpenUDID_manager.getOpenUDID();
		assertNotNull(udid);
		// A second Koupon reads the stored id back instead of making a new one.
		new Koupon(app);
		assertEquals(udid, OpenUDID_manager.getOpenUDID());
	}

	@Test
	public void locationFixReachesSignedRequests() throws Exception {
		// Any id will do here, because only the built URL is checked and nothing is sent.
		Koupon.consumerId = "1";
		// Before any fix there is no last known location, so the signed URL has no lat parameter.
		assertFalse(koupon.getConsumerData(null).url.contains("&lat="));
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services, so the recorded intent is used to create the
		// service by hand.
		Robolectric.buildService(KMLocationService.class, started).create().startCommand(0, 1);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// onCreate has asked the GPS provider for updates.
		assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		// The simulated fix becomes the last known location, and the next signed URL carries 52.5
		// and 13.25 as lat and lon.
		shadowOf(locations).simulateLocation(fix);
		assertTrue(koupon.getConsumerData(null).url.contains("&lat=52.5&lon=13.25&"));
	}

	@Test
	public void createsReadsAndUpdatesTheConsumer() throws Exception {
		JSONObject created = createConsumer();
		assertEquals(OpenUDID_manager.getOpenUDID(), created.getString("udid"));
		// The name comes back from the server's copy that createConsumer made.
		assertEquals("Ada", koupon.getConsumerData(null).sendRequest().getString("firstName"));
		// The server merges a PUT into the stored consumer, so firstName survives an update that
		// sends only lastName.
		JSONObject updated = koupon.updateConsumerData(new JSONObject().put("lastName", "Lovelace"), null).sendRequest();
		assertEquals("Ada", updated.getString("firstName"));
		assertEquals("Lovelace", koupon.getConsumerData(null).sendRequest().getString("lastName"));
	}

	@Test
	public void managesTheConsumersOffers() throws Exception {
		createConsumer();
		assertEquals("o1", koupon.addOfferToConsumer("o1", null).sendRequest().getString("offerId"));
		// o2 and o3 join o1, so the unfiltered list further down has three offers.
		JSONArray added = koupon.addMultipleOffersToConsumer(new JSONArray().put("o2").put("o3"), null)
				.sendRequest().getJSONArray("offers");
		assertEquals(2, added.length());
		// The new state is stored on the server, so the following read of o2 returns it.
		assertEquals("redeemed", koupon.updateConsumerState("o2", "redeemed", null).sendRequest().getString("state"));
		assertEquals("redeemed", koupon.getConsumerOffer("o2", null).sendRequest().getString("state"));
		// The state filter goes to the server as a query parameter and leaves only o2.
		JSONArray redeemed = koupon.getConsumerOfferList(new JSONObject().put("state", "redeemed"), null)
				.sendRequest().getJSONArray("offers");
		assertEquals(1, redeemed.length());
		assertEquals("o2", redeemed.getJSONObject(0).getString("offerId"));
		assertEquals(3, koupon.getConsumerOfferList(null, null).sendRequest().getJSONArray("offers").length());
		assertEquals("o1", koupon.generatePassbookOffer("o1", null).sendRequest().getJSONObject("offer").getString("offerId"));
		// An offer never added to the consumer gets a 404 from the server, which sendRequest
		// returns as null.
		assertNull(koupon.generatePassbookOffer("o9", null).sendRequest());
	}

	@Test
	public void reportsPushTokenFenceAndAppEvents() throws Exception {
		String consumerId = createConsumer().getString("consumerId");
		assertEquals("token-1", koupon.registerDeviceToken("token-1", null).sendRequest().getString("deviceToken"));
		// With null extras the fence event is still recorded, and its eventId matches the one in
		// the answer.
		JSONObject fence = koupon.reportGeofenceEvent("enter", "Store", "f1", null, null).sendRequest();
		assertEquals(fence.getString("eventId"), lastEvent().getString("eventId"));
		assertEquals("Store", lastEvent().getString("fenceName"));
		Answer answer = new Answer();
		// The answer comes back through the main looper, so the test idles the looper until
		// onSuccess has run.
		koupon.reportAppEvent("opened", new JSONObject().put("screen", "home")).sendRequestAsync(answer);
		idleUntil(() -> answer.success != null);
		assertEquals("opened", lastEvent().getString("type"));
		assertEquals(consumerId, lastEvent().getString("consumerId"));
		// The server echoes the event body, so the screen extra comes back in the answer.
		assertEquals("home", answer.success.getString("screen"));
	}

	@Test
	public void unsendableAsyncRequestFailsWithoutCrashing() throws Exception {
		createConsumer();
		Answer answer = new Answer();
		// The space in the extra value is what makes this request fail; the failure arrives
		// through onFailure and not as a crash.
		koupon.getConsumerData(new JSONObject().put("note", "two words")).sendRequestAsync(answer);
		idleUntil(() -> answer.failure != null);
		// A further wait and idle give any late second callback, or a crash, the chance to show
		// before the checks.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// httpCode "0" shows that no HTTP status came back.
		assertEquals("0", answer.failure.getString("httpCode"));
		assertNull(answer.success);
	}

	@Test
	public void refusedRequestsReleaseTheirConnections() throws Exception {
		createConsumer();
		// With a wrong secret every signature fails, so the server answers 401 and sendRequest
		// gives null.
		koupon.authSecret = "stale-secret";
		// Nine refused calls with GET, PUT and DELETE run on a worker thread. If a call hangs, the
		// 20-second limit on get fails the test.
		Future<?> calls = Executors.newSingleThreadExecutor().submit(() -> {
			for (int i = 0; i < 3; i++) {
				assertNull(koupon.getConsumerData(null).sendRequest());
				assertNull(koupon.updateConsumerData(new JSONObject(), null).sendRequest());
				// A bare KMRequest built from a signed consumer URL, which is refused at the
				// signature check like the calls above it.
				assertNull(new KMRequest(koupon.getConsumerData(null).url, "DELETE", null).sendRequest());
			}
			return null;
		});
		calls.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void signsWithTheKeyAndSecretGivenToInitWithAuthKey() throws Exception {
		createConsumer();
		koupon.authKey = "stale-key";
		koupon.authSecret = "stale-secret";
		// Both stale values are refused, synchronously as null and asynchronously through
		// onFailure.
		assertNull(koupon.getConsumerData(null).sendRequest());
		Answer refused = new Answer();
		koupon.createConsumerIdentity(new JSONObject(), null).sendRequestAsync(refused);
		idleUntil(() -> refused.failure != null);
		assertNull(refused.success);

		// An empty key or an empty secret is ignored, so the stale values stay, as the next check
		// shows for the key.
		koupon.initWithAuthKey("", settings.getProperty("authSecret"));
		koupon.initWithAuthKey(settings.getProperty("authKey"), "");
		assertEquals("stale-key", koupon.authKey);
		// A full pair is taken, and it also sets the domain to the hosted API, as the URL check
		// shows.
		koupon.initWithAuthKey(settings.getProperty("authKey"), settings.getProperty("authSecret"));
		String url = koupon.getConsumerData(null).url;
		assertTrue(url.startsWith("https://consumer.offers-api.example/v2/consumer/" + Koupon.consumerId + "?"));
		// The domain is pointed back at the local server so that the newly signed request can be
		// answered.
		koupon.domain = settings.getProperty("domain");
		assertEquals("Ada", koupon.getConsumerData(null).sendRequest().getString("firstName"));
	}

	@Test
	public void consumerCallsGiveNullWithoutConsumerId() throws Exception {
		// startSdk clears Koupon.consumerId, so every consumer call here returns null instead of a
		// request.
		assertNull(koupon.updateConsumerData(new JSONObject(), null));
		assertNull(koupon.getConsumerData(null));
		assertNull(koupon.getConsumerOfferList(null, null));
		assertNull(koupon.getConsumerOffer("o1", null));
		assertNull(koupon.updateConsumerState("o1", "redeemed", null));
		assertNull(koupon.addOfferToConsumer("o1", null));
		assertNull(koupon.addMultipleOffersToConsumer(new JSONArray(), null));
		assertNull(koupon.registerDeviceToken("token", null));
		assertNull(koupon.generatePassbookOffer("o1", null));
		assertNull(koupon.reportGeofenceEvent("enter", "Store", "f1", null, null));
		assertNull(koupon.reportAppEvent("opened", null));
	}
}
