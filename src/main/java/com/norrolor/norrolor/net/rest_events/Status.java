package com.norrolor.norrolor.net.rest_events;

import com.google.gson.Gson;

/**
 * Gson model of the JSON body that logout and forgotPassword answer with.
 */
public class Status {

    private String status;
    private String message;

    /**
     * The body as JSON again, for the log.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
