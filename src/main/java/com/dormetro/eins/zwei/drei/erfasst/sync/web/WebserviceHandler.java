/*
 * Declares the transport operations that concrete web service handlers must supply for images and
 * JSON. It also offers static helpers that work on Apache HttpResponse objects. These helpers read
 * a response body as text, bytes or a JSONArray, or close it unread, and unpack gzip when the
 * Content-Encoding header is exactly "gzip". getJSONArray builds on getContentString, while
 * getRedirectURL uses HttpURLConnection on its own to resolve one redirect hop. The helpers keep
 * no state, and apart from getRedirectURL they print errors and return null instead of throwing.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebserviceHandler {
    public static String JSON_UTF8 = "application/json; charset=utf-8";
    public static String IMAGE_PNG = "image/png";
    public static String IMAGE_JPG = "image/jpeg";

    public abstract byte[] getImage(String serviceUrl, HashMap<String, String> parameterList) throws ClientProtocolException, IOException, JSONException;
    public abstract boolean sendImage(String serviceUrl, byte[] dataToSend) throws ClientProtocolException, IOException, JSONException;

    public abstract JsonRESTHandler.RESTResponse getJson(String serviceUrl) throws ClientProtocolException, IOException;
    /**
     * Unlike the other operations this one has a body: it returns null unless a subclass overrides
     * it, so callers must allow for a null result.
     */
    public JSONArray sendJsonRequest(String serviceUrl, JSONArray requestContent) throws ClientProtocolException, IOException, JSONException { return null; }

    public abstract JsonParser sendJsonRequest(String serviceUrl, JSONObject requestContent) throws ClientProtocolException, IOException, JSONException;

    /**
     * Returns the body as text, or null when there is no entity or opening or reading the stream
     * fails. Each line is appended with a newline, so a body "a\r\nb" comes back as "a\nb\n": line
     * endings are unified and a non-empty result always ends with a newline.
     */
    public static String getContentString(HttpResponse httpResponse) {
        String returnValue = null;

        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            InputStream instream = null;
            InputStream gZipStream = null;
            try {
                Header gzipHeader = httpResponse.getFirstHeader("Content-Encoding");
                // Only the exact value "gzip" turns on decompression; the raw stream is kept in
                // gZipStream so it can be closed along with the wrapper.
                if (gzipHeader != null && "gzip".equals(gzipHeader.getValue())) {
                    gZipStream = entity.getContent();
                    instream = new GZIPInputStream(gZipStream);
                } else
                    instream = entity.getContent();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                return returnValue;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return returnValue;
            }

            BufferedReader returnStream = new BufferedReader(new InputStreamReader(instream));

            String currentLine;
            StringBuilder jsonData = new StringBuilder();

            try {
                while ((currentLine = returnStream.readLine()) != null)
                    jsonData.append(currentLine + '\n');
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // On a read error both streams are closed quietly and null is returned, so partial
                // text is never handed out.
                closeQuietly(gZipStream);
                closeQuietly(instream);
                return returnValue;
            }
            returnValue = jsonData.toString();

            // Close errors are only printed; the text already read is still returned.
            try {
                if (gZipStream != null)
                    gZipStream.close();

                instream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return returnValue;
    }

    /**
     * Returns null when an I/O error breaks off reading the body, so that a download broken off
     * midway is not taken for the whole. With no entity it returns an empty array.
     */
    public static byte[] getContentBytes(HttpResponse httpResponse) {
        HttpEntity entity = httpResponse.getEntity();

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        if (entity != null) {
            InputStream instream = null;
            InputStream gZipStream = null;

            InputStream tmpStream = null;

            try {
                Header gzipHeader = httpResponse.getFirstHeader("Content-Encoding");
                if (gzipHeader != null && "gzip".equals(gzipHeader.getValue())) {
                    gZipStream = entity.getContent();
                    tmpStream = new GZIPInputStream(gZipStream);
                } else
                    tmpStream = entity.getContent();

                instream = new BufferedInputStream(tmpStream);

                int len;

                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                while ((len = instream.read(buffer)) != -1)
                    byteBuffer.write(buffer, 0, len);

                if (gZipStream != null)
                    gZipStream.close();

                tmpStream.close();
                instream.close();
            } catch (IllegalStateException ise) {
                // When getContent throws this, the error is only printed and the method returns
                // the empty byte array instead of null.
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                closeQuietly(gZipStream);
                closeQuietly(tmpStream);
                closeQuietly(instream);
                return null;
            }
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Accepts null and prints any IOException instead of throwing it, so it can be called from
     * catch blocks without a nested try.
     */
    static void closeQuietly(InputStream stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Text starting with "[" becomes an array, and text starting with "{" becomes a one-element
     * array holding that object, so callers always get an array. Anything else yields null: no
     * entity, an empty body, leading whitespace or a parse error.
     */
    public static JSONArray getJSONArray(HttpResponse httpResponse) {
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            try {
                String jsonText = getContentString(httpResponse);
                if (jsonText != null) {
                    if (jsonText.startsWith("["))
                        return new JSONArray(jsonText);
                    else if (jsonText.startsWith("{")) {
                        JSONArray ja = new JSONArray();
                        ja.put(new JSONObject(jsonText));
                        return ja;
                    }
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Redirect following is turned off so the 3xx answer itself can be read. For status 300
     * through 308 the Location header is returned, and the original query is appended when both
     * exist: query "id=7" with Location "/neu" gives "/neu?id=7". Any other status yields null.
     */
    public static String getRedirectURL(String href) throws IOException {
        URL url = new URL(href);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(false);
        con.connect();
        int statuscode = con.getResponseCode();
        String newUrl = null;
        if (statuscode >= HttpURLConnection.HTTP_MULT_CHOICE && statuscode <= 308) {
            String location = con.getHeaderField("Location");
            if (url.getQuery() != null && location != null)
                newUrl = location + "?" + url.getQuery();
            else
                newUrl = location;
        }
        con.disconnect();
        return newUrl;
    }

    /**
     * Releases the body by opening and closing its content stream without reading it; failures are
     * only printed.
     */
    public static void consumeContent(HttpResponse httpResponse) {
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            InputStream instream = null;
            try {
                instream = entity.getContent();
                instream.close();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
