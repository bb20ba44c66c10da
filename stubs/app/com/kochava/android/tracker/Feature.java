// A plain stand-in for the Kochava analytics service, which is not rebuilt here. It only keeps the
// app's calls working; events are neither recorded nor sent.
package com.kochava.android.tracker;

import android.content.Context;

public class Feature {

    public Feature(Context context, String appId) {
    }

    public void event(String eventName, String eventData) {
    }
}
