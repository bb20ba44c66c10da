/*
 * Represents one product owned by a customer, read from and written to JSON with Gson. It holds
 * the product details, refill settings, purchase data, MQTT and IoT device links, and saved
 * places. fromJson and fromJsonList build a single object or a list, and toJson writes one back.
 * Most accessors are plain. The nickname accessors turn two fixed stored nicknames into localized
 * string resources, and they strip or blank a nickname indicator resource for display and editing.
 * getSerialNumber turns null into an empty string.
 */
package com.norrolor.norrolor.models;

import android.content.Context;
import android.graphics.Color;
import android.media.Image;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norrolor.norrolor.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OwnedProduct {

    /**
     * The JSON key "_id" fills id. The other fields use their own names as JSON keys.
     */
    @SerializedName("_id")
    private String id;
    private String customerId;
    private String registrationNumber;
    private String nickname;
    private String deviceId;
    private Product product;
    private int refillProductType;
    private Color refillProductColor;
    private String refillGroupCategory1;
    private String refillGroupCategory2;
    private Image careMaintenance;
    private Image instructionSheet;
    private String serialNumber;
    private String retailer;
    private Date dateOfPurchase;
    private String mqttId;
    private List<SavedPlace> savedPlaces;
    /**
     * showPopup is left out of toString.
     */
    private boolean showPopup;
    private Device iotDevice;

    private final String TAG = "OwnedProduct";

    public static OwnedProduct fromJson(String json) {
        Gson gson = new Gson();
        OwnedProduct result = null;
        // An empty string yields null without reaching Gson. json must be non-null, since isEmpty
        // is called on it.
        if (!json.isEmpty()) {
            result = gson.fromJson(json, OwnedProduct.class);
        }
        return result;
    }

    public static List<OwnedProduct> fromJsonList(String jsonArrayString) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // OwnedProduct elements rather than generic maps. The result is an ArrayList, or null for
        // an empty or "null" input.
        Type listOfObjects = new TypeToken<ArrayList<OwnedProduct>>(){}.getType();
        return gson.fromJson(jsonArrayString, listOfObjects);
    }

    @Override
    public String toString() {
        return "OwnedProduct{" +
                "id='" + id + '\'' +
                ", customerId='" + customerId + '\'' +
                ", registrationNumber='" + registrationNumber + '\'' +
                ", nickname='" + nickname + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", product=" + product +
                ", refillProductType=" + refillProductType +
                ", refillProductColor=" + refillProductColor +
                ", refillGroupCategory1='" + refillGroupCategory1 + '\'' +
                ", refillGroupCategory2='" + refillGroupCategory2 + '\'' +
                ", careMaintenance=" + careMaintenance +
                ", instructionSheet=" + instructionSheet +
                ", serialNumber='" + serialNumber + '\'' +
                ", retailer='" + retailer + '\'' +
                ", dateOfPurchase=" + dateOfPurchase +
                ", mqttId='" + mqttId + '\'' +
                ", savedPlaces=" + savedPlaces +
                ", iotDevice=" + iotDevice +
                '}';
    }

    /**
     * Tests deviceId, not mqttId: a product counts as having an MQTT device once deviceId is
     * non-null, even if mqttId is null.
     */
    public boolean hasMQTTDevice() {
        return deviceId != null;
    }

    /**
     * Gson writes every non-transient field, with product, savedPlaces and iotDevice as nested
     * objects. Null fields are omitted by default.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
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

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getNickname(Context context) {
        String formattedNickname;

        // Null becomes "". The two exact stored strings below map to localized names from string
        // resources. Anything else is returned as stored.
        if (nickname == null) {
            formattedNickname = "";
        } else if (nickname.equals("nickname: sensor mirror pro wide-view")) {
            formattedNickname = context.getResources().getString(R.string.nickname_st3008);
        } else if (nickname.equals("nickname: sensor mirror pro 8\" round")) {
            formattedNickname = context.getResources().getString(R.string.nickname_st3007);
        } else {
            formattedNickname = nickname;
        }

        return formattedNickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDisplayNickname(Context context) {
        // String.replace removes every occurrence of the indicator text, so a nickname that
        // contains it twice loses both.
        return getNickname(context).replace(context.getResources().getString(R.string.nickname_indicator), "");
    }

    public String getEditingNickname(Context context) {
        // Returns "" when the formatted nickname contains the indicator, so an editing field
        // starts empty. Otherwise it returns the raw field, not the localized text. If the field
        // is null and the indicator is non-empty, that result is null.
        return (getNickname(context).contains(context.getResources().getString(R.string.nickname_indicator))) ? "" : nickname;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getRefillProductType() {
        return refillProductType;
    }

    public void setRefillProductType(int refillProductType) {
        this.refillProductType = refillProductType;
    }

    public Color getRefillProductColor() {
        return refillProductColor;
    }

    public void setRefillProductColor(Color refillProductColor) {
        this.refillProductColor = refillProductColor;
    }

    public String getRefillGroupCategory1() {
        return refillGroupCategory1;
    }

    public void setRefillGroupCategory1(String refillGroupCategory1) {
        this.refillGroupCategory1 = refillGroupCategory1;
    }

    public String getRefillGroupCategory2() {
        return refillGroupCategory2;
    }

    public void setRefillGroupCategory2(String refillGroupCategory2) {
        this.refillGroupCategory2 = refillGroupCategory2;
    }

    public Image getCareMaintenance() {
        return careMaintenance;
    }

    public void setCareMaintenance(Image careMaintenance) {
        this.careMaintenance = careMaintenance;
    }

    public Image getInstructionSheet() {
        return instructionSheet;
    }

    public void setInstructionSheet(Image instructionSheet) {
        this.instructionSheet = instructionSheet;
    }

    public String getSerialNumber() {
        // A null serial number reads as "", so callers can use string methods on it. The field
        // itself stays null.
        return (serialNumber == null) ?  "" : serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getRetailer() {
        return retailer;
    }

    public void setRetailer(String retailer) {
        this.retailer = retailer;
    }

    public Date getDateOfPurchase() {
        return dateOfPurchase;
    }

    public void setDateOfPurchase(Date dateOfPurchase) {
        this.dateOfPurchase = dateOfPurchase;
    }

    public String getMqttId() {
        return mqttId;
    }

    public void setMqttId(String mqttId) {
        this.mqttId = mqttId;
    }

    public List<SavedPlace> getSavedPlaces() { return savedPlaces; }

    public void setSavedPlaces(List<SavedPlace> savedPlaces) { this.savedPlaces = savedPlaces; }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public Device getIotDevice() {
        return iotDevice;
    }

    public void setIotDevice(Device iotDevice) {
        this.iotDevice = iotDevice;
    }

    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
    }

    public boolean showPopup() {
        return showPopup;
    }

}
