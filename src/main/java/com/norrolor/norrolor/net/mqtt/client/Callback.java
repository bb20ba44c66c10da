/*
 * Gets the outcome of an asynchronous operation: either a result value or the Throwable it failed
 * with.
 */
package com.norrolor.norrolor.net.mqtt.client;

public interface Callback<T> {

    void onSuccess(T value);
    void onFailure(Throwable value);

}
