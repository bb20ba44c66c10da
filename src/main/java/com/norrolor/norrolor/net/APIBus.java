/*
 * Holds one Otto event bus, shared process-wide, that code on any thread may post to.
 */
package com.norrolor.norrolor.net;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class APIBus {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }
}
