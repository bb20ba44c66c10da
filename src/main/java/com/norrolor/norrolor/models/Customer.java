/*
 * Models a customer account exchanged as JSON through Gson, with "_id" mapped to id, and adds
 * integer codes for update types, levels and groups. Besides plain accessors, it keeps OAuth
 * access tokens keyed by service name. Lookups search oauthTokens and then externalOauthTokens, an
 * upsert writes only to oauthTokens, and removal deletes matches from both lists. getAnalyticsInfo
 * turns the record into Segment Traits, picking the group, email and name by a fixed order of
 * precedence.
 */
package com.norrolor.norrolor.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.segment.analytics.Traits;

import java.util.ArrayList;
import java.util.List;

public class Customer {
    /**
     * Update type codes 0 to 7. Nothing in this class reads them.
     */
    public final static int CustomerUpdateTypeUnspecified = 0;
    public final static int CustomerUpdateTypeAccount = 1;
    public final static int CustomerUpdateTypeShippingAddress = 2;
    public final static int CustomerUpdateTypePaymentMethod = 3;
    public final static int CustomerUpdateTypeShippingAndPayment = 4;
    public final static int CustomerUpdateTypeUserConfig = 5;
    public final static int CustomerUpdateTypeAuthorizeNest = 6;
    public final static int CustomerUpdateTypeDeauthorizeNest = 7;
    
    /**
     * Level codes stored in level. getAnalyticsInfo only tests for CustomerLevelCustomer.
     */
    public final static int CustomerLevelGuest = 0;
    public final static int CustomerLevelCustomer = 1;

    /**
     * Group codes stored in customerGroup. getAnalyticsInfo only tests for CustomerGroupEmployee,
     * and it checks that before level.
     */
    public final static int CustomerGroupUnspecified = 0;
    public final static int CustomerGroupCustomer = 1;
    public final static int CustomerGroupEmployee = 2;

    @SerializedName("_id")
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * The working* values sit beside the stored ones. getAnalyticsInfo prefers workingEmail over
     * email, but prefers the stored names over the working names.
     */
    private String workingEmail;
    private String workingFirstName;
    private String workingLastName;
    private String workingPassword;
    private String appVersion;
    private String pricingMessage;
    private String couponCodeId;
    private int level;
    private int customerGroup;
    private boolean addToEmailList;
    /**
     * Lists of tokens that are looked up by service name. Only oauthTokens is ever created or
     * added to here. externalOauthTokens is only filled from JSON or left null, and here it is
     * only searched and trimmed.
     */
    private List<AccessToken> oauthTokens;
    private List<AccessToken> externalOauthTokens;
    private boolean isCreditCardMissing;
    private boolean isDefaultDeviceSelectable;
    private Address shippingAddress;
    private UserConfig userConfig;
    private String nestAuthorizationCode;

    /**
     * A field missing from the JSON keeps its Java default: null for strings and lists, 0 for
     * ints, false for booleans.
     */
    public static Customer fromJson(String json) { Gson gson = new Gson(); return gson.fromJson(json, Customer.class);}
    public String toJson() { Gson gson = new Gson(); return gson.toJson(this);}

    public String getId() { return this.id;}
    public void setId(String id) { this.id = id;}
    public String getFirstName(){ return this.firstName;}
    public void setFirstName(String firstName){ this.firstName = firstName;}
    public String getLastName(){ return this.lastName;}
    public void setLastName(String lastName){ this.lastName = lastName;}
    public String getEmail(){ return this.email;}
    public void setEmail(String email){ this.email = email;}
    public String getWorkingEmail(){ return this.workingEmail;}
    public void setWorkingEmail(String email){ this.workingEmail = email;}
    public String getWorkingPassword(){ return this.workingPassword;}
    public void setWorkingPassword(String password){ this.workingPassword = password;}
    public String getWorkingFirstName(){ return this.workingFirstName;}
    public void setWorkingFirstName(String firstName){ this.workingFirstName = firstName;}
    public String getWorkingLastName(){ return this.workingLastName;}
    public void setWorkingLastName(String lastName){ this.workingLastName = lastName;}
    public String getAppVersion(){ return this.appVersion; }
    public void setAppVersion(String appVersion){ this.appVersion = appVersion; }
    public String getPricingMessage(){ return this.pricingMessage; }
    public void setPricingMessage(String pricingMessage){ this.pricingMessage = pricingMessage; }
    public String getCouponCodeId(){ return this.couponCodeId;}
    public void setCouponCodeId(String couponCodeId){ this.couponCodeId = couponCodeId;}
    public int getLevel(){ return this.level;}
    public void setLevel(int level){ this.level = level;}
    public int getCustomerGroup(){ return this.customerGroup;}
    public void setCustomerGroup(int customerGroup) { this.customerGroup = customerGroup;}
    public boolean isAddToEmailList(){ return this.addToEmailList;}
    public void setAddToEmailList(boolean isAdd){ this.addToEmailList = isAdd;}
    public boolean isCreditCardMissing() {return this.isCreditCardMissing;}
    public void setIsCreditCardMissing(boolean isCreditCardMissing)
    {
        this.isCreditCardMissing = isCreditCardMissing;
    }
    public boolean isDefaultDeviceSelectable()
    {
        return this.isDefaultDeviceSelectable;
    }
    public void isDefaultDeviceSelectable(boolean isDefaultDeviceSelectable)
    {
        this.isDefaultDeviceSelectable = isDefaultDeviceSelectable;
    }
    public Address getShippingAddress(){ return this.shippingAddress;}
    public void setShippingAddress(Address shippingAddress){ this.shippingAddress = shippingAddress;}
    public UserConfig getUserConfig(){return this.userConfig;}
    public void setUserConfig(UserConfig config) {this.userConfig = config;}
    public void setNestAuthorizationCode(String token){this.nestAuthorizationCode = token;}
    public String getNestAuthorizationCode(){return this.nestAuthorizationCode;}
    /**
     * Builds a new Traits object on each call. Group is "Employee" when customerGroup is
     * CustomerGroupEmployee, whatever the level. Otherwise it is "Customer" for
     * CustomerLevelCustomer, and "Guest" for every other level, including the default 0. Email
     * uses workingEmail first, then email, and is left out when both are null. Name uses
     * firstName/lastName when either is set, otherwise the working pair, and is left out when all
     * four are null. Customer ID is added only when id is non-null.
     */
    public Traits getAnalyticsInfo()
    {
        Traits customerInfo = new Traits();

        // Set the user ID
        String customerId = this.id;
        if(customerId != null)
        {
            customerInfo.put("Customer ID", customerId);
        }

        // Set the customer "status"
        if(this.customerGroup == CustomerGroupEmployee)
        {    
            customerInfo.put("Customer Group", "Employee");
        }
        else if(this.level == CustomerLevelCustomer)
        {
            customerInfo.put("Customer Group", "Customer");
        }
        else
        {
            customerInfo.put("Customer Group", "Guest");
        }

        // Set the email
        if(this.workingEmail != null)
        {
            customerInfo.put("email", this.workingEmail);
        }
        else if(this.email != null)
        {
            customerInfo.put("email", this.email);
        }

        // Set the name
        if(this.firstName != null || this.lastName != null)
        {
            // The space is attached to the last name, so firstName "Ann" with lastName null gives
            // "Ann", and firstName null with lastName "Lee" gives " Lee", with a leading space.
            String name = String.format("%s%s",
                (this.firstName != null ? this.firstName : ""),
                (this.lastName != null ? " " + this.lastName : ""));
            customerInfo.put("name", name);
        }
        else if(this.workingFirstName != null || this.workingLastName != null)
        {
            String name = String.format("%s%s",
                (this.workingFirstName != null ? this.workingFirstName : ""),
                (this.workingLastName != null ? " " + this.workingLastName : ""));
            customerInfo.put("name", name);
        }

        return customerInfo;
    };
    public void setOauthTokens(List<AccessToken> oauthTokens){this.oauthTokens = oauthTokens;};
    public List<AccessToken> getOauthTokens(){return this.oauthTokens;};
    /**
     * Replaces the token held in oauthTokens for the same service, or appends when there is none.
     * A null oauthToken throws at getService.
     */
    public void upsertOAuthTokens(AccessToken oauthToken)
    {
        // Creates the list lazily, so an upsert works even when the JSON had no oauthTokens.
        if(this.oauthTokens == null){this.oauthTokens = new ArrayList<>();}

        // indexOf compares with AccessToken's equals, which it does not override, so only the same
        // object is found. A match found in oauthTokens gives its index and is replaced. A match
        // found only in externalOauthTokens, or no match at all, gives -1, and the new token is
        // appended to oauthTokens.
        int index = this.oauthTokens.indexOf(this.oAuthTokenForService(oauthToken.getService()));

        if(index < 0){this.oauthTokens.add(oauthToken);}
        else{this.oauthTokens.set(index, oauthToken);}
    };

    /**
     * Remove the oauth tokens for the given service name.
     */
    public void removeOAuthTokenforService(String oauthTokenService)
    {
        if (oauthTokens != null && oauthTokens.size() > 0) {
            // Walks from the end so that remove(i) only shifts entries that have already been
            // checked, which lets every matching token go in one pass, including duplicates.
            for (int i = oauthTokens.size() - 1; -1 < i; i--) {
                AccessToken token = oauthTokens.get(i);
                // Each stored token must have a non-null service, or getService().equals throws
                // NullPointerException.
                if (!token.getService().equals(oauthTokenService)) continue;

                oauthTokens.remove(i);
            }
        }

        // No size check is needed here. When the list is empty, i starts at -1 and the loop does
        // not run.
        if (externalOauthTokens != null) {
            for (int i = externalOauthTokens.size() - 1; -1 < i; i--) {
                AccessToken token = externalOauthTokens.get(i);
                if (!token.getService().equals(oauthTokenService)) continue;

                externalOauthTokens.remove(i);
            }
        }
    };

    /**
     * Returns the first token whose service equals the argument. oauthTokens is searched before
     * externalOauthTokens, and the result is null when neither list has a match. Every token
     * checked needs a non-null service.
     */
    public AccessToken oAuthTokenForService(String oauthTokenService)
    {
        if(this.oauthTokens != null)
        {
            for(AccessToken token : this.oauthTokens)
            {
                if(!token.getService().equals(oauthTokenService)) continue;

                return token;
            }
        }
        if(this.externalOauthTokens != null)
        {
            for(AccessToken token : this.externalOauthTokens)
            {
                if(!token.getService().equals(oauthTokenService)) continue;

                return token;
            }
        }

        return null;
    };

}
