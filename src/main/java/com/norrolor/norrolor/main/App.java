/*
 * Sets up process-wide services when the app starts: crash reporting, the REST request handler
 * registered on the shared bus, and the analytics helper, which gets a reference to this
 * application. Three tracker objects for different analytics libraries are created lazily on first
 * request and cached in fields.
 */
package com.norrolor.norrolor.main;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;
import com.segment.analytics.Analytics;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.REST;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Application class providing the Kochava, Segment and Google Analytics trackers.
 * To get the Kochava tracker, call {@link #getKochava()}.
 */
public class App extends Application {

    private static final String TAG = "APP";
    private static REST mApiRequestHandler;
    private Tracker mTracker;
    /**
     * This is the same bus instance that other components fetch through APIBus.getInstance(), so
     * registrations here and elsewhere share one event stream.
     */
    private final Bus mBus = APIBus.getInstance();
    private Analytics mAnalytics;
    private Feature kochava;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        mApiRequestHandler = REST.getInstance(this);
        // Registering the REST handler lets it receive API events posted on the shared bus for the
        // whole life of the process.
        mBus.register(mApiRequestHandler);

        SHAnalytics.setApp(this);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

// set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
    }

    public Feature getKochava() {
        // Lazily created on first call and reused afterwards.
        if (kochava == null) {
            kochava = new Feature(this, "YOUR_KOCHAVA_APP_ID");

        }
        return kochava;
    }


    public Analytics getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = new Analytics.Builder(this, "YOUR_SEGMENT_WRITE_KEY")
                    .build();

        }
        return mAnalytics;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Only this getter is synchronized, so concurrent first calls still create a single
        // tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
