/*
 * Wraps one HTTP call to a JSON service: the constructor captures the URL, verb and an optional
 * JSON body, and the request is sent later. sendRequest sends it on the calling thread, while
 * sendRequestAsync sends it in an AsyncTask and reports through an AsyncTaskListener. Both pick a
 * private helper from method, and any value other than POST, PUT or DELETE is sent as GET. Every
 * helper uses one static HttpClient that ensureHttpClient builds on first use. The parsed reply is
 * stored in jObj.
 */
package com.bramevel.kouponsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class KMRequest implements IKMRequest {

	static InputStream is = null;
	/**
	 * Holds the last successfully parsed reply, written by both sendRequest and onPostExecute, and
	 * keeps its earlier value (null on a fresh instance) when parsing fails.
	 */
	public JSONObject jObj = null;
	static String json = "";
	String url = "";
	String method = "";
	JSONObject bodyDict = null;
	/**
	 * The serialized body that POST and PUT send; GET and DELETE send none.
	 */
	String bodyString = "";
	/**
	 * Shared by every KMRequest instance and created lazily by ensureHttpClient.
	 */
	private static HttpClient httpClient;
	/**
	 * The body is turned into a String here, once, so edits to theBody after construction are not
	 * sent; a null body becomes an empty string.
	 */
	public KMRequest(String theUrl, String theMethod, JSONObject theBody) {
		url = theUrl;
		method = theMethod;
		bodyDict = theBody;
		if (bodyDict != null) {
			bodyString = jsonToString(bodyDict);
		} else {
			bodyString = "";
		}
	}

	public void print() {

		Log.i("url", url);
		Log.i("method", method);

		if (bodyDict != null) {
			Log.i("bodyDict", bodyDict.toString());
		}

		Log.i("bodyString", bodyString);

	}

	/**
	 * Failure payloads carry the keys httpCode and merror: httpCode is "0" when the send threw and
	 * "200" when the reply text was not valid JSON.
	 */
	public interface AsyncTaskListener {
		void onSuccess(JSONObject data);
		void onFailure(JSONObject data);
	}

	/**
	 * The strings passed to execute are ignored; the task reads url, method and bodyString from
	 * the enclosing KMRequest.
	 */
	public class httpSendRequestAsync extends AsyncTask<String, Void, String> {

		private AsyncTaskListener callback;
		public httpSendRequestAsync(AsyncTaskListener listener) {
			this.callback = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (isCancelled()) {
					return null;
				}
				Log.i("method", method);
				if (method == "POST") {
					return httpPost(url);
				} else if (method == "PUT") {
					return httpPut(url);
				} else if (method == "DELETE") {
					return httpDelete(url);
				} else {
					return httpGet(url);
				}
			} catch (Exception e) {
				JSONObject error = new JSONObject();
				try
				{
					error.put("httpCode", "0");
					error.put("merror", "Failed to Create Connection");
				}
				catch(Exception ee){}
				// This call runs on the worker thread inside doInBackground, unlike the callbacks
				// in onPostExecute, which AsyncTask runs on the main thread.
				callback.onFailure(error);
				return null;
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result means doInBackground has already reported the failure.
			if (result == null) {
				return;
			}
			try {
				Log.i("mresult", result);
				// The POST, PUT and DELETE helpers return "" for a non-200 status or an exception,
				// so an empty reply fails here and is reported with httpCode "200". A GET error
				// returns a message such as "Got error code404 from server", which fails the same
				// way.
				jObj = new JSONObject(result);
				callback.onSuccess(jObj);
			} catch (JSONException e) {
					JSONObject error = new JSONObject();
					try
					{
						error.put("httpCode", "200");
						error.put("merror", e.getLocalizedMessage());
					}
					catch(Exception ee){}
					callback.onFailure(error);
				e.printStackTrace();

			}

		}
	}

	/**
	 * Runs on the calling thread and returns jObj. If the reply is empty or not JSON, the
	 * JSONException is only printed, and the returned object is whatever jObj held before.
	 */
	public JSONObject sendRequest() {
		// This local hides the static json field of the same name.
		String json = "";

		if (method == "POST") {
			try {
				json = httpPost(url);
			} catch (Exception e) {
				Log.e("error", "error in send req");
				e.printStackTrace();
			}

			try {
				jObj = new JSONObject(json);
				Log.i("json object result", jObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (method == "PUT") {
			try {
				json = httpPut(url);
			} catch (Exception e) {
				Log.e("error", "error in send req");
				e.printStackTrace();
			}
			try {
				jObj = new JSONObject(json);
				Log.i("json object result", jObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (method == "DELETE") {
			try {
				json = httpDelete(url);
			} catch (Exception e) {
				Log.e("error", "error in send req");
				e.printStackTrace();
			}
			try {
				jObj = new JSONObject(json);
				Log.i("json object result", jObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json = httpGet(url);
				Log.i("send", "send");
			} catch (Exception e) {
				Log.e("error", "error in send req");
				e.printStackTrace();
			}
			try {
				jObj = new JSONObject(json);
				Log.i("json object result", jObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jObj;


	}

	/**
	 * A new task is created per call because an AsyncTask instance can execute only once, so this
	 * method may be called repeatedly.
	 */
	public void sendRequestAsync(AsyncTaskListener callback) {
		httpSendRequestAsync task = new httpSendRequestAsync(callback);
		task.execute(url, method, bodyString);
	}

	
	 /**
	  * Timeouts are in milliseconds: 45000 to connect and 30000 between reads.
	  */
	 private static void ensureHttpClient() {
	        
	        // Already instantiated. Do nothing.
	        if(httpClient != null ) {
	            return;
	        }

	        // Time to create one:
	        BasicHttpParams params = new BasicHttpParams();

	        HttpConnectionParams.setConnectionTimeout(params, 45000);
	        HttpConnectionParams.setSoTimeout(params, 30000);

	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
	        
	        // Set up the HTTPS stuff
	        try {
	            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	        }
	        catch(Exception e) {
	            Log.i("ensure http", "Unable to register HTTPS socket factory: " + e.getLocalizedMessage());
	        }
	        
	        // A thread-safe connection manager lets the single shared client serve the synchronous
	        // and background requests at the same time.
	        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

	        httpClient = new DefaultHttpClient(cm, params);
	    }
	
	/**
	 * Returns the body text on status 200. It returns "" when the response is null or execute
	 * throws. Any other status gives a message string, for example "Got error code404 from server"
	 * for 404.
	 */
	private static String httpGet(String url) {
		ensureHttpClient();
		String result = "";
		
		HttpGet get = new HttpGet(url);
		Log.i("get request url", url);
		try {

			HttpResponse response = httpClient.execute(get);
			Log.i("Response worked", url);
			if (response == null) {

				return result;
			}

			final int status = response.getStatusLine().getStatusCode();

			if (status == 200) {
				result = convertInputStreamToString(response.getEntity().getContent());
			} else {
				result = "Got error code" + status + " from server";
				// Drain the error body so the pooled connection is released
				convertInputStreamToString(response.getEntity().getContent());
			}
		} catch (Exception ex) {
			Log.e("error", "error in execute get " + ex.getLocalizedMessage());
		}

		return result;
	}

	/**
	 * Sends bodyString as a JSON entity. A non-200 status is turned into an exception that the
	 * catch below swallows, so every failure ends as "".
	 */
	private String httpPost(String url) {
		ensureHttpClient();
		String result = "";
		HttpPost post = new HttpPost(url);
		Log.i("Post request url", url);
		try {
			Log.i("bodyString", bodyString);

			StringEntity se = new StringEntity(bodyString);

			post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
			HttpResponse response = httpClient.execute(post);
			if (response == null) {
				return result;
			}
			
			final int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				// Drain the error body; the caller still gets an empty result
				convertInputStreamToString(response.getEntity().getContent());
				throw new Exception("Got error code " + status+ " from server");
			} 
			
			result = convertInputStreamToString(response.getEntity().getContent());
		} catch (Exception ex) {
			Log.e("error", "error in execute post" + ex.getLocalizedMessage());

		}

		return result;
	}

	/**
	 * Same flow as httpPost but with the PUT verb, and the log tags are shared with the POST path.
	 */
	private String httpPut(String url) {
		ensureHttpClient();
		String result = "";
		HttpPut put = new HttpPut(url);
		Log.i("Post request url", url);
		try {
			Log.i("bodyString", bodyString);

			StringEntity se = new StringEntity(bodyString);

			put.setEntity(se);
            put.setHeader("Accept", "application/json");
            put.setHeader("Content-type", "application/json");
			HttpResponse response = httpClient.execute(put);
			if (response == null) {
				return result;
			}

			final int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				// Drain the error body so the pooled connection is released
				convertInputStreamToString(response.getEntity().getContent());
				throw new Exception("Got error code " + status + " from server");
			}
			result = convertInputStreamToString(response.getEntity()
					.getContent());

		} catch (Exception ex) {
			Log.e("error", "error in execute post" + ex.getLocalizedMessage());

		}

		return result;
	}

	/**
	 * Sends no entity; failures end as "", as in httpPost.
	 */
	private String httpDelete(String url) {
		ensureHttpClient();
		String result = "";
		HttpDelete delete = new HttpDelete(url);
		Log.i("Post request url", url);
		try {
            delete.setHeader("Accept", "application/json");
            delete.setHeader("Content-type", "application/json");
			HttpResponse response = httpClient.execute(delete);
			if (response == null) {
				return result;
			}

			final int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				// Drain the error body so the pooled connection is released
				convertInputStreamToString(response.getEntity().getContent());
				throw new Exception("Got error code " + status + " from server");
			}
			result = convertInputStreamToString(response.getEntity()
					.getContent());

		} catch (Exception ex) {
			Log.e("error", "error in execute post" + ex.getLocalizedMessage());

		}

		return result;
	}

	/**
	 * Returns null only for a null argument, which the constructor never passes.
	 */
	private String jsonToString(JSONObject jsonobj) {
		String jsonstr = "";

		if (jsonobj != null) {
			jsonstr = jsonobj.toString();
		} else {
			jsonstr = null;
		}

		return jsonstr;
	}

	/**
	 * Concatenates lines without their terminators and decodes with the platform default charset.
	 * It closes the stream, which lets the pooled connection be reused.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;
	}

}
