/*
 * Holds four independent strings (API key, log group name, log name, endpoint) with plain getters
 * and setters and a text form; nothing is validated, so each stays null until set.
 */
package com.obrezo.remotelogger.model;

/**
 * This class contains the configuration properties required for
 * sending log messages to a remote endpoint.
 *
 */
public class ObreZo {

    /**
     * Volatile makes each single write visible to other threads, but the four fields are not
     * updated together as one unit.
     */
    private volatile String mApiKey;
    private volatile String mLogGroupName;
    private volatile String mLogName;
    private volatile String mEndPoint;

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        this.mApiKey = apiKey;
    }

    public String getEndpoint() {
        return mEndPoint;
    }

    public void setEndpoint(String endpoint) {
        this.mEndPoint = endpoint;
    }

    public String getLogGroupName() {
        return mLogGroupName;
    }

    public void setLogGroupName(String logGroupName) {
        this.mLogGroupName = logGroupName;
    }

    public String getLogName() {
        return mLogName;
    }

    public void setLogName(String logName) {
        this.mLogName = logName;
    }

    @Override
    public String toString() {
        // Unset fields appear as "null", for example "Obrezo{ApiKey=null, LogGroupName=null,
        // ...}".
        return "Obrezo{" +
                "ApiKey=" + mApiKey +
                ", LogGroupName=" + mLogGroupName +
                ", LogName=" + mLogName +
                ", EndPoint=" + mEndPoint +
                '}';
    }


}
