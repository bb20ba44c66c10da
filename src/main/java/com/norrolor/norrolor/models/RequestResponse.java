/*
 * Immutable holder for one request outcome: the connection name, a message and a numeric code,
 * which SHAnalytics.connectionFailed reports.
 */
package com.norrolor.norrolor.models;

public class RequestResponse {

    private final String mConnectionName;
    private final String mMessage;
    private final int mCode;

    public RequestResponse(String connectionName, String message, int code) {
        mConnectionName = connectionName;
        mMessage = message;
        mCode = code;
    }

    public String getConnectionName() {
        return mConnectionName;
    }

    public String getMessage(){
        return mMessage;
    }

    public int getCode() {
        return mCode;
    }

}
