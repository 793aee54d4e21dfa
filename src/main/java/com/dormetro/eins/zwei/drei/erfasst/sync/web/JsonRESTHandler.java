package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dormetro.eins.zwei.drei.erfasst.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for JSON based WebService communication.
 * 
 */
public class JsonRESTHandler {
	/**
	 * This class keeps one HttpClient for all its requests, so connections and session cookies
	 * span calls. Timeouts are in milliseconds: 90 s waiting for data here and 30 s to connect
	 * below. Both are static and are read only when an instance is built.
	 */
	private static int mSocketTimeout = 90 * 1000;

	private static int mConnectionTimeout = 30 * 1000;

	/**
	 * Holds the Base64 of "user:password" for the Basic Authorization header. The bytes use the
	 * platform default charset, so non-ASCII credentials depend on it.
	 */
	private String mAuthenticationString;

	/**
	 * Used cookies as WS need to handle session
	 */
	private Header[] mCookies = null;

	/**
	 * Redirect handling is off, so every send method checks for 301, 302 and 303 itself.
	 */
	private HttpClient mHttpClient = null;
	/**
	 * Used User-Agent
	 */
	private String mUserAgent = "Android/";
	/**
	 * Context of our application
	 */
	private Context mContext;

	/**
	 * Initialize the handler with its own HttpClient and basic authentication
	 * for the given user.
	 * 
	 * @param context
	 *            Current application context
	 * @param userName
	 *            Name of the user for authentication
	 * @param userPassword
	 *            Password of the user for authentication
	 */
	public JsonRESTHandler(Context context, String userName, String userPassword) {
		// create authentication string
		mAuthenticationString = Base64.encodeBytes((userName + ":"
				+ userPassword).getBytes());

		// now create and configure the shared HttpClient
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				mConnectionTimeout);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, mSocketTimeout);

		// create the HttpClient with given parameters
		mHttpClient = new DefaultHttpClient(httpParameters);

		// for cleanup
		mHttpClient.getConnectionManager().closeExpiredConnections();

		// don't follow redirects
		mHttpClient.getParams().setParameter("http.protocol.handle-redirects",
				false);

		// store application context
		mContext = context;

		// get package info to set User-Agent
		PackageInfo pInfo;
		// The User-Agent becomes "Android/" plus the app's version name, or "Android/2.x" if the
		// package cannot be looked up.
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			mUserAgent += pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mUserAgent += "2.x";
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// reset stuff for garbage collection
		mAuthenticationString = null;
		mHttpClient = null;
		mCookies = null;
		mContext = null;

		// call super finalize
		super.finalize();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Only GET requests advertise gzip. Nothing in this class decompresses, so body readers see
	 * whatever encoding the server picked.
	 */
	private HttpGet newGetRequest(String url) {
		// construct a GET request to the given url
		HttpGet request = new HttpGet(url);

		// set some parameters
		request.setHeader("User-Agent", mUserAgent);
		request.setHeader("Accept-Encoding", "gzip");
		request.setHeader("Authorization", "Basic " + mAuthenticationString);

		return request;
	}

	/**
	 * No Content-Type is set here. The send methods add one only when they set a body, so a POST
	 * without a body carries none.
	 */
	private HttpPost newPostRequest(String url) {
		// construct a POST request to the given url
		HttpPost post = new HttpPost(url);

		// set some parameters
		post.setHeader("User-Agent", mUserAgent);
		// Content-Type is set later depending on the content
		post.setHeader("Authorization", "Basic " + mAuthenticationString);

		return post;
	}

	private HttpDelete newDeleteRequest(String url) {
		// construct a DELETE request to the given url
		HttpDelete delete = new HttpDelete(url);

		// set some parameters
		delete.setHeader("User-Agent", mUserAgent);
		delete.setHeader("Authorization", "Basic " + mAuthenticationString);

		return delete;
	}

	/**
	 * Only this method turns a 401 into an exception. The other methods return a 401 inside a
	 * RESTResponse for the caller to inspect.
	 */
	public RESTResponse getJson(String url) throws ClientProtocolException,
			IOException {
		// get GET request for requesting JSON data
		HttpGet request = newGetRequest(url);
		// add header to signal valid accepted content type
		request.addHeader("Accept", "application/json");
		// send request
		HttpResponse response = executeRequest(request, true);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode, "Webservice moved!");
			} else if (scCode == 401) {
				// we got unauthorized...
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode,
						"Authentication failed!");
			}
		}

		return new RESTResponse(response);
	}
	
	/**
	 * A null param sends an empty POST without a Content-Type. Statuses other than 301, 302 and
	 * 303 are returned for the caller to check, errors included.
	 */
	public RESTResponse sendJsonRequest(String url, JSONObject param)
			throws ClientProtocolException, IOException, JSONException {
		// get POST request for sending JSON data
		HttpPost httpPost = newPostRequest(url);

		if (param != null) {
			// content type always JSON
			httpPost.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);

			// set request body
			HttpEntity bodyEntity = new StringEntity(param.toString(), "utf8");
			httpPost.setEntity(bodyEntity);
		}

		// send request and get response
		HttpResponse response = executeRequest(httpPost, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		return new RESTResponse(response);
	}

	public RESTResponse sendDeleteRequest(String url)
			throws ClientProtocolException, IOException, JSONException {
		// get DELETE request for the given url
		HttpDelete httpPost = newDeleteRequest(url);

		// send request and get response
		HttpResponse response = executeRequest(httpPost, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		return new RESTResponse(response);
	}
	
	/**
	 * The same rules apply as for the JSONObject overload: a null array sends an empty POST.
	 */
	public RESTResponse sendJsonRequest(String url, JSONArray items)
			throws ClientProtocolException, IOException, JSONException {
		// get POST request for sending JSON data
		HttpPost httpPost = newPostRequest(url);

		if (items != null) {
			// content type always JSON
			httpPost.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);

			// set request body
			HttpEntity bodyEntity = new StringEntity(items.toString(), "utf8");
			httpPost.setEntity(bodyEntity);
		}

		// send request and get response
		HttpResponse response = executeRequest(httpPost, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		return new RESTResponse(response);
	}

	public RESTResponse getImage(String url) throws ClientProtocolException,
			IOException, JSONException {

		// construct GET request
		HttpGet httpGet = newGetRequest(url);
		httpGet.addHeader("Accept", "image/png, image/jpeg");
		
		// send request
		HttpResponse response = executeRequest(httpGet, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		return new RESTResponse(response);
	}

	/**
	 * Returns null, not a RESTResponse, when data is null, and sends nothing in that case.
	 */
	public RESTResponse sendImage(String url, byte[] data)
			throws ClientProtocolException, IOException, JSONException {
		if (data == null) {
			return null;
		}

		// post image to given url
		HttpPost httpPost = newPostRequest(url);

		// content type always JPG
		httpPost.addHeader("Content-Type", WebserviceHandler.IMAGE_JPG);

		// Compute the Content-MD5 of the image
		MessageDigest MD5;
		try {
			MD5 = MessageDigest.getInstance("MD5");
			MD5.reset();
			// Content-MD5 holds the Base64 of the raw 16-byte digest. If MD5 is unavailable the
			// image goes out without it.
			httpPost.addHeader("Content-MD5", Base64.encodeBytes(MD5
					.digest(data)));
		} catch (NoSuchAlgorithmException e) {
			// just print error if we couldn't compute the MD5
			e.printStackTrace();
		}

		// add image to request body
		ByteArrayEntity bodyEntity = new ByteArrayEntity(data);
		httpPost.setEntity(bodyEntity);

		// send the request
		HttpResponse response = executeRequest(httpPost, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				WebserviceHandler.consumeContent(response);
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		return new RESTResponse(response);
	}


	/**
	 * Stored cookies go out with the request, one Cookie header per stored Set-Cookie value, without
	 * its attributes. They are replaced only when a response sets new ones. Because the client is shared, read or
	 * consume each response body before the next request so its connection can be released.
	 */
	public HttpResponse executeRequest(HttpUriRequest httpRequest,
			boolean closeConnection) throws ClientProtocolException, IOException {
		// Add cookies to the request header to handle session if existing
		if (mCookies != null && mCookies.length > 0) {
			for (Header header : mCookies)
				httpRequest.addHeader("Cookie", header.getValue().split(";", 2)[0]);
		}

		// now get response
		HttpResponse response = mHttpClient.execute(httpRequest);

		// get cookie header from response; the received headers are kept to
		// be sent again with the next request
		Header[] cookies = response.getHeaders("Set-Cookie");

		if (cookies != null && cookies.length > 0) {
			// Update the cookies
			mCookies = cookies;
		}

		// return response
		return response;
	}

	/**
	 * Wraps the raw response, and the body readers hand it to WebserviceHandler. The entity stream
	 * can be read only once, so use one reader per response.
	 */
	public static class RESTResponse {
		private HttpResponse response;

		public RESTResponse(HttpResponse response) {
			this.response = response;
		}

		public int getStatusCode() {
			return response.getStatusLine().getStatusCode();
		}

		public boolean isSuccess() {
			int status = getStatusCode();

			// Any 2xx status counts, so 204 No Content is a success with no body.
			return status >= 200 && status <= 299;
		}

		public HttpResponse getHttpResponse() {
			return response;
		}

		public void consumeContent() {
			WebserviceHandler.consumeContent(response);
		}

		public byte[] getAsBytes() {
			return WebserviceHandler.getContentBytes(response);
		}

		public JSONArray getAsJSONArray() {
			return WebserviceHandler.getJSONArray(response);
		}

		public String getAsString() {
			return WebserviceHandler.getContentString(response);
		}
	}
}
