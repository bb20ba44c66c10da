/*
 * Records one device-linking attempt as a Gson-serializable log. It holds the time and payload of
 * each stage (Bluetooth connection, device id, network list, special-character check, configure
 * command, response) plus a readable result. Most stage setters also overwrite result with the
 * failure that will stand if the following stage never happens, so the record shows where the
 * attempt stalled. Timestamps are epoch seconds, with 0 meaning the stage was not reached.
 * setResult rewords the pending failure when given a Bluetooth-disconnect message instead of
 * replacing it.
 */
package com.norrolor.norrolor.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class LinkingAttempt implements Serializable {
    /**
     * The JSON key "_id" fills this field. resetWithInitialResult leaves it untouched, so a reset
     * attempt keeps its identity.
     */
    @SerializedName("_id")
    public String linkingAttemptId;
    public long bluetoothConnectedAt;
    public String[] bluetoothConnected;
    public String deviceId;
    public long networksReceivedAt;
    public List networksReceived;
    /**
     * Boxed so that null can mean the check has not been recorded, as distinct from false.
     */
    public Boolean typedSpecialCharacter;
    public long sentConfigureCommandAt;
    public String[] sentConfigureCommand;
    public long receivedResponseAt;
    public String[] receivedResponse;
    public String result;

    /**
     * Gson fills the public fields by name. Keys absent from the input leave the timestamps at 0
     * and the other fields null.
     */
    public static LinkingAttempt fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LinkingAttempt.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns every stage to its unset value (0 or null) so a new attempt starts clean. The given
     * text becomes the pending result.
     */
    public void resetWithInitialResult(String initialResult) {
        bluetoothConnectedAt = 0;
        bluetoothConnected = null;

        deviceId = null;

        networksReceivedAt = 0;
        networksReceived = null;

        typedSpecialCharacter = null;

        sentConfigureCommandAt = 0;
        sentConfigureCommand = null;

        receivedResponseAt = 0;
        receivedResponse = null;

        result = initialResult;
    }

    /**
     * Stores the payload and stamps it with the current time in epoch seconds. Unlike the Date
     * overload, this leaves result unchanged.
     */
    public void setBluetoothConnected(String[] bluetoothConnected) {
        this.bluetoothConnected = bluetoothConnected;
        this.bluetoothConnectedAt = (new Date().getTime() / 1000);
    }

    public void setBluetoothConnectedAt(Date bluetoothConnectedAt) {
        // getTime() is in milliseconds, so integer division keeps whole seconds: 1999 ms becomes
        // 1. The pending failure then names the sync exchange.
        this.bluetoothConnectedAt = bluetoothConnectedAt.getTime() / 1000;
        setResult("Timed out during sync exchange");
    }

    /**
     * Reaching the device id means the sync exchange is done, so the pending failure moves on to
     * fetching the network list.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        setResult("Timed out getting list of networks");
    }

    public void setNetworksReceivedAt(Date networksReceivedAt) {
        this.networksReceivedAt = networksReceivedAt.getTime() / 1000;
        setResult("User didn't select Wi-Fi network");
    }

    public void setNetworksReceived(List networks) {
        this.networksReceived = networks;
        setResult("User didn't select Wi-Fi network");
    }

    /**
     * Sets the excluded-character result whether the flag is true or false. A later stage setter
     * has to overwrite it.
     */
    public void setTypedSpecialCharacter(Boolean typedSpecialCharacter) {
        this.typedSpecialCharacter = typedSpecialCharacter;
        setResult("User typed excluded character");
    }

    public void setSentConfigureCommandAt(Date sentConfigureCommandAt) {
        this.sentConfigureCommandAt = sentConfigureCommandAt.getTime() / 1000;
        setResult("Configuration response timed out");
    }

    public void setSentConfigureCommand(String[] sentConfigureCommand) {
        this.sentConfigureCommand = sentConfigureCommand;
        setResult("Configuration response timed out");
    }

    /**
     * Neither response setter touches result, so result keeps the configuration-timeout text until
     * setResult is called.
     */
    public void setReceivedResponseAt(Date receivedResponseAt) {
        this.receivedResponseAt = receivedResponseAt.getTime() / 1000;
    }

    public void setReceivedResponse(String[] receivedResponse) {
        this.receivedResponse = receivedResponse;
    }

    // A Bluetooth disconnect refines the pending result instead of replacing it.
    public void setResult(String result) {
        // Comparisons ignore case and need this.result to be non-null. Example: a pending "Timed
        // out getting list of networks" plus a disconnect becomes "Bluetooth disconnected while
        // getting list of networks". A pending "Configuration response timed out" matches no
        // branch and stays as it is.
        if (result.equalsIgnoreCase("Bluetooth unexpectedly disconnected")) {
            if (this.result.equalsIgnoreCase("Timed out during sync exchange"))
                this.result = "Bluetooth disconnected during sync exchange";

            else if (this.result.equalsIgnoreCase("Timed out getting list of networks"))
                this.result = "Bluetooth disconnected while getting list of networks";

            else if (this.result.equalsIgnoreCase("User didn't select Wi-Fi network"))
                this.result = "Bluetooth disconnected without user selecting a Wi-Fi network";

            else if (this.result.equalsIgnoreCase("User typed excluded character"))
                this.result = "Bluetooth disconnected after user typed excluded character";

            else if (this.result.equalsIgnoreCase("Incorrect password"))
                this.result = "Bluetooth disconnected after using incorrect password";

            else if (this.result.equalsIgnoreCase("No internet connection"))
                this.result = "Bluetooth disconnected with no internet connection";
        } else {
            // Any message other than the disconnect replaces the pending result outright.
            this.result = result;
        }
    }
}
