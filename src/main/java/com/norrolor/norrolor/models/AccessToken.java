/*
 * Holds one access token record for a named service and converts it to and from JSON with Gson,
 * where the JSON key "_id" fills id. Every value is kept as a string, and getExpires parses
 * expires into a long on each call.
 */
package com.norrolor.norrolor.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("_id")
    private String id;
    private String token;
    private String expires;
    private String service;
    private String created;

    public static AccessToken fromJson(String json) { Gson gson = new Gson(); return gson.fromJson(json, AccessToken.class);}
    public String getId() { return id; }
    public String toJson() { Gson gson = new Gson(); return gson.toJson(this);}
    public void setToken(String token) { this.token = token;}
    public String getToken() {return token;}
    public void setExpires(String expires) {this.expires = expires;}
    /**
     * Parses on every call and throws NumberFormatException when expires is null or not a plain
     * decimal integer: "12345" gives 12345L, but "12.5" or an empty string throw.
     */
    public long getExpires() {return Long.parseLong(this.expires);}
    public void setService(String service){this.service = service;}
    public String getService(){return service;}
    public void setCreated(String created) {this.created = created;}
    public String getCreated(){return this.created;}
}
