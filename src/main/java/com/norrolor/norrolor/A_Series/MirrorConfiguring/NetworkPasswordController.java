/*
 * Runs the screen where the user enters the password for a chosen Wi-Fi network and sends it to a
 * mirror device over Bluetooth. onCreate reads the sku, network, device and linking-attempt record
 * from the launching intent. A submitted password goes through passPasswordEditor and then
 * startConfiguration. If the user has no owned mirror for this device, a pending owned product is
 * created first, and its success event leads to configureBluetooth; otherwise configureBluetooth
 * is called directly. The device's answer arrives as a ProvisioningResult on the Otto APIBus;
 * success registers the mirror and returns result 3000 with didLink. Each step records its
 * progress into linkingAttempt and posts an update, while isConfiguring and isReconnecting decide
 * whether a Bluetooth reconnect resends the command.
 */
package com.norrolor.norrolor.A_Series.MirrorConfiguring;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.B_Series.B2Fragment;
import com.norrolor.norrolor.Communication.SHBluetoothManager;
import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.Communication.SHNotification;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.LinkingAttempt;
import com.norrolor.norrolor.models.Network;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.CreateOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.CreatePendingOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.UpdateLinkingAttemptEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.ErrorView;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetworkPasswordController extends Activity {

    // MARK: - UI Properties
    private ActivitySpinner progress;
    /**
     * Created on the first showErrorView call and reused after that, so it is null until an error
     * has been shown; every caller checks for that.
     */
    private ErrorView errorDialog;
    /**
     * Made visible only after a failed ProvisioningResult, and hidden again by its own click
     * handler.
     */
    private TextView tryAgain;

    // MARK: - Private Properties
    private final static String TAG = "NetworkPassword";
    /**
     * Parsed from the launch extras; passPasswordEditor stores the typed password on it before any
     * command is built from it.
     */
    private Network network;
    private Device device;
    /**
     * Only forwarded to createOwnedProduct.
     */
    private String sku;
    /**
     * Set in startConfiguration and cleared by every failure or completion path;
     * BluetoothReconnected reads it to decide whether to send the command again.
     */
    private boolean isConfiguring;
    /**
     * Holds "internet", "password", "wifi" or null, set by a failed ProvisioningResult and read by
     * the try-again link.
     */
    private String failReason;
    /**
     * Shared progress record, changed at each stage and pushed to the server through
     * updateLinkingAttempt.
     */
    private LinkingAttempt linkingAttempt;
    private String passwordEditText;
    /**
     * True between BluetoothReconnecting and BluetoothReconnected; while it is set,
     * startConfiguration marks configuring but sends nothing.
     */
    private boolean isReconnecting;

    // MARK: - Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_network_password);

        // Only a fresh launch builds the screen. A restored instance goes to the root activity in
        // the else branch, so network, device and the other fields are never rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            if (User.getInstance().getCustomer() == null ) {
                Resources.fallbackToRootActivity(getApplicationContext(), NetworkPasswordController.this);
            } else {
                Bundle extras = getIntent().getExtras();
                // All four extras are JSON or plain strings supplied by the launching screen; a
                // missing key becomes an empty string.
                sku = extras.getString("sku", "");
                network = Network.fromJson(extras.getString("network", ""));
                device = Device.fromJson(extras.getString("device", ""));
                linkingAttempt = LinkingAttempt.fromJson(extras.getString("linkingAttempt", ""));

                final TextView networkName = (TextView) findViewById(R.id.network_name);
                final EditText password = (EditText) findViewById(R.id.password);
                password.addTextChangedListener(mTextEditorWatcher);
                final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);

                networkName.setText(network.ssid);

                // An open network needs no typing: the field is hidden and configuration starts at
                // once with the field's current, normally empty, text.
                if ( ! network.isPasswordProtected()) {
                    password.setVisibility(View.INVISIBLE);
                    passPasswordEditor(password);
                } else {
                    password.setVisibility(View.VISIBLE);
                }

                password.requestFocus();

                // Any keyboard action, such as Done or Enter, submits. Returning false leaves the
                // default IME handling in place.
                password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        passPasswordEditor(v);
                        return false;
                    }
                });

                // Touching the field dismisses a visible error; returning false lets the touch
                // still focus the field and place the cursor.
                password.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (errorDialog !=null) {
                            errorDialog.hide();
                        }

                        return false;   //set to false, so does not consume touch events
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public  void onClick(final View v) {
                        password.clearFocus();

                        // The close is posted 100 ms later, so the scale animation has begun
                        // before the activity finishes.
                        Resources.reEnableViewAfterDelay(cancel);
                        cancel.startAnimation(AnimationUtils.loadAnimation(NetworkPasswordController.this, R.anim.scale));

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
                            }
                        }, 100);
                    }
                });


                cancel.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Swaps the pressed and released artwork; returning false keeps the click
                        // listener above firing.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                cancel.setImageDrawable(ContextCompat.getDrawable(NetworkPasswordController.this, R.drawable.back_button_purple_inactive));
                                break;
                            case MotionEvent.ACTION_DOWN:
                                cancel.setImageDrawable(ContextCompat.getDrawable(NetworkPasswordController.this, R.drawable.back_button_purple_active));
                                break;
                        }
                        return false;
                    }
                });

                tryAgain = (TextView) findViewById(R.id.try_again);
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public  void onClick(final View v) {
                        // "wifi" and "internet" resend the same password; "password" only clears
                        // the field so a new one can be typed. An unrecognised failure only hides
                        // the link.
                        switch (failReason != null ? failReason : "") {
                            case "wifi":
                            case "internet":
                                passPasswordEditor(password);
                                break;
                            case "password":
                                password.setText("");
                                break;
                        }

                        tryAgain.setVisibility(View.INVISIBLE);
                    }
                });

                tryAgain.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Dims the link to half opacity while it is pressed and restores it on
                        // release.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                tryAgain.setAlpha(1f);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                tryAgain.setAlpha(0.5f);
                                break;
                        }
                        return false;
                    }
                });
            }
        } else {
            Resources.fallbackToRootActivity(getApplicationContext(), NetworkPasswordController.this);
        }
    }

    // Validates the entered password and, if it has no forbidden characters, starts the configuration
    private void passPasswordEditor(TextView v) {
        String newPassword = v.getText().toString();
        // The check runs on password plus SSID, so a network name containing <, > or & blocks
        // submission whatever the password. For example, SSID "A&B" with password "pw" gives
        // "pwA&B", which contains & and shows the error. These characters are the separators and
        // terminator of the command that configureBluetooth builds.
        String passwordAndSsid = newPassword + this.network.ssid;

        if (passwordAndSsid.contains("<") || passwordAndSsid.contains(">") || passwordAndSsid.contains("&")) {
            Log.d("Password", "Invalid character detected in password string");
            showErrorView(getResources().getString(R.string.sorry), getResources().getString(R.string.invalid_network_password_character));
        } else {
            Log.d("Password", "No invalid character detected in password string");
            // Stored on network before configuring, because configureBluetooth builds its payload
            // from network.
            network.password = newPassword;
            showLoadingSpinner();
            startConfiguration();
        }
    }

    @Override
    public void onStart() {
        // Reported on every start, not only the first. A failure to register on the bus is only
        // logged, and the activity then receives no events.
        SHAnalytics.reportNetworkPassword();
        super.onStart();
        try {
            APIBus.getInstance().register(this);
        } catch (Exception exception) {
            SHLog.e(TAG, exception.toString());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The spinner stops whenever any child activity returns. Only a result carrying didLink is
        // passed up as result 3000 and closes this screen.
        if(progress != null) {
            progress.stopAnimation();
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getBooleanExtra("didLink", false)) {
            Intent intent = new Intent(getApplicationContext(), B2Fragment.class);
            intent.putExtra("didLink", true);
            setResult(3000, intent);
            finish();
        }
    }

    // Unregisters from the APIBus when finishing
    @Override
    public void finish() {
        super.finish();
        try {
            APIBus.getInstance().unregister(this);
        } catch (Exception exception) {
            SHLog.e(TAG, exception.toString());
        }

        // Closing by any path (cancel, disconnect, success) also stops the spinner animation.
        if(progress != null) {
            progress.stopAnimation();
        }
    }

    // An instance destroyed without finish(), as on recreation, is unregistered here; after
    // finish() the bus refuses the second unregister and that is only logged.
    @Override
    protected void onDestroy() {
        try {
            APIBus.getInstance().unregister(this);
        } catch (Exception exception) {
            SHLog.e(TAG, exception.toString());
        }
        super.onDestroy();
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothReconnecting event) {
        // Records the reconnect attempt on the linking record and blocks startConfiguration from
        // sending until the reconnected event arrives.
        String[] connectText = new String[2];
        connectText[0] = "Reconnect status:";
        connectText[1] = "Attempting to reconnect";
        linkingAttempt.setBluetoothConnected(connectText);
        updateLinkingAttempt();
        isReconnecting = true;
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothReconnected event) {
        String[] bluetoothConnected = new String[2];
        bluetoothConnected[0] = "Reconnect status:";
        bluetoothConnected[1] = "Successfully reconnected";
        linkingAttempt.setBluetoothConnected(bluetoothConnected);
        updateLinkingAttempt();
        isReconnecting = false;
        // A configuration cut off by the reconnect starts again from startConfiguration, including
        // its owned-mirror check.
        if (isConfiguring) { startConfiguration(); }
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothDisconnected event) {
        // Records the failure and hands result 3000 with didDisconnect back to the caller. The
        // LinkModeController class only serves as the intent's component here.
        linkingAttempt.setResult("Bluetooth disconnected unexpectedly");
        updateLinkingAttempt();
        Intent intent = new Intent(getApplicationContext(), LinkModeController.class);
        intent.putExtra("didDisconnect", true);
        setResult(3000, intent);
        finish();
        overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
    }

    public void addMirrorAsOwnedProduct() {
        // When the device is already among the user's owned mirrors, no create request is made.
        // After 500 ms all Bluetooth devices are disconnected and didLink is returned. Otherwise
        // createOwnedProduct(true, false) is posted, and its outcome arrives in the
        // CreateOwnedProductEvent handlers below.
        if (existingMirror() != null) {
            // If it exists (has been previously created) then just proceed directly to showing
            // the added mirror screen.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SHBluetoothManager.sharedManager(NetworkPasswordController.this).disconnectAllDevices();

                    Intent intent = new Intent(getApplicationContext(), B2Fragment.class);
                    intent.putExtra("didLink", true);
                    setResult(3000, intent);
                    finish();
                    overridePendingTransition(R.anim.still, R.anim.fade_out);
                }
            }, 500);
        } else {
            createOwnedProduct(true, false);
        }
    }

    @Subscribe
    public void onNotificationReceived(final SHNotification.ProvisioningResult event) {
        // Moved to the UI thread because every branch touches views or resources.
        runOnUiThread(new Runnable() {
            public void run() {
                final Map<String, Object> contents = event.getContents();
                // A "status" value that is not a Boolean fails this cast.
                boolean status = (boolean) (contents.get("status"));

                if (status) {
                    String[] bluetoothResponse = new String[3];
                    // Called before the response is recorded. With an existing mirror the close is
                    // delayed 500 ms, so the record below is posted first.
                    addMirrorAsOwnedProduct();
                    bluetoothResponse[0] = "Network Connection: Successful";
                    bluetoothResponse[1] = "Server Connection: Successful";
                    bluetoothResponse[2] = "Raw: <"+contents.get("message")+">";
                    linkingAttempt.setReceivedResponseAt(new Date());
                    linkingAttempt.setReceivedResponse(bluetoothResponse);
                    linkingAttempt.setResult("Success");
                    updateLinkingAttempt();
                } else {
                    isConfiguring = false;
                    // The pair (component1, component2) selects the message: (0,-1) is no
                    // internet, (-1,-1) is a wrong password, and (-2,-1) is Wi-Fi off.
                    int component1 = (int) contents.get("component1");
                    int component2 = (int) contents.get("component2");
                    String[] bluetoothResponse = new String[0];
                    String errorMessage = "";
                    failReason = null;
                    if (component1 == 0 && component2 == -1) {
                        errorMessage = getResources().getString(R.string.no_internet_short);
                        failReason = "internet";
                        bluetoothResponse = new String[3];
                        bluetoothResponse[0] = "Network Connection: Successful";
                        bluetoothResponse[1] = "Server Connection: Failed";
                        bluetoothResponse[2] = "Raw: <"+contents.get("message")+">";
                        linkingAttempt.setResult("No Internet connection");

                    } else if (component1 == -1 && component2 == -1) {
                        errorMessage = getResources().getString(R.string.incorrect_password);
                        failReason = "password";
                        bluetoothResponse = new String[3];
                        bluetoothResponse[0] = "Network Connection: Incorrect password";
                        bluetoothResponse[1] = "Server Connection: Failed";
                        bluetoothResponse[2] = "Raw: <"+contents.get("message")+">";
                        linkingAttempt.setResult("Incorrect password");

                    } else if (component1 == -2 && component2 == -1) {
                        errorMessage = getResources().getString(R.string.wifi_off);
                        failReason = "wifi";
                        bluetoothResponse = new String[3];
                        bluetoothResponse[0] = "Network Connection: Failed";
                        bluetoothResponse[1] = "Server Connection: Failed";
                        bluetoothResponse[2] = "Raw: <"+contents.get("message")+">";
                        linkingAttempt.setResult("Wi-Fi connection problem");

                    }
                    linkingAttempt.setReceivedResponseAt(new Date());
                    linkingAttempt.setReceivedResponse(bluetoothResponse);
                    updateLinkingAttempt();
                    hideLoadingSpinner();
                    showTryAgainTextView();
                    showErrorView(getResources().getString(R.string.oops), errorMessage);
                }
            }
        });
    }


    @Subscribe
    public void onCreateOwnedProductEventSuccess(CreateOwnedProductEvent.OnLoaded event) {
        SHLog.v(TAG, "added product success " + String.valueOf(event.getResponse()));
        // Marks the device as the user's existing one and fades in the confirmation container.
        // Result 3000 with didLink follows 500 ms later, so the confirmation is seen first.
        isConfiguring = false;
        SHAnalytics.reportOwnedProductCreated();
        hideLoadingSpinner();
        User.getInstance().setExistingDeviceID(device.getId());
        RelativeLayout view = (RelativeLayout) findViewById(R.id.got_it_container);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        view.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), B2Fragment.class);
                intent.putExtra("didLink", true);
                setResult(3000, intent);
                finish();
                overridePendingTransition(R.anim.still, R.anim.fade_out);
            }
        }, 500);
    }

    @Subscribe
    public void onCreateOwnedProductEventFailure(CreateOwnedProductEvent.OnLoadingError event) {
        SHLog.e(TAG, "added product error: " + event);
        isConfiguring = false;
        // The existing device ID is set for every error code, before the code is examined.
        User.getInstance().setExistingDeviceID(device.getId());
        hideLoadingSpinner();
        // The code parsed from the error body picks the branch. 4001 shows the "another account"
        // message. 11000 runs the same confirmation and didLink flow as success. Any other code
        // raises a generic alert unless the activity is already finishing.
        if (Resources.parseFailureResponse(event.getErrorMessage(), "code") == 4001) {
            showErrorView(getResources().getString(R.string.oops), getResources().getString(R.string.another_account));
        } else if (Resources.parseFailureResponse(event.getErrorMessage(), "code") == 11000) {
            SHAnalytics.reportOwnedProductCreated();
            hideLoadingSpinner();
            User.getInstance().setExistingDeviceID(device.getId());
            RelativeLayout view = (RelativeLayout) findViewById(R.id.got_it_container);
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            view.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), B2Fragment.class);
                    intent.putExtra("didLink", true);
                    setResult(3000, intent);
                    finish();
                    overridePendingTransition(R.anim.still, R.anim.fade_out);
                }
            }, 500);
        } else {
            if (!isFinishing()) Resources.errorAlertWithNotification(this, event.getCode());
        }
    }

    @Subscribe
    public void onCreatePendingProductEventSuccess(CreatePendingOwnedProductEvent.OnLoaded event) {
        SHLog.v(TAG, "added pending product success " + String.valueOf(event.getResponse()));
        // With the pending product recorded, the Wi-Fi command can now be sent.
        configureBluetooth();
    }

    @Subscribe
    public void onCreatePendingProductEventFailure(CreatePendingOwnedProductEvent.OnLoadingError event) {
        SHLog.e(TAG, "added pending error: " + event);
        isConfiguring = false;
        // Skipped while finishing, so no alert is shown over a closing screen. The spinner is then
        // left as it is.
        if (!isFinishing()) {
            Resources.errorAlertWithNotification(this, event.getCode());
            hideLoadingSpinner();
        }
    }

    public OwnedProduct existingMirror() {
        List<OwnedProduct> products = User.getInstance().getOwnedProducts();
        if (products != null) {
            for (final OwnedProduct product: products) {
                // A match needs a MIRROR product whose IoT device ID equals this device's ID. A
                // null device ID matches nothing, and the first match wins. A null product list or
                // no match returns null.
                if (product.getProduct().getProductType() == Product.ProductType.MIRROR && device.getId() != null && product.getIotDevice().getId().equals(device.getId())) {
                    return product;
                }
            }
        }
        return null;
    }

    public void startConfiguration() {
        // Set even while reconnecting, so BluetoothReconnected can resume once the link is back.
        isConfiguring = true;
        if (!isReconnecting) {
            if (existingMirror() != null) {
                configureBluetooth();
            } else {
                // The pending product is created first (get=false, pending=true);
                // configureBluetooth runs from its success handler.
                createOwnedProduct(false, true);
            }
        }
    }

    public void configureBluetooth() {
        // The MQTT connection is opened for this device and the clear-WiFi-profile topic is
        // published before the Bluetooth command is sent.
        SHMQTTManager.sharedManager(this).connectForDevice(device);
        SHMQTTManager.sharedManager(this).publish(false, device.clearWiFiProfileTopic());

        // The flag is "0" when the device has an ID and "1" when it has none. With payload P and
        // an ID present, the command becomes "P&CLRP&0>".
        String clearProfile = String.format("CLRP&%s", (device.getId() != null ? "0" : "1"));
        String command = String.format("%s&%s>", network.payloadString(), clearProfile);
        SHBluetoothManager.sharedManager(this).sendMessage(command, device.getId());

        // Analytics and the linking record get strings from the network's sanitized methods, not
        // the payloadString that was sent.
        String commandSanitized = String.format("%s&%s>", network.sanitizedPayloadString(), clearProfile);
        SHAnalytics.reportWifiEvent("command", commandSanitized, null);
        linkingAttempt.setSentConfigureCommandAt(new Date());
        linkingAttempt.setSentConfigureCommand(network.sanitizedConfigureCommand());
        updateLinkingAttempt();
    }

    public void updateLinkingAttempt() {
        // Posts the current state of linkingAttempt to the bus as a load request. No result
        // handler for it is subscribed here.
        UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts updateOpts = new UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts(linkingAttempt);
        APIBus.getInstance().post(new UpdateLinkingAttemptEvent.OnLoadingStart(updateOpts));
    }

    public void createOwnedProduct(boolean get, boolean pending) {
        // Called as (false, true) to create a pending product before configuring, and as (true,
        // false) after a successful result. This activity subscribes to the outcomes of both
        // CreateOwnedProductEvent and CreatePendingOwnedProductEvent.
        CreateOwnedProductEvent.CreateOwnedProductOpts productOpts = new CreateOwnedProductEvent.CreateOwnedProductOpts(sku, device.getId(), device.getSerialNumber(), get, pending);
        APIBus.getInstance().post(new CreateOwnedProductEvent.OnLoadingStart(productOpts));
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        // Only afterTextChanged does any work, and it looks only at the last character.
        public void afterTextChanged(Editable s) {
            String password = s.toString();
            String passwordAndSsid = password + network.ssid;

            // Empty text, for example after clearing, does nothing.
            if (password.length() - 1 >= 0) {
                String newestChar = password.substring(password.length() - 1);

                // A forbidden last character shows the error, flags typedSpecialCharacter and
                // posts the record. Any other last character hides the error. For example, "ab<"
                // shows the error, but typing "c" to make "ab<c" hides it while "<" stays;
                // passPasswordEditor still rejects that text on submit.
                if (newestChar.contains("<") || newestChar.contains(">") || newestChar.contains("&")) {
                    if (passwordAndSsid.contains("<") || passwordAndSsid.contains(">") || passwordAndSsid.contains("&")) {
                        showErrorView(getResources().getString(R.string.sorry), getResources().getString(R.string.invalid_network_password_character));
                        linkingAttempt.setTypedSpecialCharacter(true);
                        updateLinkingAttempt();
                    }
                } else {
                    Log.d(TAG, "hiding the error dialog");
                    if (errorDialog != null) { errorDialog.hide(); }
                }
            }
        }
    };

    private void showLoadingSpinner() {
        // Each call creates a new spinner and replaces the previous reference; hideLoadingSpinner
        // stops only the latest one.
        progress = new ActivitySpinner(this);
        progress.setLoadingPurpleWhiteArrow();
    }

    protected void hideLoadingSpinner() {
        if (progress != null) {
            progress.stopAnimation();
        }
    }

    protected void showErrorView(final String title, final String msg) {
        // Runs on the UI thread because it is called from bus handlers. The first call creates the
        // view inside main_main_view, and later calls reuse it with a new message. The theme and
        // hidden pointer are applied on every call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorDialog == null) {
                    RelativeLayout view = (RelativeLayout)findViewById(R.id.main_main_view);
                    errorDialog = ErrorView.instantiate(NetworkPasswordController.this, title, msg, view);
                } else {
                    errorDialog.setNewMessage(title, msg);
                    errorDialog.show();
                }

                errorDialog.setPurpleTheme();
                errorDialog.hidePointer();
            }
        });
    }

    protected void showTryAgainTextView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread for the same reason as showErrorView: its caller already
                // runs there, but this keeps any caller safe.
                tryAgain.setVisibility(View.VISIBLE);
            }
        });
    }


}
