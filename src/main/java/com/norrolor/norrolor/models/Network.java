/*
 * Models one Wi-Fi network reported by a device as a "&"-separated command string, and builds the
 * configure command that sends the chosen network back. networkWithString parses the SSID, KEYTYPE
 * and RSSI tokens into a Network. The display helpers turn the numeric encryption type and RSSI
 * into a label, a percentage and an icon. The payload methods format the CWN command with the real
 * or a masked password and the device's default time zone. password is not set by the constructor
 * and stays null until assigned.
 */
package com.norrolor.norrolor.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.norrolor.norrolor.R;

import java.util.TimeZone;

public class Network {
    public final String ssid;
    public final int encryptionType;
    public int rssi;
    public String rawString;
    public String password;

    public Network(String _rawString, String _ssid, int _encryptionType, int _rssi) {
        rawString = _rawString;
        ssid = _ssid;
        encryptionType = _encryptionType;
        rssi = _rssi;
    }

    public static Network networkWithString(String string) {
        // <CMD&CWN&SSID&MY_WIFI&KEYTYPE&3&RSSI&-39>
        String ssid = "";
        String encryptionType = "";
        String rssi = "";

        // Splitting the sample gives "<CMD", "CWN", "SSID", "MY_WIFI", "KEYTYPE", "3", "RSSI",
        // "-39>". Each key takes the element right after it, giving ssid MY_WIFI, type "3" and
        // rssi "-39>".
        String[] components = string.split("&");

        int index = 0;

        for (String component : components) {
            if (component.equals("SSID")) {
                ssid = components[index + 1];
            } else if (component.equals("KEYTYPE")) {
                encryptionType = components[index + 1];
            } else if (component.equals("RSSI")) {
                rssi = components[index + 1];
            }

            // index follows the current component's position for the index + 1 lookup, and the
            // loop stops once index passes the last component.
            index += 1;
            if (index >= components.length) {
                break;
            }
        }

        Network network = null;

        // If any of the three keys is missing, the method returns null rather than a partial
        // Network.
        if (!ssid.equals("")
                && !encryptionType.equals("")
                && !rssi.equals(""))
        {
            // RSSI is the last token, so only it carries the closing ">". Stripping it lets
            // parseInt read -39. A non-numeric type or RSSI throws NumberFormatException.
            rssi = rssi.replaceAll(">", "");
            network = new Network(string, ssid, Integer.parseInt(encryptionType), Integer.parseInt(rssi));
        }

        return network;
    }

    public static Network fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Network.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return ssid + " (type: " + encryptionTypeString() + ", signal: " + signalStrength() + "%)";
    }

    public String encryptionTypeString() {
        String string;

        switch (encryptionType) {
            case 0:
                string = "Open";
                break;
            case 1:
                string = "WEP (not supported)";
                break;
            case 2:
                string = "WPA";
                break;
            case 3:
                string = "WPA2";
                break;
            case 4:
                string = "WPS (not supported)";
                break;
            case 5:
                string = "WPA/WPA2 Enterprise";
                break;
            default:
                string = "Unknown";
                break;
        }

        return string;
    }

    public boolean isPasswordProtected() {
        return encryptionType != 0;
    }

    public Integer signalStrength() {
        // Clamps rssi into [-100, -50] in place, so the field keeps the clamped value. It then
        // maps linearly to 0-100: -39 clamps to -50 and gives 100, -75 gives 50, and -110 clamps
        // to -100 and gives 0.
        if (rssi >= -50)
            rssi = -50;
        else if (rssi <= -100)
            rssi = -100;

        return 2 * (rssi + 100);
    }

    public Drawable signalStrengthImage(Context context) {
        Drawable wifiDrawableImage;

        // Thresholds on the percentage: an rssi of -70 gives 60, which picks wifi_2.
        if (signalStrength() >= 66) {
            wifiDrawableImage = ContextCompat.getDrawable(context, R.drawable.wifi_3);
        } else if (signalStrength() >= 33) {
            wifiDrawableImage = ContextCompat.getDrawable(context, R.drawable.wifi_2);
        } else {
            wifiDrawableImage = ContextCompat.getDrawable(context, R.drawable.wifi_1);
        }

        return wifiDrawableImage;
    }

    public String payloadString() {
        return payloadStringWithPassword(password);
    }

    public String sanitizedPayloadString() {
        return payloadStringWithPassword("**********");
    }

    public String payloadStringWithPassword(String password) {
        // Open networks (type 0) send "1" in the password slot instead of the given password.
        // Example: SSID Home, type 3, password secret and zone Europe/London give
        // "<CMD&CWN&SSID&Home&KEYTYPE&3&PASSWORD&secret&TIMEZONE&Europe/London".
        return String.format("<CMD&CWN&SSID&%s&KEYTYPE&%s&PASSWORD&%s&TIMEZONE&%s", ssid, Integer.toString(encryptionType), (isPasswordProtected()) ? password : "1", TimeZone.getDefault().getID());
    }

    /**
     * Readable log lines for the configure command with the password masked. The Raw line appends
     * "&CLRP&0>" to the masked payload.
     */
    public String[] sanitizedConfigureCommand() {
        String timezone = TimeZone.getDefault().getID();

        return new String[] {
            "Wi-Fi Network Name: " + ssid,
            "Security Type: " + encryptionTypeString(),
            "Password: **********",
            "Timezone: " + timezone,
            "Clear Wi-Fi Profiles: No",
            "Raw: " + sanitizedPayloadString() + "&CLRP&0>"
        };
    }
}
