/*
 * Holds one product's data, which Gson fills from JSON through fromJson or fromJsonList and writes
 * back out with toJson. The @SerializedName annotations map JSON keys such as "type" and
 * "unitPrice_Customer" onto fields. Several display getters take an Android Context because they
 * replace stored values with app resources: mirrors get a fixed first name, two SKUs get fixed
 * second names, and three SKUs get bundled placeholder drawables. productType holds one of the
 * ProductType codes, and isRefillableProduct is decided by that code.
 */
package com.norrolor.norrolor.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norrolor.norrolor.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An object that represents one of the norrolor products, such as cans, soaps, pumps, liners
 * and mirrors.
 */
public class Product {

    /* TAG */
    private static final String TAG = "SH Product";

    /* APP FIELDS */
    private String id;
    /**
     * getProductName2 and getPlaceHolderImage call methods on the SKU, so a product whose JSON has
     * no sku throws NullPointerException there.
     */
    private String sku;
    private String careAndMaintenanceFilename;
    private String tipsAndSupportFilename;
    /**
     * Filled from the JSON key "refillGroupCategory"; left null when the key is absent.
     */
    @SerializedName("refillGroupCategory")
    private String[] refillCategory;
    /**
     * Both flags default to false when the JSON omits them.
     */
    private boolean enabled;
    private boolean outOfStock;
    private int packSize;
    private String packDescription;

    /* API FIELDS */
    @SerializedName("imageUrl_320")
    private String smallImageUrl;
    /**
     * The JSON keys "imageUrl_320" and "imageUrl_1080" feed the small and large URLs respectively.
     */
    @SerializedName("imageUrl_1080")
    private String largeImageUrl;

    /**
     * getProductName1 returns productName1 only for products that are not mirrors.
     */
    private String productName1;
    private String productName2;
    private String productName3;

    /**
     * Missing price keys leave these doubles at 0.0 rather than failing.
     */
    @SerializedName("unitPrice_Employee")
    private double employeePrice;
    @SerializedName("unitPrice_Customer")
    private double productPrice;
    /**
     * Read from JSON "type" as a plain int; a value outside the ProductType codes is kept as-is
     * and is treated as neither refillable nor a mirror.
     */
    @SerializedName("type")
    private int productType;

    /**
     * Integer codes compared against productType; the class only holds these constants.
     */
    public final class ProductType {
        public static final int OTHER = 0;
        public static final int CAN = 1;
        public static final int PUMP = 2;
        public static final int LINER = 3;
        public static final int SOAP = 4;
        public static final int MIRROR = 5;
    }

    /**
     * Only SOAP (4) and CAN (1) count as refillable; for example, a PUMP (2) returns false.
     */
    public boolean isRefillableProduct() {
        return productType == ProductType.SOAP || productType == ProductType.CAN;
    }



    /**
     * A new Gson is built per call; malformed JSON makes Gson throw JsonSyntaxException.
     */
    public static Product fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Product.class);
    }

    public static List<Product> fromJsonList(String json) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Product>, so Gson
        // builds Product elements instead of generic maps.
        Type listType = new TypeToken<ArrayList<Product>>() {
        }.getType();
        return gson.fromJson(json, listType);
    }

    @Override
    public String toString() {
        return "PRODUCT { " + productName1 + " | type: " + productType + " }";
    }

    /* GETTERS AND SETTERS */

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public double getEmployeePrice() {
        return employeePrice;
    }

    public void setEmployeePrice(double employeePrice) {
        this.employeePrice = employeePrice;
    }

    /**
     * For mirrors the resource string wins even if productName1 was set.
     */
    public String getProductName1(Context context) {
        if (getProductType() == ProductType.MIRROR) {
            return context.getResources().getString(R.string.product_name_mirror);
        } else {
            return productName1;
        }
    }

    public void setProductName1(String productName1) {
        this.productName1 = productName1;
    }

    public String getProductName2(Context context) {
        // SKU matching is exact and case-sensitive: "ST3007" and "ST3008" get resource names,
        // while "st3007" falls through to productName2.
        if (getSku().equals("ST3007")) {
            return context.getResources().getString(R.string.product_name_st3007);
        } else if (getSku().equals("ST3008")) {
            return context.getResources().getString(R.string.product_name_st3008);
        }

        return productName2;
    }

    public void setProductName2(String productName2) {
        this.productName2 = productName2;
    }

    public String getProductName3() {
        return productName3;
    }

    public void setProductName3(String productName3) {
        this.productName3 = productName3;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCareAndMaintenanceFilename() {
        return careAndMaintenanceFilename;
    }

    public void setCareAndMaintenanceFilename(String careAndMaintenanceFilename) {
        this.careAndMaintenanceFilename = careAndMaintenanceFilename;
    }

    public String getTipsAndSupportFilename() {
        return tipsAndSupportFilename;
    }

    public void setTipsAndSupportFilename(String tipsAndSupportFilename) {
        this.tipsAndSupportFilename = tipsAndSupportFilename;
    }

    public String[] getRefillCategory() {
        return refillCategory;
    }

    public void setRefillCategory(String[] refillCategory) {
        this.refillCategory = refillCategory;
    }

    public int getPackSize() {
        return packSize;
    }

    public void setPackSize(int packSize) {
        this.packSize = packSize;
    }

    public String getPackDescription() {
        return packDescription;
    }

    public void setPackDescription(String packDescription) {
        this.packDescription = packDescription;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.largeImageUrl = largeImageUrl;
    }

    public Drawable getPlaceHolderImage(Context context) {
        Drawable image;
        // The key is "ios" plus the lowercased SKU; for example, SKU "ST3011" gives "iosst3011"
        // and picks the third drawable. toLowerCase uses the default locale.
        String imageName = "ios" + getSku().toLowerCase();
        switch (imageName) {
            case "iosst3007":
                image = ContextCompat.getDrawable(context, R.drawable.iosst3007);
                break;
            case "iosst3008":
                image = ContextCompat.getDrawable(context, R.drawable.iosst3008);
                break;
            case "iosst3011":
                image = ContextCompat.getDrawable(context, R.drawable.iosst3011);
                break;
            // Every other SKU has no bundled placeholder, so callers get null and must handle it.
            default:
                image = null;
                break;
        }
        return image;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
