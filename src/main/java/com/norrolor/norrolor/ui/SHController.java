/*
 * A process-wide singleton, created on first use, that holds the id of the linked device. The
 * static methods read and write it through instance(). Null or an empty string, which is the
 * initial value, means no device is linked.
 */
package com.norrolor.norrolor.ui;

import java.util.Objects;

public class SHController {

    private static SHController main;

    private String linkedDeviceId = "";

    public static SHController instance() {
        if(main == null) {
            main = new SHController();
        }
        return main;
    }

    public static void setLinkDeviceId(String deviceId) {
        instance().linkedDeviceId = deviceId;
    }

    public static String getLinkedDeviceId() {
        return instance().linkedDeviceId;
    }

    public static boolean hasLinkedDeviceId() {
        return instance().linkedDeviceId != null && !Objects.equals(instance().linkedDeviceId, "");
    }
}
