package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends requests and carries session cookies from one response to the next. Each execute builds a
 * new client, so the stored cookies are the only state shared between requests.
 */
public class HttpRequestHandler {
	/**
	 * Holds the last non-empty set of Set-Cookie headers. A response without any leaves it as it
	 * is, and one with some replaces it entirely.
	 */
	private Header[] Cookies = null;
	private HttpClient httpClient = null;

	public HttpPost newHttpPost(String url, String contentType) {
		// construct a POST request to the given url
		HttpPost post = new HttpPost(url);

		if (contentType != null) {
			// set Content-Type to given value
			post.addHeader("Content-Type", contentType);
		}

		return post;
	}

	public HttpGet newHttpGet(String url) {
		// construct a GET request to the given url
		return new HttpGet(url);
	}

	private HttpParams getTimeoutParams(int connectionTO, int socketTO) {
		HttpParams httpParameters = new BasicHttpParams();
		// timeout until a connection is established
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTO);

		// socket timeout: for waiting for incoming data
		HttpConnectionParams.setSoTimeout(httpParameters, socketTO);

		// and return
		return httpParameters;

	}

	/**
	 * Timeouts are 30 s to connect and 90 s waiting for data. Redirects are not followed, so 3xx
	 * responses reach the caller unchanged. Each stored Set-Cookie value goes out as its own
	 * Cookie header, without its attributes.
	 */
	public HttpResponse execute(HttpUriRequest httpRequest,
			boolean closeConnection) throws ClientProtocolException, IOException {
		// Add cookies to the request header to keep the session
		if (Cookies != null && Cookies.length > 0) {
			for (Header header : Cookies)
				httpRequest.addHeader("Cookie", header.getValue().split(";", 2)[0]);
		}

		// release the connections held by the previous client
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}

		// now create and configure the HttpClient
		httpClient = new DefaultHttpClient(getTimeoutParams(30000, 90000));

		// do some cleanup
		httpClient.getConnectionManager().closeExpiredConnections();

		// not following redirects!
		httpClient.getParams().setParameter("http.protocol.handle-redirects",
				false);

		// now get response
		HttpResponse response = httpClient.execute(httpRequest);

		// get cookie header from response; the received headers are kept to
		// be sent again with the next request
		Header[] cookies = response.getHeaders("Set-Cookie");

		// if new cookies were sent
		if (cookies != null && cookies.length > 0) {
			// Update the cookies
			Cookies = cookies;
		}

		// return the respone
		return response;
	}

	/**
	 * Returns null when there is no entity or on a read error. Every line gets one "\n", so
	 * "a\r\nb" becomes "a\nb\n" and an empty body gives "". Bytes are decoded with the platform
	 * default charset.
	 */
	public String getContentString(HttpResponse httpResponse) {
		String result = null;

		// get the body entity
		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {
			// make a reader out of it
			InputStream instream;
			try {
				instream = entity.getContent();
			} catch (IllegalStateException e) {
				// on error: print error and return null
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				// on error: print error and return null
				e.printStackTrace();
				return null;
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(instream));

			// and make a string out of it
			StringBuilder sb = new StringBuilder();

			String line;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				// on error: print error and return null
				e.printStackTrace();
				WebserviceHandler.closeQuietly(instream);
				return null;
			}

			// return it to caller
			result = sb.toString();

			// don't forget to close the stream...
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// return result
		return result;
	}

	public byte[] getContentBytes(HttpResponse httpResponse) {
		byte[] result;

		// get the body entity
		HttpEntity entity = httpResponse.getEntity();

		// get length of image
		int bufLength = Integer.valueOf(httpResponse
				.getHeaders("content-length")[0].getValue());
		// A content-length header is required, since without one the [0] lookup throws. Negative
		// lengths are rejected before they size the buffer, and its starting capacity is capped at
		// 8192.
		if (bufLength < 0) {
			throw new NumberFormatException("Invalid content-length: "
					+ bufLength);
		}
		// collect the bytes as they arrive, up to the given dimension
		ByteArrayOutputStream collected = new ByteArrayOutputStream(
				Math.min(bufLength, 8192));

		if (entity != null) {
			// get stream to read from
			InputStream instream = null;
			try {
				instream = entity.getContent();

				int offset = 0;
				int cnt;
				// Each read asks for at most the remaining declared bytes, so for 20000 the reads
				// are 8192, 8192 and 3616. The loop also ends when read returns 0 or -1.
				byte[] chunk = new byte[8192];

				// now read bytes into the remaining space
				while (offset < bufLength
						&& (cnt = instream.read(chunk, 0,
								Math.min(chunk.length, bufLength - offset))) > 0) {
					collected.write(chunk, 0, cnt);
					offset += cnt;
				}
			} catch (IllegalStateException e) {
				// on error: print error and return what was read so far
				e.printStackTrace();
			} catch (IOException e) {
				// a download broken off midway gives no image, not a cut-off one
				e.printStackTrace();
				return null;
			} finally {
				WebserviceHandler.closeQuietly(instream);
			}
		}

		// After an IllegalStateException the bytes collected so far are returned. With no entity
		// this is an empty array.
		result = collected.toByteArray();

		return result;
	}

	/**
	 * The parser reads lazily from the entity stream, which this method leaves open. Returns null
	 * when there is no entity or the stream cannot be opened.
	 */
	public JsonParser getJsonParser(HttpResponse httpResponse) {
		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {
			// make a stream out of it
			InputStream instream;
			try {
				instream = new BufferedInputStream(entity.getContent());
				JsonFactory jf = new JsonFactory();
				return jf.createJsonParser(instream);
			} catch (JsonParseException e) {
				// on error: print error and return null
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// on error: print error and return null
				e.printStackTrace();
			} catch (IOException e) {
				// on error: print error and return null
				e.printStackTrace();
			}

		}

		return null;
	}

	/**
	 * The status is not checked, so the body of any response, 3xx included, comes back as bytes.
	 */
	public byte[] getImage(String url) throws ClientProtocolException,
			IOException {
		// construct GET request

		HttpGet httpGet = newHttpGet(url);
		// send request
		HttpResponse response = execute(httpGet, false);

		// if we got a response return it as an image
		return (response != null) ? getContentBytes(response) : null;
	}
}
