/*
 * The result of an asynchronous operation, which can be waited for with or without a time limit or
 * handled through a Callback.
 */
package com.norrolor.norrolor.net.mqtt.client;

import java.util.concurrent.TimeUnit;

public interface Future<T> {

    T await() throws Exception;

    T await(long amount, TimeUnit unit) throws Exception;

    void then(Callback<T> callback);
}
