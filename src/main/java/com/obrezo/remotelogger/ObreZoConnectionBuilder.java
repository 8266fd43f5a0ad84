/*
 * Turns an ObreZo settings object into HTTP PUT connections. The constructor checks and
 * URL-encodes the api key, group name and log name once, and takes a custom endpoint when one is
 * given. Each call to buildNewConnection then appends those values as query parameters and returns
 * a fresh connection ready for a text body.
 */
package com.obrezo.remotelogger;

import com.obrezo.remotelogger.model.ObreZo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Builds a new Connection from ObreZo settings.
 */
public class ObreZoConnectionBuilder implements Constants {
	private volatile InternalLogger mLogger;
	/**
	 * Replaced only when the settings carry a non-empty endpoint; otherwise DEF_ENDPOINT is used.
	 */
	private volatile String mEndpoint = DEF_ENDPOINT;
	private volatile String mLogGroupName;
	private volatile String mLogName;
	private volatile String mApiKey;
	
	public ObreZoConnectionBuilder(ObreZo obrezo, InternalLogger logger) throws UnsupportedEncodingException {
		mLogger = logger;
		setKeysAndGroupAndLogName(obrezo);
		setEndpoint(obrezo);
	}
	
	/**
	 * Build a new connection. One time use. 
	 * 
	 * @return A new HttpUrl Connection to be used with the Obrezo REST Endpoint. 
	 * @throws IOException
	 */
	public HttpURLConnection buildNewConnection() throws IOException {
		// The values were URL-encoded in the constructor, so they are concatenated as they are;
		// the endpoint itself is not encoded.
		String logEndpoint = mEndpoint+
			"?"+P_API_KEY+"="+mApiKey+
			"&"+P_GROUP_NAME+"="+mLogGroupName+
			"&"+P_LOG_NAME+"="+mLogName;
		// The api key is masked so it does not end up in the log output
		String maskedEndpoint = mEndpoint+
			"?"+P_API_KEY+"=***"+
			"&"+P_GROUP_NAME+"="+mLogGroupName+
			"&"+P_LOG_NAME+"="+mLogName;
		mLogger.info("Building Connection for %s. Using %s=%s", maskedEndpoint, CONTENT_TYPE_KEY,
				CONTENT_TYPE_VALUE);
		URL url = new URL(logEndpoint);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// Only the read timeout comes from HTTP_CONNECTION_TIMEOUT (15000 ms); the connect timeout
		// keeps the connection default.
		urlConn.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
		urlConn.setRequestMethod(API_METHOD);
		urlConn.addRequestProperty(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE);
		// Output is enabled so the caller can write the request body through getOutputStream.
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		return urlConn;
	}
	
	private void checkNotNullNotEmpty(String val, String exDescr) {
		if (val == null || val.isEmpty()) {
			throw new IllegalArgumentException(exDescr);
		}
	}
	
	private void setKeysAndGroupAndLogName(ObreZo obrezo) throws UnsupportedEncodingException {
		// A group or log name that is null or empty makes construction fail with
		// IllegalArgumentException before anything is encoded.
		checkNotNullNotEmpty(obrezo.getLogGroupName(), "Log group not set.");
		checkNotNullNotEmpty(obrezo.getLogName(), "Log not set.");
		mApiKey = URLEncoder.encode(obrezo.getApiKey(), CHARSET.name());
		mLogGroupName = URLEncoder.encode(obrezo.getLogGroupName(), CHARSET.name());
		mLogName = URLEncoder.encode(obrezo.getLogName(), CHARSET.name());
	}
	
	private void setEndpoint(ObreZo obrezo) {
		if (obrezo.getEndpoint() != null && !obrezo.getEndpoint().isEmpty()) {
			mEndpoint = obrezo.getEndpoint();
		}
	}
}
