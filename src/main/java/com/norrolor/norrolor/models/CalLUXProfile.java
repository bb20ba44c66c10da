package com.norrolor.norrolor.models;

/**
 * Gson model of one brightness calibration of a device, kept per preset in Device.calLUXProfiles.
 * JSON keys follow the field names.
 */
public class CalLUXProfile {

    /**
     * The preset's number as text, e.g. "1".
     */
    private String profileId;
    private double brightness;

    @Override
    public String toString() {
        return "CalLUXProfile{" +
                "profileId='" + profileId + '\'' +
                ", brightness=" + brightness +
                '}';
    }

    public String getProfileId() {
        return profileId;
    }

    public double getBrightness() {
        return brightness;
    }
}
