// A plain stand-in for Fabric, which starts the Crashlytics crash-report service; that service is
// not rebuilt here. It only keeps the app's call working.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics crashlytics) {
    }
}
