/*
 * Holds the signed-in customer's data in one lazily created instance that getInstance() returns on
 * every call. It stores the customer, the devices and the owned products by the references passed
 * in. numberOfOwnedProducts and ownedProductExists both iterate the owned-product list, so
 * setOwnedProducts must first be given a non-null list, or they throw NullPointerException.
 */
package com.norrolor.norrolor.models;

import java.util.List;

public class User {
    private static User instance = null;
    private Customer mCustomer;
    private List<Device> devices;
    private List<OwnedProduct> ownedProducts;
    /**
     * This stays an empty string, not null, until setExistingDeviceID is called.
     */
    private String existingDeviceID = "";

    private User() {
        // Exist only to defeat instantiation.
    }

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public void setCustomer(Customer aCustomer) {
        mCustomer = aCustomer;
    }

    public Customer getCustomer () {
        return mCustomer;
    }

    public void setDevices (List<Device> listOfDevices) {
        devices = listOfDevices;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setOwnedProducts (List<OwnedProduct> listOfOwnedProducts) {
        ownedProducts = listOfOwnedProducts;
    }

    public List<OwnedProduct> getOwnedProducts () {
        return ownedProducts;
    }

    public void setExistingDeviceID(String id) { existingDeviceID = id; }

    public String getExistingDeviceID() { return existingDeviceID; }

    /**
     * For example, owned products of types 5, 2 and 5 queried with productType 5 give 2.
     */
    public int numberOfOwnedProducts(int productType) {
        int count = 0;
        for (OwnedProduct ownedProduct : getOwnedProducts()) {
            if (ownedProduct.getProduct().getProductType() == productType) {
                count++;
            }
        }
        return count;
    }

    /**
     * The loop returns on the first match. It calls equals on the device's id rather than on
     * iotId, so a null iotId never matches and simply yields false.
     */
    public boolean ownedProductExists(String iotId) {
        for (OwnedProduct ownedProduct : getOwnedProducts()) {
            // product type 5 is the nestcam
            if (ownedProduct.getProduct().getProductType() == 5) {
                if (ownedProduct.getIotDevice().getId().equals(iotId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
