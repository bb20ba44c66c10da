/*
 * Static front end that forwards app events to Segment, Google Analytics, Kochava and Crashlytics.
 * Each service client is fetched from the shared App stored by setApp, so setApp must run before
 * any report method; otherwise getApp() returns null and the call throws NullPointerException.
 * Most screen reports go to Segment only, the welcome steps go to all three tracking services, and
 * identifyCustomer tags Crashlytics and Segment. No method in this class reads the NOTIFICATION
 * string constants.
 */
package com.norrolor.norrolor.models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.norrolor.norrolor.main.App;

public class SHAnalytics {

   ////////////////////////////////////////////////////////////////////////////
  //                              SH NOTIFICATIONS                          //
 ////////////////////////////////////////////////////////////////////////////

    public static final String NOTIFICATION_LOGIN = "login";
    public static final String NOTIFICATION_FORGOT_PASSWORD = "forgot_password";
    public static final String NOTIFICATION_CREATE_PLACE = "create_place";
    public static final String NOTIFICATION_CREATE_OWNED_PRODUCT = "create_owned_product";
    public static final String NOTIFICATION_UPDATE_PLACE = "update_place";
    public static final String NOTIFICATION_DELETE_PLACE = "delete_place";
    public static final String NOTIFICATION_UPDATE_CUSTOMER_ACCOUNT =
            "update_customer_account";
    public static final String NOTIFICATION_REFRESH_NEST_CAMS = "refresh_nest_cams";
    public static final String NOTIFICATION_UPDATE_CUSTOMER_AUTHORIZE_NEST =
            "update_customer_authorize_nest";
    public static final String NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_NEST =
            "update_customer_deauthorize_nest";
    public static final String NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_ALEXA =
            "update_customer_deauthorize_alexa";
    public static final String NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_IFTTT =
            "update_customer_deauthorize_ifttt";
    public static final String NOTIFICATION_UPDATE_NEST_CAM = "update_nest_cam";
    public static final String NOTIFICATION_DELETE_NEST_CAM = "delete_nest_cam";
    public static final String NOTIFICATION_UPDATE_OWNED_PRODUCT = "update_owned_product";
    public static final String NOTIFICATION_REGISTER_OWNED_PRODUCT =
            "register_owned_product";
    public static final String NOTIFICATION_CREATE_CUSTOMER = "create_customer";
    public static final String NOTIFICATION_UPDATE_LINKING_ATTEMPT =
            "update_linking_attempt";
    public static final String NOTIFICATION_LOGOUT = "logout";
    public static final String NOTIFICATION_DELETE_OWNED_PRODUCT =
            "delete_owned_product";
    public static final String NOTIFICATION_CREATE_LINKING_ATTEMPT =
            "create_linking_attempt";
    public static final String NOTIFICATION_UPDATE_DEVICE = "update_device";

    /* OPERATIONS: connect to analytics tools */

    private static SHAnalytics instance;
    /**
     * Shared by every static method here; it stays null until setApp is called.
     */
    private static App app;

    /**
     * Lazily creates the single instance and returns nothing; the report methods read only the
     * static app field and never this instance.
     */
    public static void getInstance() {
        if (instance == null) {
            instance = new SHAnalytics();
        }
    }

    public static void setApp(App app) {
        SHAnalytics.app = app;
    }

    private static App getApp() {
        return app;
    }

    // kochava analytics
    private static Feature getKochavaAnalytics() {
        return getApp().getKochava();
    }

    private static void trackKochavaEvent(String event) {
        // Sends the event name only, with null data.
        getKochavaAnalytics().event(event, null);
    }

    // google analytics
    private static Tracker getGoogleAnalytics() {
        return getApp().getDefaultTracker();
    }

    private static void trackGoogleEvent(String category, @Nullable String action,
                                         @Nullable String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        // Action and label are set only as a pair: if either is null, neither is set and the hit
        // carries just the category.
        if (action != null && label != null) {
            builder.setAction(action).setLabel(label);
        }
        getGoogleAnalytics().send(builder.build());
    }

    private static void setGoogleScreenName(String screenName) {
        Tracker googleAnalytics = getGoogleAnalytics();
        // The screen name remains set on the shared tracker, so hits sent afterwards also carry it
        // until another screen is set.
        googleAnalytics.setScreenName(screenName);
        googleAnalytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // segment analytics
    private static Analytics getSegmentAnalytics() {
        return getApp().getAnalytics();
    }

    private static void trackSegmentEvent(String event, @Nullable String key,
                                          @Nullable String value) {
        Properties properties = new Properties();
        // Same pairing rule as the Google event: without both key and value, the event is sent
        // with empty properties.
        if (key != null && value != null) {
            properties.put(key, value);
        }
        getSegmentAnalytics().track(event, properties);
    }

    private static void identifySegment(Customer customer) {
        // The customer id becomes the Segment user id, and getAnalyticsInfo supplies the traits;
        // no options are passed.
        getSegmentAnalytics().identify(
                customer.getId(),
                customer.getAnalyticsInfo(),
                null
        );
    }

    private static void setSegmentScreenName(String screenName) {
        Analytics analytics = getSegmentAnalytics();
        analytics.screen(screenName, null);
    }

    // screen

    /* WELCOME/REGISTER */
    public static void reportWelcomeSeenToAnalytics() {
        // Each service gets its own naming: a Segment screen "Welcome", a Google screen
        // "welcome_seen" and a Kochava event "welcome_seen".
        setSegmentScreenName("Welcome");
        setGoogleScreenName("welcome_seen");
        trackKochavaEvent("welcome_seen");
    }

    public static void reportWelcomeStartToAnalytics() {
        // The start and completion steps share the Segment event "welcome" and differ only in the
        // "action" property.
        trackSegmentEvent("welcome", "action", "started");
        setGoogleScreenName("welcome_started");
        trackKochavaEvent("welcome_started");
    }

    public static void reportWelcomeCompeleteToAnalytics() {
        trackSegmentEvent("welcome", "action", "completed");
        setGoogleScreenName("welcome_completed");
        trackKochavaEvent("welcome_completed");
    }

    /* LOGIN/LOGOUT */
    public static void identifyCustomer(Customer customer) {
        // The user name is first and last name joined by one space; a missing part appears as the
        // text "null".
        Crashlytics.setUserEmail(customer.getEmail());
        Crashlytics.setUserName(customer.getFirstName() + " " + customer.getLastName());
        Crashlytics.setUserIdentifier(customer.getId());
        // Segment is identified after Crashlytics, using the same customer id.
        identifySegment(customer);
    }

    /* REGISTER */

    public static void reportChooseProductType() {
        setSegmentScreenName("Choose product type");
    }

    public static void reportChooseProductModel() {
        setSegmentScreenName("Choose product model");
    }

    public static void reportWifiEvent(String name, @Nullable Object message,
                                       @Nullable Object data) {
        // track wifi events
        Properties wifiProperties = new Properties();
        // Each property is added only when non-null, yet the "wifi" event is always sent, with
        // empty properties if all three are null.
        if (name != null) {
            wifiProperties.put("type", name);
        }

        if (message != null) {
            wifiProperties.put("message", message);
        }

        if (data != null) {
            wifiProperties.put("data", data);
        }

        getSegmentAnalytics().track("wifi", wifiProperties);
    }

    public static void reportOwnedProductCreated() {
        // handle user successful registration
        // TODO: don't hard code these values
        Properties ownedProductProperties = new Properties();
        // The values are fixed, so every call records a mirror being added, whatever product was
        // registered.
        ownedProductProperties.put("action", "added");
        ownedProductProperties.put("productType", "mirror");
        getSegmentAnalytics().track("ownedProduct", ownedProductProperties);
    }

    public static void reportOwnedProductDetails() {
        setSegmentScreenName("Owned product details");
    }

    public static void reportOwnedProductRegistered() {
        setSegmentScreenName("Register owned product");
    }

    public static void reportDeleteOwnedProduct() {
        setSegmentScreenName("Delete owned product");
    }

    /* ACCOUNT */
    public static void reportMirrorClockSettings() {
        setSegmentScreenName("Mirror clock settings");
    }

    public static void reportMirrorSensorSettings() {
        setSegmentScreenName("Mirror sensor settings");
    }

    public static void reportMirrorLightSettings() {
        setSegmentScreenName("Mirror light settings");
    }

    /* NETWORK */

    public static void reportLinkModeController() {
        setSegmentScreenName("Link Mode Controller");
    }

    public static void reportLogoutConfirmationController() {
        setSegmentScreenName("Logout");
    }

    public static void reportNetworkSelectionController() {
        setSegmentScreenName("Network Selection Controller");
    }

    public static void reportNetworkPassword() {
        setSegmentScreenName("Network Password Controller");
    }

    public static void reportAccountHome() {
        setSegmentScreenName("Account home");
    }

    public static void reportAccountDetails() {
        setSegmentScreenName("Account details");
    }

    public static void reportForgotPassword() {
        setSegmentScreenName("Forgot password");
    }

    /**
     * Shares the event name "Server request" with connectionFailed; the two are told apart by
     * "status" being "sent" or "failed", and notification_type carries the request name in both.
     */
    public static void reportNetworkRequest(String name) {
        Properties properties = new Properties();
        properties.put("status", "sent");
        properties.put("notification_type", name);
        getSegmentAnalytics().track("Server request", properties);
    }

    /**
     * First writes the message to the Crashlytics log at ERROR priority, with the connection name
     * as the tag, then sends the matching Segment failure event.
     */
    public static void connectionFailed(RequestResponse response) {
        // log the failure to crashlytics
        Crashlytics.log(Log.ERROR, response.getConnectionName(), response.getMessage());

        // segment analytics
        Properties properties = new Properties();
        properties.put("status", "failed");
        // The numeric code is stored as an int property next to the status, so failures can be
        // grouped by code.
        properties.put("code", response.getCode());
        properties.put("notification_type", response.getConnectionName());
        properties.put("error", response.getMessage());
        getSegmentAnalytics().track("Server request", properties);
    }

}
