/*
 * Builds signed request descriptors (URL, HTTP method, optional JSON body) for a consumer-offers
 * REST API; nothing here sends them. The constructor loads credentials and optional endpoints from
 * an asset properties file, starts a location service and syncs a device identifier;
 * initWithAuthKey is a second way to set the credentials. Each request method checks its inputs,
 * builds a path under domain (or appEventDomain), appends caller query parameters through
 * formatUrlParameters and bindConnector, then passes the URL to generate_signature. That step adds
 * timestamp, location, time, identifier and channel fields and ends with an HMAC-SHA1 signature
 * over all of it. State shared across instances lives in the static consumerId, GCM_SENDER_ID and
 * context fields.
 */
package com.bramevel.kouponsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Koupon implements IKoupon{

	/**
	 * Static and never assigned in this class; every request method except createConsumerIdentity
	 * returns null while it is null.
	 */
	public static String consumerId;
	/**
	 * Filled by the constructor from the gcmSenderId property; not read anywhere in this class.
	 */
	public static String GCM_SENDER_ID;

	/**
	 * Default base used when the properties give no domain; the constructor and initWithAuthKey
	 * add a trailing slash.
	 */
	private final String KMDomain = "https://consumer.offers-api.example/v2";
	private final String KMAppEventDomain = "https://appevent.offers-api.example/v2";

	private LocationManager locationManager;

	/**
	 * authKey goes into each URL as the identifier parameter, while authSecret is used only as the
	 * HMAC key in hashUrl.
	 */
	String authKey;
	String authSecret;
	String channel;
	String dpCode;
	String domain;
	String appEventDomain;

	/**
	 * Static, so every new instance replaces the context used by all instances, including by
	 * initWithAuthKey for the identifier sync.
	 */
	public static Context context;

	public Koupon(Context aContext){
		context = aContext;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		try {
			
			// Only authSecret and authKey are required
			int propertiesCount = 0;
			
			Properties properties = new Properties();

			AssetManager assetManager = context.getResources().getAssets();
			
			// If the asset cannot be opened, the error is logged and properties stays empty, so
			// the count stays 0 and the constructor returns early.
			try {
				InputStream inputStream = assetManager.open("properties/kouponconfiguration.properties");
				properties.load(inputStream);
				inputStream.close();
			} catch (IOException e) {
				Log.e("error",e.getMessage());
			}
			
			authSecret = properties.getProperty("authSecret");
			if (authSecret != null) {
			    Log.i("authSecret","present");
			    propertiesCount++;
			}

			authKey = properties.getProperty("authKey");
			if (authKey !=  null) {
			    Log.i("authKey",authKey);
			    propertiesCount++;
			}

			channel = properties.getProperty("channel");
			if (channel !=  null) {
			    Log.i("channel",channel);
			}

			dpCode = properties.getProperty("dpCode");
			if (dpCode !=  null) {
			    Log.i("DPCode",dpCode);
			}

			domain = properties.getProperty("domain");
			if (domain !=  null) {
			    Log.i("domain",domain);
			}

			appEventDomain = properties.getProperty("appEventDomain");
			if (appEventDomain !=  null) {
			    Log.i("appEventDomain",appEventDomain);
   			}

			GCM_SENDER_ID = properties.getProperty("gcmSenderId");
			if (GCM_SENDER_ID !=  null) {
			    Log.i("gcmSenderId",GCM_SENDER_ID);
			}  			

			// On this early return, domain and appEventDomain are left as read (possibly null),
			// and the location service and identifier sync are skipped.
			if(propertiesCount < 2) {
				Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
				Log.i("Koupon: ", "Make sure the authKey and authSecret are present in the kouponconfiguration.xml");
				return;
			}

			// Now we trade the webpath for the domain that the SDK will use

			if(domain == null) {
				domain = KMDomain;
			}
          
            // Request methods concatenate path segments directly onto domain, so it must end in a
            // slash; "host/v2" becomes "host/v2/".
            if(!domain.endsWith("/")) {
            	domain = domain + "/";
            }
            
            // Now we trade the webpath for the appEventDomain that the SDK will use
            
			if(appEventDomain == null) {
			  appEventDomain = KMAppEventDomain;
			}
          
            if(!appEventDomain.endsWith("/")) {
            	appEventDomain = appEventDomain + "/";
            }

			// Starts KMLocationService by an explicit component in the app's own package;
			// generate_signature later reads the passive provider's last known location.
			ComponentName comp = new ComponentName(context.getPackageName(), KMLocationService.class.getName());
			Intent iLocService = new Intent();
			iLocService.setComponent(comp);
			context.startService(iLocService);  

			// Must run before createConsumerIdentity reads the identifier; if the manager is not
			// yet initialized there, an empty udid is sent.
			OpenUDID_manager.sync(context); // looks like we will need udid

		} catch (Exception e) {
			Log.e("Koupon: ", e.getLocalizedMessage());
		}

	}

	@Override
	public void initWithAuthKey(String aKey, String aSecret) {
		// Rejects a null or empty secret or key before changing any field. On success, domain is
		// reset to the built-in default, while appEventDomain, channel and dpCode keep whatever
		// the constructor set.
		if (aSecret == null || aSecret.equals("")) {
			Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
			Log.i("Koupon: ", "Make sure the authKey and authSecret are present");
			return;
		}
		if (aKey == null || aKey.equals("")) {
			Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
			Log.i("Koupon: ", "Make sure the authKey and authSecret are present");
			return;
		}
		this.authSecret = aSecret;
		this.authKey = aKey;
		if(KMDomain.endsWith("/")) {
		  domain = KMDomain;
		} else {
		  domain = KMDomain + "/";
		}

		OpenUDID_manager.sync(context); // looks like we will need udid
	}

	@Override
	public KMRequest createConsumerIdentity(JSONObject consumerData, JSONObject optionalData) {
		// The only request method that does not need consumerId; it writes a "udid" entry into the
		// caller's consumerData object before wrapping it as the POST body.
		String apiRequest = domain + "consumer";
		if(optionalData != null) {
			// formatUrlParameters leaves a trailing ampersand, so {"a":1} turns "…/consumer" into
			// "…/consumer?a=1&".
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}
		}
		try {
			String strUDID = "";
			if(OpenUDID_manager.isInitialized()) {
				strUDID=OpenUDID_manager.getOpenUDID();
			}		
			consumerData.put("udid", strUDID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"POST",consumerData);
	}

	@Override
	public KMRequest updateConsumerData(JSONObject consumerData, JSONObject optionalData) {
		if(consumerId == null ) return null;

		String apiRequest = domain + "consumer/" + consumerId;
		if(optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}
		}
		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"PUT",consumerData);
	}

	@Override
	public KMRequest getConsumerData(JSONObject optionalData) {
		if(consumerId == null ) return null;

		String apiRequest = domain + "consumer/" + consumerId;
		if(optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}
		}
		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"GET",null);
	}

	@Override
	public KMRequest getConsumerOfferList(JSONObject offerFilterDictionary, JSONObject optionalData) {
		if (consumerId == null) return null;
		// Offer routes put consumerId directly after the base, not under "consumer/".
		String apiRequest = domain + consumerId + "/offers";
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}
		// Filter parameters are added after the optional ones; because a '?' is already present by
		// then, bindConnector joins them with '&'.
		if (offerFilterDictionary != null) {
			String oparameters = formatUrlParameters(offerFilterDictionary);
			if(oparameters!="") {
				apiRequest = bindConnector(apiRequest) + oparameters;
			}			
		}
		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"GET",null);
	}

	@Override
	public KMRequest getConsumerOffer(String offerId, JSONObject optionalData) {
		if (consumerId == null) return null;
		String apiRequest = domain + consumerId + "/offers/" + offerId;
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}
		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"GET",null);
	}

	@Override
	public KMRequest updateConsumerState(String anOffer, String aState, JSONObject optionalData) {
		if (consumerId == null) return null;
		if (aState == null) return null;
		if (anOffer == null) return null;
		// Same path as addOfferToConsumer; the PUT method and the {"state": aState} body tell this
		// request apart.
		String apiRequest = domain + consumerId + "/offers/" + anOffer;
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}

		JSONObject consumerData = new JSONObject();
		try {
			consumerData.put("state", aState);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"PUT",consumerData);
	}

	@Override
	public KMRequest addOfferToConsumer(String anOffer, JSONObject optionalData) {
		if (consumerId == null) return null;
		if (anOffer == null) return null;
		String apiRequest = domain + consumerId + "/offers/" + anOffer;
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}

		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"POST",null);
	}

	@Override
	public KMRequest addMultipleOffersToConsumer(JSONArray offerList, JSONObject optionalData) {
		if (consumerId == null) return null;
		if (offerList == null) return null;
		// The offer ids travel in the body as {"offerList": [...]}, not in the path.
		String apiRequest = domain + consumerId + "/offers";
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}

		JSONObject offerData = new JSONObject();
		try {
			offerData.put("offerList",offerList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"POST",offerData);
	}

	@Override
	public KMRequest registerDeviceToken(String deviceToken, JSONObject optionalData){
		if (consumerId == null) return null;
		if (deviceToken == null) return null;

		String apiRequest = domain + consumerId + "/push";

		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}

		JSONObject deviceData = new JSONObject();
		try {
			deviceData.put("device_id",deviceToken);
			// The platform value is fixed for this client; the token is sent as device_id.
			deviceData.put("platform", "and");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"POST",deviceData);
	}

	@Override
	public KMRequest generatePassbookOffer(String offerId, JSONObject optionalData){
		if (consumerId == null) return null;
		if (offerId == null) return null;
		String apiRequest = domain + consumerId + "/passbook/" + offerId;
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}

		String url = generate_signature(apiRequest);	
		return new KMRequest(url,"GET",null);
	}

	@Override
	public KMRequest reportGeofenceEvent(String fenceEvent, String fenceName, String fenceId, String dwellTime, JSONObject optionalData){
		if (consumerId == null) return null;
		if (fenceEvent == null) return null;
		if (fenceName == null) return null;
		if (fenceId == null) return null;
		String apiRequest = domain + consumerId + "/fence";
		if (optionalData != null) {
			String parameters = formatUrlParameters(optionalData);
			if(parameters!="") {
				apiRequest = bindConnector(apiRequest) + parameters;
			}			
		}
		JSONObject consumerData = new JSONObject();
		try {
			consumerData.put("fenceEvent", fenceEvent);
			consumerData.put("fenceId", fenceId);
			consumerData.put("fenceName", fenceName);
			// dwellTime is optional and is left out of the body when null, while the other three
			// fields are required above.
			if (dwellTime != null) {
				consumerData.put("dwellTime", dwellTime);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(apiRequest);		

		return new KMRequest(url,"POST", consumerData);
	}

	@Override
	public KMRequest reportAppEvent(String eventType, JSONObject eventData){
		if (consumerId == null) return null;
		if (eventType == null) return null;

		// Uses the separate app-event base and takes no optionalData; eventData is passed as the
		// body unchanged, so it may be null.
		String apiRequest = appEventDomain + consumerId + "/appevent/" + eventType;
		String url = generate_signature(apiRequest);		

		return new KMRequest(url,"POST",eventData);
	}

	/**
	 * Picks the separator for the next query field: '&' when the URL already has a '?', otherwise
	 * '?'.
	 */
	private String bindConnector(String url) {
		if(url.indexOf('?') >-1 ) {
			url = url + "&";
		} else {
			url = url + "?";
		}
		return url;
	}

	@SuppressWarnings("unchecked")
	private String formatUrlParameters(JSONObject data){
		String result ="";
		if(data == null) return "";
		Iterator<String> iter = data.keys();
		while(iter.hasNext()){
			String key = iter.next();
			try {
				Object value = data.get(key);
				result+= key;
				result+= "=";
				result+= value;
				result+= "&";	    
				Log.i("formatUrlParameters", result);
			} catch ( JSONException e) {
			}
		}
		Log.i("result format url", result);
		return result;
	}

	/**
	 * Converts a byte array to a lowercase hex string.
	 */
	private static String toHexString(byte[] bytes) {
		// "%02x" prints two lowercase digits per byte, so {0x0f, (byte)0xa0} becomes "0fa0" and a
		// 20-byte SHA-1 MAC becomes 40 characters.
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}
		String hexString = formatter.toString();
		formatter.close();
		return hexString;
	}

	/**
	 * The key is the secret's bytes and the message is the full URL string, both encoded with the
	 * platform default charset. Any exception returns an empty string.
	 */
	private String hashUrl(String url, String secret) {
		String HMAC_SHA1_ALGORITHM = "HmacSHA1";
		String hashString = "";
		try {
			// Get an hmac_sha1 key from the raw key bytes
			SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(),
					HMAC_SHA1_ALGORITHM);

			// Get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);
			hashString = toHexString(mac.doFinal(url.getBytes()));

		} catch (Exception e) {
		}
		return hashString;
	}

	private String generate_signature(String apiRequest) {
		String result = "";

		// Whole seconds since the epoch; the millisecond value is dropped by integer division.
		long timestamp = System.currentTimeMillis()/1000;

		Date today = Calendar.getInstance().getTime();
		// Local time with a numeric zone offset such as "+0200"; the replace below turns a
		// positive offset into "-0200", while negative offsets stay unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		String isoTime =  sdf.format(today);

		isoTime = isoTime.replace("+", "-");

		// May be null when the device has no cached fix, in which case lat and lon are left out of
		// the URL.
		Location loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

		result = bindConnector(apiRequest);
		result+= "timestamp=" + timestamp;
		if(loc != null) {
			result+="&lat=";
			result+=loc.getLatitude();
			result+="&lon=";
			result+=loc.getLongitude();
		}
		result+="&isotime=";
		result+=isoTime;
		result+="&identifier=";
		result+=authKey; 
		// Add channel and dpCode
		if(channel != null && channel != "") {
			result+="&channel=";
			result+=channel;
		}
		if(dpCode != null && dpCode != "") {
			result+="&digital_property_code=";
			result+=dpCode;
		}

		// The signature covers everything built so far, including scheme, host, path and every
		// query field in this order, so it must be appended last. Any field added after it would
		// not be covered.
		String signature = hashUrl(result, authSecret);
		result+="&authSignature=";
		result+=signature;
		return result;
	}

}
