/*
 * Fluent builder that gathers the endpoint, credentials, names and two flags, then assembles the
 * logger. buildAndInit copies the gathered values into an ObreZo settings object and creates a
 * DefaultInternalLogger that prints only when debug is set. It shares that logger between a new
 * ObreZoConnectionBuilder and an ObreZoRemoteLogger, then calls init, which registers the shutdown
 * hook and starts the spawner thread. Each with method returns the same builder, so calls chain,
 * and nothing is checked until buildAndInit runs.
 */
package com.obrezo.remotelogger;

import com.obrezo.remotelogger.exceptions.ObreZoRemoteLoggerException;
import com.obrezo.remotelogger.model.ObreZo;

import java.io.UnsupportedEncodingException;

/**
 * For building instances of service.
 */
public class ObreZoRemoteLoggerBuilder {
    private String mEndpoint;
    private String mApiKey;
    private String mLogGroupName;
    private String mLogName;
	private boolean mDebug=false;
	/**
	 * When false, the spawner thread runs each batch itself instead of starting a separate
	 * non-daemon thread per batch.
	 */
	private boolean mSpawnNewThreads=false;
	
	public String getEndpoint() {
		return mEndpoint;
	}
	
	public String getApiKey() {
		return mApiKey;
	}
	
	public String getLogGroupName() {
		return mLogGroupName;
	}
	
	public String getLogName() {
		return mLogName;
	}
	
	public boolean getDebug() {
		return mDebug;
	}	

	public boolean getSpawnNewThreads() {
		return mSpawnNewThreads;
	}	
	
	public ObreZoRemoteLoggerBuilder withEndpoint(String endpoint) {
		mEndpoint = endpoint;
		return this;
	}
	
	public ObreZoRemoteLoggerBuilder withApiKey(String apiKey) {
		mApiKey = apiKey;
		return this;
	}
	
	public ObreZoRemoteLoggerBuilder withLogGroupName(String logGroupName) {
		mLogGroupName = logGroupName;
		return this;
	}
	
	public ObreZoRemoteLoggerBuilder withLogName(String logName) {
		mLogName = logName;
		return this;
	}
	
	public ObreZoRemoteLoggerBuilder withDebug(boolean debug) {
		mDebug = debug;
		return this;
	}

	public ObreZoRemoteLoggerBuilder withSpawnNewThreads(boolean spawnNewThreads) {
		mSpawnNewThreads = spawnNewThreads;
		return this;
	}	
	
	/**
	 * build declares no checked exception, so the encoding failure is rethrown as the unchecked
	 * ObreZoRemoteLoggerException.
	 */
	private ObreZoRemoteLogger build(ObreZo obrezo, InternalLogger logger) {
		try {
			// A missing group or log name throws IllegalArgumentException here, and it passes
			// through unwrapped.
			ObreZoConnectionBuilder connBuilder = new ObreZoConnectionBuilder(obrezo, logger);
			return new ObreZoRemoteLogger(connBuilder, logger, mSpawnNewThreads);
		} catch (UnsupportedEncodingException ex) {
			throw new ObreZoRemoteLoggerException(ex);
		}
	}
	
	/**
	 * Build {@link ObreZoRemoteLogger} and call {@link ObreZoRemoteLogger#init()}.
	 * 
	 * @return {@link ObreZoRemoteLogger}.
	 */
	public ObreZoRemoteLogger buildAndInit() {
		InternalLogger logger = new DefaultInternalLogger(mDebug);
		ObreZo obrezo = new ObreZo();
		obrezo.setApiKey(mApiKey);
		obrezo.setLogGroupName(mLogGroupName);
		obrezo.setLogName(mLogName);
		obrezo.setEndpoint(mEndpoint);
		ObreZoRemoteLogger remoteLogger = build(obrezo, logger);
		// Each call to buildAndInit gives a separate logger with its own queue, spawner thread and
		// shutdown hook.
		remoteLogger.init();
		return remoteLogger;
	}
}
