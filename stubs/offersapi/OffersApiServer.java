/*
 * Stand-in for the offers API server, which can't be had here: a small working replacement that
 * keeps consumers, their offers and their reported events in memory. It checks each request's
 * signature (identifier = the app key, authSignature = lowercase hex HMAC-SHA1 under the app
 * secret of the URL before "&authSignature=") and answers with a JSON object.
 * Run: java offersapi.OffersApiServer PORT APP_KEY APP_SECRET (see the README).
 */
package offersapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersApiServer implements HttpHandler {
	private static final String SIGNATURE_PARAM = "&authSignature=";

	private final String appKey;
	private final String appSecret;
	private final HttpServer server;
	private final Map<String, JSONObject> consumers = new HashMap<String, JSONObject>();
	private final Map<String, Map<String, JSONObject>> offers = new HashMap<String, Map<String, JSONObject>>();
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private int nextId = 1;

	private OffersApiServer(int port, String appKey, String appSecret) throws IOException {
		this.appKey = appKey;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static OffersApiServer start(int port, String appKey, String appSecret) throws IOException {
		return new OffersApiServer(port, appKey, appSecret);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: OffersApiServer PORT APP_KEY APP_SECRET");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("offers API replacement on http://127.0.0.1:" + args[0] + "/");
	}

	/** The fence, app and push events recorded so far, oldest first. */
	public synchronized List<JSONObject> events() {
		return new ArrayList<JSONObject>(events);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host")
					+ exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
			Map<String, String> params = parseQuery(query);
			if (!signed(url, params)) {
				status = 401;
				answer = error("bad signature");
			} else {
				String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
				answer = route(exchange.getRequestMethod(), path, params, readBody(exchange.getRequestBody()));
				if (answer == null) {
					status = 404;
					answer = error("not found");
				}
			}
		} catch (JSONException e) {
			status = 400;
			answer = error(e.getMessage());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Answers one signed call, or null for an unknown consumer, offer or route. */
	private JSONObject route(String method, String[] path, Map<String, String> params, JSONObject body)
			throws JSONException {
		if (path[0].equals("consumer")) {
			if (path.length == 1 && method.equals("POST")) {
				String id = String.valueOf(nextId++);
				body.put("consumerId", id);
				consumers.put(id, body);
				offers.put(id, new LinkedHashMap<String, JSONObject>());
				return body;
			}
			JSONObject consumer = path.length == 2 ? consumers.get(path[1]) : null;
			if (consumer != null && method.equals("PUT")) {
				merge(body, consumer);
			}
			return consumer;
		}
		JSONObject consumer = consumers.get(path[0]);
		if (consumer == null || path.length < 2) {
			return null;
		}
		String consumerId = path[0];
		Map<String, JSONObject> held = offers.get(consumerId);
		String resource = path[1];
		if (resource.equals("offers") && path.length == 2) {
			JSONArray list = new JSONArray();
			if (method.equals("POST")) {
				JSONArray offerList = body.getJSONArray("offerList");
				for (int i = 0; i < offerList.length(); i++) {
					list.put(addOffer(held, offerList.getString(i)));
				}
			} else {
				for (JSONObject offer : held.values()) {
					if (matches(offer, params)) {
						list.put(offer);
					}
				}
			}
			return new JSONObject().put("offers", list);
		}
		if (resource.equals("offers") && path.length == 3) {
			if (method.equals("POST")) {
				return addOffer(held, path[2]);
			}
			JSONObject offer = held.get(path[2]);
			if (offer != null && method.equals("PUT")) {
				offer.put("state", body.getString("state"));
			}
			return offer;
		}
		if (resource.equals("passbook") && path.length == 3) {
			JSONObject offer = held.get(path[2]);
			if (offer == null) {
				return null;
			}
			return new JSONObject().put("serialNumber", consumerId + "-" + path[2])
					.put("consumerId", consumerId).put("offer", offer);
		}
		if (resource.equals("push") && path.length == 2) {
			consumer.put("deviceToken", body.getString("device_id"));
			consumer.put("platform", body.optString("platform"));
			return consumer;
		}
		if (resource.equals("fence") && path.length == 2) {
			return record(consumerId, "fence", body);
		}
		if (resource.equals("appevent") && path.length == 3) {
			return record(consumerId, path[2], body);
		}
		return null;
	}

	private JSONObject addOffer(Map<String, JSONObject> held, String offerId) throws JSONException {
		JSONObject offer = held.get(offerId);
		if (offer == null) {
			offer = new JSONObject().put("offerId", offerId).put("state", "new");
			held.put(offerId, offer);
		}
		return offer;
	}

	private JSONObject record(String consumerId, String type, JSONObject body) throws JSONException {
		body.put("eventId", String.valueOf(nextId++));
		body.put("consumerId", consumerId);
		body.put("type", type);
		events.add(body);
		return body;
	}

	/** An offer matches when every query parameter that names one of its fields has that value. */
	private static boolean matches(JSONObject offer, Map<String, String> params) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (offer.has(param.getKey()) && !offer.optString(param.getKey()).equals(param.getValue())) {
				return false;
			}
		}
		return true;
	}

	private boolean signed(String url, Map<String, String> params) {
		int at = url.lastIndexOf(SIGNATURE_PARAM);
		if (at < 0 || !appKey.equals(params.get("identifier"))) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] digest = mac.doFinal(url.substring(0, at).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equals(url.substring(at + SIGNATURE_PARAM.length()));
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}

	private static JSONObject readBody(InputStream in) throws IOException, JSONException {
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	@SuppressWarnings("unchecked")
	private static void merge(JSONObject from, JSONObject into) throws JSONException {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			into.put(key, from.get(key));
		}
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
