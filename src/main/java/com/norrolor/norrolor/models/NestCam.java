/*
 * Holds one NestCam as parsed by Gson: its name, color temperature, brightness values, image and
 * video URLs, and status flags. It also holds in-memory placeholder bitmaps. Numeric values are
 * stored as doubles but set as ints, and the brightness getters truncate back to int. toSavedPlace
 * copies the camera into a SavedPlace of the NestCam place type. It prefers cached preview and
 * thumbnail URLs, keyed by the NestCam device id, over the ones held here.
 */
package com.norrolor.norrolor.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.NumberFormat;
import java.util.Locale;

public class NestCam {

    public static final int NestCamUpdateTypeUnspecified = 0;
    public static final int NestCamUpdateTypeStreamingStatus = 1;
    public static final int NestCamUpdateTypeSelectedStatus = 2;
    public static final int NestCamUpdateTypeBrightness = 3;

    @SerializedName("_id")
    private String nestCamId;
    private String name;
    private double colorTemperature;
    /**
     * The JSON key "brightness" fills this field. workingBrightness has no annotation, so Gson
     * reads it from a "workingBrightness" key if one is present.
     */
    @SerializedName("brightness")
    private double originalBrightness;
    private double workingBrightness;
    private double calColorTemperature;
    private double calBrightness;
    private String thumbnailImageUrl;
    private String previewImageUrl;
    private String videoUrl;
    /**
     * The JSON key "selected" maps to this flag.
     */
    @SerializedName("selected")
    private boolean isSelected;
    private boolean isOnline;
    private boolean isStreaming;

    private String nestCamDeviceId;
    private String customerId;
    private String ownedProductId;

    /**
     * transient keeps these bitmaps out of Gson reading and writing, so they are null after
     * fromJson until a setter fills them.
     */
    private transient Bitmap previewPlaceholderImage;
    private transient Bitmap thumbnailPlaceholderImage;

    public static NestCam fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, NestCam.class);
    }

    public String displayColorTemperatureString() {
        // Locale.UK fixes "." as the decimal point and "," as the grouping separator whatever the
        // device locale. With at most three fraction digits, 4500.12345 formats as "4,500.123".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
        numberFormat.setMaximumFractionDigits(3);
        return numberFormat.format(getColorTemperature());
    }

    public void setNestCamId(String id) {
        nestCamId = id;
    }

    public String getNestCamId() {
        return nestCamId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setThumbnailImageUrl(String url) {
        thumbnailImageUrl = url;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public void setThumbnailPlaceholderImage(Bitmap image) {
        thumbnailPlaceholderImage = image;
    }

    public Bitmap getThumbnailPlaceholderImage() {
        return thumbnailPlaceholderImage;
    }

    public void setPreviewImageUrl(String url) {
        previewImageUrl = url;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public void setPreviewPlaceholder(Bitmap image) {
        previewPlaceholderImage = image;
    }

    public Bitmap getPreviewPlaceholderImage() {
        return previewPlaceholderImage;
    }

    /**
     * The int is widened to double, so a fractional temperature can only arrive through JSON.
     */
    public void setColorTemperature(int temperature) {
        colorTemperature = temperature;
    }

    public double getColorTemperature() {
        return colorTemperature;
    }

    public void setCalColorTemperature(int temperature) {
        calColorTemperature = temperature;
    }

    public double getCalColorTemperature() {
        return calColorTemperature;
    }

    public void setCalBrightness(int brightness) {
        calBrightness = brightness;
    }

    /**
     * The (int) cast truncates toward zero, so a calibrated brightness of 72.9 parsed from JSON
     * reads back as 72.
     */
    public int getCalBrightness() {
        return (int)calBrightness;
    }

    public void setOriginalBrightness(int brightness) {
        originalBrightness = brightness;
    }

    public int getOriginalBrightness() {
        return (int)originalBrightness;
    }

    public void setWorkingBrightness(int brightness) {
        workingBrightness = brightness;
    }

    public int getWorkingBrightness() {
        return (int)workingBrightness;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setNestCamDeviceId(String deviceId) {
        nestCamDeviceId = deviceId;
    }

    public String getNestCamDeviceId() {
        return nestCamDeviceId;
    }

    public void setCustomerId(String customerid) {
        customerId = customerid;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setOwnedProductId(String ownedproductid) {
        ownedProductId = ownedproductid;
    }

    public String getOwnedProductId() {
        return ownedProductId;
    }

    public void setIsOnline(boolean online) {
        isOnline = online;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setIsStreaming(boolean streaming) {
        isStreaming = streaming;
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public SavedPlace toSavedPlace(Context context) {
        SavedPlace savedPlace = new SavedPlace(context, SavedPlace.placeTypeNestCam);

        savedPlace.setId(getNestCamId());
        savedPlace.setNestDeviceId(getNestCamDeviceId());
        savedPlace.setCustomerId(getCustomerId());
        savedPlace.setOwnedProductId(getOwnedProductId());
        savedPlace.setName(getName());
        // The working brightness and the stored brightness both start from the original
        // brightness. This object's workingBrightness is not copied.
        savedPlace.setWorkingBrightness(getOriginalBrightness());
        savedPlace.setBrightness(getOriginalBrightness());
        savedPlace.setCalBrightness(getCalBrightness());

        savedPlace.setColorTemperature(getColorTemperature());
        // setColorTemperature gets the double unchanged, but the working and calibrated values are
        // truncated to int: 4500.8 becomes 4500.
        savedPlace.setWorkingColorTemperature((int)getColorTemperature());
        savedPlace.setCalColorTemperature((int)getCalColorTemperature());

        // This lookup reads the device id back from savedPlace, so it depends on setNestDeviceId
        // having run above. A cached URL wins, and the URL held here is used only when the cache
        // returns null.
        String previewUrl = Cache.nestCamPreviewUrls.get(savedPlace.getNestDeviceId());
        if (previewUrl == null) {
            previewUrl = getPreviewImageUrl();
        }
        savedPlace.setPreviewImageUrl(previewUrl);

        String thumbnailUrl = Cache.nestCamThumbnailUrls.get(savedPlace.getNestDeviceId());
        if (thumbnailUrl == null) {
            thumbnailUrl = getThumbnailImageUrl();
        }
        savedPlace.setThumbnailImageUrl(thumbnailUrl);

        savedPlace.setNestVideoUrl(getVideoUrl());
        savedPlace.setNestOnline(isOnline());
        savedPlace.setIsNestStreaming(isStreaming());
        // selected is a public field of SavedPlace, so it is assigned directly rather than through
        // a setter.
        savedPlace.selected = isSelected();

        return savedPlace;
    }
}
