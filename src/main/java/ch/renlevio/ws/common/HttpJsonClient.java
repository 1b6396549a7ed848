/*
 * Posts JSON requests over HTTP through a caller-supplied HttpClient and parses each reply as
 * JSON. Each request goes to the base URL plus the operation name and carries every header added
 * so far. Each request runs in one shared HttpContext, so cookies from earlier replies go out with
 * later requests. Transport, status and parse failures surface as ServiceException.
 */
package ch.renlevio.ws.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonClient implements Client {

	private String serviceUrl;
	private HttpClient client;
	/**
	 * Built once with its own cookie store and reused by every call to execute.
	 */
	private HttpContext httpContext;
	/**
	 * A TreeMap, so adding a key that is already present replaces the earlier value.
	 */
	private Map<String, String> headers;
	private String userAgent;
	
	public HttpJsonClient(HttpClient client, String serviceUrl) {
		this.serviceUrl = serviceUrl;
		this.client = client;
		this.headers = new TreeMap<String, String>();
		CookieStore cookieStore = new BasicCookieStore();
		this.httpContext = new BasicHttpContext();
		this.httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	public void addHeader(String key, String content) {
		this.headers.put(key, content);
	}

	@Override
	public JSONObject sendRequest(String operation, JSONObject data) throws ServiceException {
		// prepare request
		String url = this.serviceUrl + "/" + operation;
		HttpPost request = new HttpPost(url);
		Iterator<String> it = this.headers.keySet().iterator();
		while (it.hasNext()){
			String headerKey = it.next();
			String headerContent = this.headers.get(headerKey);
			request.setHeader(headerKey, headerContent);
		}
        try {
			StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
			request.setEntity(se);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(e);
		}
		
		// send request
		HttpResponse response;
		try {
			response = this.client.execute(request, this.httpContext);
		} catch (ClientProtocolException e) {
			throw new ServiceException(e);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		
		String responseString;
		// The body is read before the status check, so the text of a non-200 reply becomes the
		// exception message.
		try {
			responseString = convertStreamToString(
					response.getEntity().getContent());
		} catch (IllegalStateException e) {
			throw new ServiceException(e);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		
		// check response status code
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new ServiceException(responseString);
		}

		// parse response into JSON object
		try {
			// A 200 reply that is not a JSON object fails with its raw text as the message and the
			// parse error as the cause.
			return new JSONObject(responseString);
		} catch (JSONException e) {
			throw new ServiceException(responseString, e);
		}
	}

	
	/**
	 * Appends a newline after every line, so lines a and b joined by CRLF come back as a LF b LF.
	 * A read error is printed and the partial text is returned, and the stream is closed in every
	 * case.
	 */
	private static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
}
