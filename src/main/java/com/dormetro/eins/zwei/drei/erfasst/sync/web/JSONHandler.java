package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import com.fasterxml.jackson.core.JsonParser;
import com.dormetro.eins.zwei.drei.erfasst.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for JSON based WebService communication.
 * 
 */
public class JSONHandler extends WebserviceHandler {
	/**
	 * HTTP Handler base-class used here for handling the HTTP requests.
	 */
	private HttpRequestHandler mHttpHandler = null;

	/**
	 * Initialize the JSONHandler with the created HTTP Handler. Here the same
	 * handler can be used by different webservice handlers like JSON and REST
	 * as by setting the same instance all HTTP traffic will passed through this
	 * instance.
	 * 
	 * @param httpHandler
	 *            Instance of httpHandler to be used
	 */
	public JSONHandler(HttpRequestHandler httpHandler) {
		mHttpHandler = httpHandler;
	}

	@Override
	protected void finalize() throws Throwable {
		// reset for garbage collection
		mHttpHandler = null;

		// call super finalize
		super.finalize();
	}

	/**
	 * The Content-Type is set even when param is null and no body is sent. Only 301, 302 and 303
	 * throw. Other statuses, error codes included, have their body handed to the parser.
	 */
	@Override
	public JsonParser sendJsonRequest(String url, JSONObject param)
			throws ClientProtocolException, IOException, JSONException {
		// get POST request for sending JSON data
		HttpPost httpPost = mHttpHandler.newHttpPost(url,
				WebserviceHandler.JSON_UTF8);

		if (param != null) {
			// set request body
			HttpEntity bodyEntity = new StringEntity(param.toString(), "utf8");
			httpPost.setEntity(bodyEntity);
		}

		// send request and get response
		HttpResponse response = mHttpHandler.execute(httpPost, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		// get JsonParser from response
		return mHttpHandler.getJsonParser(response);
	}

	/**
	 * The boolean only selects this overload, which returns a parsed JSONObject instead of a
	 * streaming parser.
	 */
	public JSONObject sendJsonRequest(String url, JSONObject param,
			boolean dummy) throws ClientProtocolException, IOException,
			JSONException {
		// get POST request for sending JSON data
		HttpPost httpPost = mHttpHandler.newHttpPost(url,
				WebserviceHandler.JSON_UTF8);

		if (param != null) {
			// set request body
			HttpEntity bodyEntity = new StringEntity(param.toString(), "utf8");
			httpPost.setEntity(bodyEntity);
		}

		// send request and get response
		HttpResponse response = mHttpHandler.execute(httpPost, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		// get the content of the response
		String result = null;
		if (response != null) {
			result = mHttpHandler.getContentString(response);
		}

		// strip a trailing {"d":null} in front of the final line break
		if (result != null && result.length() > 10) {
			// end is the index of the final "\n" that getContentString appends, so the 10
			// characters before it are compared. For {"a":1}{"d":null} plus "\n" (length 18), end
			// is 17 and start is 7, and the result is {"a":1}. The length check keeps start at 0
			// or above.
			int end = result.length() - 1, start = end - 10;
			if (result.substring(start, end).equalsIgnoreCase("{\"d\":null}")) {
				// A body made only of {"d":null} becomes "", which the JSONObject constructor
				// rejects with a JSONException.
				result = result.substring(0, start);
			}
		}
		// parse the content into a JSONObject
		return (result != null) ? new JSONObject(result) : null;
	}

	/**
	 * Parameters are appended with "&", so url must already carry a query part. Keys and values
	 * are URL-encoded as UTF-8, and HashMap order decides their order. The response must carry a
	 * content-length header for getContentBytes.
	 */
	@Override
	public byte[] getImage(String url, HashMap<String, String> param)
			throws ClientProtocolException, IOException, JSONException {
		Set<Map.Entry<String, String>> set = (param != null) ? param.entrySet() : null;
		// first check which parameter we got
		if (param != null) {
			// if we got some add them to the URL
			for (Map.Entry<String, String> entry : set) {
				url += "&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
						+ URLEncoder.encode(entry.getValue(), "UTF-8");
			}
		}

		// construct GET request
		HttpGet httpGet = mHttpHandler.newHttpGet(url);
		// send request
		HttpResponse response = mHttpHandler.execute(httpGet, false);

		// if response code is referencing a redirect or moved
		if ((response != null && response.getStatusLine() != null)) {
			int scCode = response.getStatusLine().getStatusCode();
			// if we got moved or similar...
			if (scCode == 301 || scCode == 302 || scCode == 303) {
				// throw a new exception to stop sync process
				throw new HttpResponseException(scCode, "Webservice moved!");
			}
		}

		// return the content as image bytes
		return mHttpHandler.getContentBytes(response);
	}

	/**
	 * Returns false without any request when data is null, and true only for 200 or 201. Redirect
	 * statuses throw before that check.
	 */
	@Override
	public boolean sendImage(String url, byte[] data)
			throws ClientProtocolException, IOException, JSONException {
		boolean sent = false;

		// get POST request for sending image data
		HttpPost httpPost = mHttpHandler.newHttpPost(url,
				WebserviceHandler.IMAGE_JPG);

		// if we got some content, add it
		if (data != null) {
			// Compute the Content-MD5 of the image
			MessageDigest MD5;
			try {
				MD5 = MessageDigest.getInstance("MD5");
				MD5.reset();
				// The header holds the Base64 of the raw 16-byte digest. If MD5 is unavailable the
				// image is sent without it.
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
			HttpResponse response = mHttpHandler.execute(httpPost, false);

			// if response code is referencing a redirect or moved
			if ((response != null && response.getStatusLine() != null)) {
				int scCode = response.getStatusLine().getStatusCode();
				// if we got moved or similar...
				if (scCode == 301 || scCode == 302 || scCode == 303) {
					// throw a new exception to stop sync process
					throw new HttpResponseException(scCode, "Webservice moved!");
				}
			}

			// check for valid responses (200 OK or 201 Created)
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
				sent = true;
			}
		}
		// return result
		return sent;
	}

	@Override
	public JsonRESTHandler.RESTResponse getJson(String url) throws ClientProtocolException,
			IOException {
		// not implemented in JsonHandler
		throw new UnsupportedOperationException();
	}
}
