// A plain stand-in for the Crashlytics crash-report service, which is not rebuilt here. It only
// keeps the app's calls working; nothing is recorded or sent.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
