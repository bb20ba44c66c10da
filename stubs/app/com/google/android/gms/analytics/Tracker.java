// A plain stand-in for the Google Analytics service, which is not rebuilt here. It only keeps the
// app's calls working: a hit is logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Attached to every later hit until it is changed.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.v(TAG, trackingId + " screen: " + screenName + " hit: " + params);
    }
}
