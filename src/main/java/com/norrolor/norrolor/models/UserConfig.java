/*
 * Holds a customer's notification preferences as a plain record, built from server JSON by
 * fromJson and changed through its setters. Gson fills id from the key "_id" and the other fields
 * by name. Keys missing from the JSON leave the booleans false and the strings null. toString
 * renders all five fields.
 */
package com.norrolor.norrolor.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class UserConfig {
    @SerializedName("_id")
    private String id;
    private String customerId;
    /**
     * Each flag defaults to false, both for a new UserConfig() and for JSON that omits the key.
     */
    private boolean notificationNewProducts;
    private boolean notificationSubscriptionStatus;
    private boolean notificationCreditCardException;

    /**
     * A new Gson is created on every call, and the class's implicit no-argument constructor is
     * used. Malformed JSON throws JsonSyntaxException.
     */
    public static UserConfig fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, UserConfig.class);
    }

    @Override
    public String toString() {
        return "UserConfig{" +
                "id='" + id + '\'' +
                ", customerId='" + customerId + '\'' +
                ", notificationNewProducts=" + notificationNewProducts +
                ", notificationSubscriptionStatus=" + notificationSubscriptionStatus +
                ", notificationCreditCardException=" + notificationCreditCardException +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public boolean isNotificationNewProducts() {
        return notificationNewProducts;
    }

    public void setNotificationNewProducts(boolean notificationNewProducts) {
        this.notificationNewProducts = notificationNewProducts;
    }

    public boolean isNotificationSubscriptionStatus() {
        return notificationSubscriptionStatus;
    }

    public void setNotificationSubscriptionStatus(boolean notificationSubscriptionStatus) {
        this.notificationSubscriptionStatus = notificationSubscriptionStatus;
    }

    public boolean isNotificationCreditCardException() {
        return notificationCreditCardException;
    }

    public void setNotificationCreditCardException(boolean notificationCreditCardException) {
        this.notificationCreditCardException = notificationCreditCardException;
    }
}
