/*
 * Shared limits and HTTP settings, inherited as plain names by the connection builder and the
 * remote logger that implement this interface.
 */
package com.obrezo.remotelogger;

import java.nio.charset.Charset;

/**
 * Class logging defaults, all final.
 */
public interface Constants {
	static final int LOG_RECORDS_QUEUE_SIZE=100000;
	
	/**
	 * A batch stops collecting once its bytes reach this. A batch above MAX_SIZE_CHUNK has its
	 * last record split, so that no request body goes over MAX_SIZE_CHUNK.
	 */
	static final int MAX_SIZE_TO_SEND = 450000;
	static final int MAX_SIZE_CHUNK = 510000;
	static final int MAX_ERROR_RETRY = 5;
	static final int MAX_QUEUE_WAIT = 1000;
	static final int MAX_COLLECT_TIME = 5000;
	static final int HTTP_CONNECTION_TIMEOUT = 15000;
	static final Charset CHARSET = Charset.forName("UTF-8");
	static final String API_METHOD = "PUT";
	static final int API_RESP_CODE_OK = 200;
	static final String CONTENT_TYPE_KEY = "Content-Type";
	static final String CONTENT_TYPE_VALUE = "text/plain;charset="+CHARSET.name();
	static final String HEADER_ERROR_FIELD = "ObreZoErrorDescription";
	
	static final String P_API_KEY = "apiKey";
	static final String P_GROUP_NAME = "logGroupName";
	static final String P_LOG_NAME = "logName";
	
	static final String DEF_ENDPOINT="https://api.obrezo.com/u/log";
}
