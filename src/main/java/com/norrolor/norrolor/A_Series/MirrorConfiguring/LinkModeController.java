/*
 * Runs the screen that links a mirror over Bluetooth and records each step on a linking attempt. A
 * tap on the link button creates an attempt through the API bus, or resets and resends an existing
 * one. startScanning then checks Bluetooth availability, location permission and adapter state,
 * connects by an advertisement UUID chosen from the product SKU, and starts a 30-second timeout
 * and a spinner. Bluetooth notifications and peripheral acknowledgements update the attempt and
 * the shared device field. A device fetch either ends relink polling (fromB2 mode) or hands
 * device, SKU and attempt to the network selection screen. Bus events only arrive between register
 * in onStart and unregister.
 */
package com.norrolor.norrolor.A_Series.MirrorConfiguring;

import Tools.SHLog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.B_Series.B2Fragment;
import com.norrolor.norrolor.Communication.SHBluetoothManager;
import com.norrolor.norrolor.Communication.SHNotification;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.BLEConstants;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.LinkingAttempt;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.mqtt_events.MQTTConnect;
import com.norrolor.norrolor.net.rest_events.CreateLinkingAttemptEvent;
import com.norrolor.norrolor.net.rest_events.GetDeviceEvent;
import com.norrolor.norrolor.net.rest_events.UpdateLinkingAttemptEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.ErrorView;
import com.norrolor.norrolor.ui.SHController;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Map;

public class LinkModeController extends Activity {

    private static final String TAG = LinkModeController.class.getSimpleName();
    /**
     * Request codes for the two permission prompts; onRequestPermissionsResult tells the prompts
     * apart by these values, so the two only need to differ.
     */
    private static final int PERMISSION_CODE_LOCATION = 2222;
    private static final int PERMISSION_CODE_BLUETOOTH = 3333;


    private TextView link;

    /**
     * The running 30-second timeout, or null when none is running; cancelTimeoutTimer and the
     * spinner's dismiss callback both cancel it and reset it to null.
     */
    private CountDownTimer timeoutFuture;
    /**
     * Created only in showLoadingSpinner, so it stays null until the first scan starts; every use
     * is guarded by a null check.
     */
    private ActivitySpinner progress;
    private Product product;
    private OwnedProduct ownedProduct;
    private boolean fromB2;
    /**
     * Cleared on each link tap and set true whenever the code itself stops the spinner, so the
     * dismiss callback can tell a user cancel from a programmatic one.
     */
    private Boolean automaticLinkCancel;
    private ErrorView errorDialog;
    private LinkingAttempt linkingAttempt;


    /**
     * Schedules the relink polling runnable; every removeCallbacks call in this class targets this
     * handler.
     */
    private Handler relinkHandler = new Handler();
    /**
     * Starts as an empty Device so polling and the acknowledgement handler always have an object
     * to work on; fromB2 mode and each device fetch replace it.
     */
    private Device device = new Device();
    /**
     * Set by a peripheral acknowledgement and cleared on each link tap; onGetDeviceSuccess uses it
     * to choose between ending relink polling and moving on to network selection.
     */
    private boolean didReceiveDeviceAcknowledgment;
    /**
     * Polls the device once per second: each run posts a fetch and reschedules itself, until the
     * device is null, its state reaches 1, or the callbacks are removed (exit, onDestroy or a
     * device fetch).
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            if (device != null && device.getCurrentState() != 1) {
                getDevice();
                relinkHandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Builds the screen only on a fresh start with a logged-in customer; on any other start the
     * fields set here (product, link, fromB2) stay unset and the activity falls back to the root.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_linkmode);

        if (savedInstanceState == null && User.getInstance().getCustomer() != null) {

            //find the product for this linking attempt
            Bundle bundle = getIntent().getExtras();
            // The product to link arrives as JSON under the productJSON extra; in fromB2 mode it
            // is overwritten below.
            String productString = bundle.getString("productJSON", "");
            product = Product.fromJson(productString);

            link = (TextView) findViewById(R.id.link);
            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
            final ImageButton exit = (ImageButton) findViewById(R.id.exit);


            // fromB2 is relink mode: polling starts at once with zero delay, exit replaces cancel,
            // and both device and product come from the owned product JSON.
            fromB2 = bundle.getBoolean("fromB2", false);
            if (fromB2) {
                relinkHandler.postDelayed(updateTimerThread, 0);
                cancel.setVisibility(View.GONE);
                exit.setVisibility(View.VISIBLE);

                String ownedProductString = bundle.getString("ownedProductJSON", "");
                ownedProduct = OwnedProduct.fromJson(ownedProductString);

                // Polling fetches by this device's id, so it must be in place before the first
                // posted run executes.
                device = ownedProduct.getIotDevice();

                product = ownedProduct.getProduct();
            } else {
                cancel.setVisibility(View.VISIBLE);
                exit.setVisibility(View.GONE);
            }

            //change lights icon for 8" mirror
            if (product.getSku().equals("ST3007") || product.getSku().equals("ST3011")) {
                // SKUs ST3007 and ST3011 get their own diagram images for the light and power
                // buttons.
                ImageView light = (ImageView) findViewById(R.id.light);
                ImageView power = (ImageView) findViewById(R.id.power);

                light.setImageDrawable(ContextCompat.getDrawable(LinkModeController.this, R.drawable.mirror_diagram_light));
                power.setImageDrawable(ContextCompat.getDrawable(LinkModeController.this, R.drawable.mirror_diagram_power));
            }


            // The first tap creates the attempt, and scanning starts once
            // onCreateLinkingAttemptSuccess receives the response; later taps reset the existing
            // attempt to its default result, send it, and scan again directly.
            link.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    automaticLinkCancel = false;

                    if(linkingAttempt != null) {
                        linkingAttempt.resetWithInitialResult(initialResult());
                        updateLinkingAttempt();
                        startScanning();
                    }
                    else {
                        createLinkingAttempt();
                    }

                    // Cleared so the next device fetch is not taken as the result of an earlier
                    // acknowledgement.
                    didReceiveDeviceAcknowledgment = false;

                }
            });

            // Only dims the link button while it is pressed.
            link.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            link.setAlpha(.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            link.setAlpha(1f);
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    return false;
                }
            });


            // Exit plays a scale animation and finishes 100 ms later so the animation can be seen;
            // relink polling is removed at once, before that delay.
            exit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Resources.reEnableViewAfterDelay(exit);

                    exit.startAnimation(AnimationUtils.loadAnimation(LinkModeController.this, R.anim.scale));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(R.anim.still, R.anim.down_slide_out);
                        }
                    }, 100);

                    //make sure to stop our relinking
                    relinkHandler.removeCallbacks(updateTimerThread);
                }
            });

            // Swaps the active and inactive exit images on press and release; false keeps the
            // click listener working.
            exit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            exit.setImageDrawable(ContextCompat.getDrawable(LinkModeController.this, R.drawable.cancel_button_purple_active));
                            break;
                        case MotionEvent.ACTION_UP:
                            exit.setImageDrawable(ContextCompat.getDrawable(LinkModeController.this, R.drawable.cancel_button_purple_inactive));
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });


            // Cancel is visible only outside fromB2 mode, where no polling runs, so it can finish
            // right away with a slide-back transition.
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Resources.reEnableViewAfterDelay(cancel);

                    finish();

                    //override the default animation for activities to get sliding back out
                    overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
                }
            });

            cancel.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancel.setImageDrawable(ContextCompat.getDrawable(LinkModeController.this, R.drawable.back_button_purple_active));
                            break;
                        case MotionEvent.ACTION_UP:
                            cancel.setImageDrawable(ContextCompat.getDrawable(LinkModeController.this, R.drawable.back_button_purple_inactive));
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // if the activity is restored or there is no customer, fall back to the root Activity
        } else {
            Resources.fallbackToRootActivity(this.getApplicationContext(), this);
        }

    }

    /**
     * Posts a create request with default options; the response reaches
     * onCreateLinkingAttemptSuccess only while this activity is registered on the bus.
     */
    public void createLinkingAttempt() {
        CreateLinkingAttemptEvent.CreateLinkingAttemptOpts linkingAttemptOpts = new CreateLinkingAttemptEvent.CreateLinkingAttemptOpts();
        APIBus.getInstance().post(new CreateLinkingAttemptEvent.OnLoadingStart(linkingAttemptOpts));
    }

    /**
     * Sends the current state of linkingAttempt; every handler that changes the attempt calls this
     * right after, and it needs a non-null attempt.
     */
    public void updateLinkingAttempt() {
        UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts linkingAttemptOpts = new UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts(linkingAttempt);
        APIBus.getInstance().post(new UpdateLinkingAttemptEvent.OnLoadingStart(linkingAttemptOpts));
    }

    /**
     * Default failure text saved on the attempt before scanning, so an attempt that never
     * progresses keeps it. For SKU "st3014": the first test is true (not ST3007 or ST3011), ST3014
     * then matches, giving the wide-view text; ST3011 gives the 8" text, and any other SKU the
     * generic one.
     */
    private String initialResult() {

        return !getProduct().getSku().equalsIgnoreCase("ST3007") && !getProduct().getSku().equalsIgnoreCase("ST3011") ? !getProduct().getSku().equalsIgnoreCase("ST3008") && !getProduct().getSku().equalsIgnoreCase("ST3014") ? "Could not find any mirrors" : "Could not find any wide-view mirrors" : "Could not find any 8\" mirrors";
    }

// --------------------------------------------
// Lifecycle
// --------------------------------------------

    @Override
    public void onStart() {
        super.onStart();

        SHAnalytics.reportLinkModeController();

        // Registers on every start; a failure is logged rather than thrown.
        try {
            APIBus.getInstance().register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onGetDeviceSuccess may already have unregistered this activity, so the catch logs
        // whatever the bus throws on a second unregister.
        try {
            APIBus.getInstance().unregister(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    /**
     * Skipped while finishing. Otherwise it shows the no-mirror error with a try-again button,
     * then stops scanning and disconnects all devices, ignoring any exception from the Bluetooth
     * manager.
     */
    private void showTimeoutError() {
        if (!this.isFinishing()) {

            String noMirrorTitle = getResources().getString(R.string.no_mirror_title);
            String noMirrorMsg = getResources().getString(R.string.no_mirror_details);

            showErrorView(noMirrorTitle, noMirrorMsg, true);

            try {
                SHBluetoothManager.sharedManager(this).stopScanning();
                SHBluetoothManager.sharedManager(this).disconnectAllDevices();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true below Android M, or when both location permissions are held; otherwise it
     * requests both and returns false, and the answer comes back in onRequestPermissionsResult.
     */
    private boolean checkOrRequestLocationPermission() {

        boolean is_granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_CODE_LOCATION);

                is_granted = false;
            }
        }

        return is_granted;
    }

    /**
     * Same pattern as the location check, for the BLUETOOTH and BLUETOOTH_ADMIN permissions under
     * their own request code.
     */
    private boolean checkOrRequestBLEPermission() {

        boolean is_granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                        PERMISSION_CODE_BLUETOOTH);

                is_granted = false;
            }
        }

        return is_granted;
    }

    /**
     * Keeps the screen on for the scan; the flag is cleared wherever the spinner is stopped.
     */
    private void startLinking () {

        //keep the screen on while linking
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //re enable the view after delay
        Resources.reEnableViewAfterDelay(link);


        //start timeout timer
        initiateTimeoutTimer();
    }

    /**
     * Interval and total are both 30000 ms, so onTick does no work and onFinish runs once, 30
     * seconds after the connect request.
     */
    private void initiateTimeoutTimer() {
        //start timeout timer
        timeoutFuture = new CountDownTimer(30000, 30000) {
            public void onTick(long millisUntilFinished) { /*Do Nothing*/ }

            public void onFinish() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress != null) {
                            // Set before stopping the spinner so its dismiss callback, if it
                            // fires, does not record a user cancel.
                            automaticLinkCancel = true;
                            progress.stopAnimation();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        showTimeoutError();
                    }
                });
            }
        }.start();
    }

    /**
     * Stops the spinner as an automatic cancel and cancels and clears the timer; it can be called
     * when neither exists.
     */
    private void cancelTimeoutTimer() {

        if (progress != null) {
            automaticLinkCancel = true;
            progress.stopAnimation();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (timeoutFuture != null) {
            timeoutFuture.cancel();
            timeoutFuture = null;
        }
    }


    /**
     * Removes polling and clears the keep-screen-on flag so neither outlives the activity.
     */
    @Override
    public void onDestroy() {
        relinkHandler.removeCallbacks(updateTimerThread);
        if (progress != null) {
            progress.stopAnimation();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The two prompts are chained: a granted location prompt goes on to check Bluetooth, and a
        // granted Bluetooth prompt goes on to check location, so scanning starts only once both
        // checks pass. Only grantResults[0] is read. An empty result array (a cancelled request)
        // or a denial records nothing.
        switch (requestCode) {
            case PERMISSION_CODE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, continue the action you need
                    if (!checkOrRequestBLEPermission()) {
                        linkingAttempt.result = "User's Bluetooth not permitted";
                        updateLinkingAttempt();
                    } else {
                        startScanning();
                    }

                }
                return;
            }

            case PERMISSION_CODE_BLUETOOTH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, continue the action you need
                    if (!checkOrRequestLocationPermission()) {
                        linkingAttempt.result = "User's Bluetooth not permitted";
                        updateLinkingAttempt();
                    } else {
                        startScanning();
                    }

                }
                return;
            }
        }
    }

    /**
     * Handles the result from network selection, started with request code 3000. Either flag is
     * passed back to the caller under result code 3000, and the activity finishes; if both flags
     * are set, the second setResult replaces the first.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        //disable screen always on flag
        if (progress != null) {
            progress.stopAnimation();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            //if device was linked
            if (data.getBooleanExtra("didLink", false)) {

                Intent previousScreen = new Intent(getApplicationContext(), B2Fragment.class);
                previousScreen.putExtra("didLink", true);
                setResult(3000, previousScreen);
                finish();
            }

            //if user already had this product
            if (data.getBooleanExtra("productExists", false)) {
                Intent previousScreen = new Intent(getApplicationContext(), B2Fragment.class);
                previousScreen.putExtra("productExists", true);
                setResult(3000, previousScreen);
                finish();
            }
        }
    }


// --------------------------------------------
// Event Handlers
// --------------------------------------------

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothReconnecting event) {
        // Reconnect notifications are stored as a label and status pair on the attempt.
        String[] bluetoothConnectedArr = {"Reconnect status:", "Attempting to reconnect"};
        linkingAttempt.setBluetoothConnected(bluetoothConnectedArr);
        updateLinkingAttempt();
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothReconnected event) {
        String[] bluetoothConnectedArr = {"Reconnect status:", "Successfully reconnected"};
        linkingAttempt.setBluetoothConnected(bluetoothConnectedArr);
        updateLinkingAttempt();

        // After a reconnect, the device is fetched if the attempt already knows its id; otherwise
        // a sync command goes over Bluetooth to the current device id.
        if(linkingAttempt.deviceId != null) {
            getDevice();
        } else {
            SHBluetoothManager.sharedManager(this).sendMessage("<CMD&SYNC>", device.getId());
        }
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothDisconnected event) {
        linkingAttempt.setResult("Bluetooth unexpectedly disconnected");
        updateLinkingAttempt();
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothConnected event) {
        linkingAttempt.setBluetoothConnectedAt(new Date());
        updateLinkingAttempt();
    }

    /**
     * Copies deviceId, serial_number and sku from the acknowledgement into the device (the sku
     * becomes its identifier). It then attaches the device to the owned product and records the id
     * on the attempt. It does not fetch the device itself.
     */
    @Subscribe
    public void onNotificationReceived(SHNotification.PeripheralAcknowledgement event) {

        didReceiveDeviceAcknowledgment = true;

        Map<String, String> ack = event.getContents();

        device.setId(ack.get("deviceId"));
        device.setSerialNumber(ack.get("serial_number"));
        device.setIdentifier(ack.get("sku"));
        if (ownedProduct != null) {
            ownedProduct.setIotDevice(device);
        }

        linkingAttempt.setDeviceId(device.getId());
        updateLinkingAttempt();
    }


    @Subscribe
    public void onCreateLinkingAttemptSuccess(CreateLinkingAttemptEvent.OnLoaded linkingAttemptEvent) {

        // Replaces any previous attempt with the server's copy, sets its default result, sends it,
        // and then starts scanning.
        this.linkingAttempt = linkingAttemptEvent.getResponse();

        this.linkingAttempt.result = initialResult();
        updateLinkingAttempt();
        startScanning();
    }

    private void startScanning() {
        // Only the location permission is checked here; the Bluetooth permission is reached
        // through the chain in onRequestPermissionsResult.
        if (SHBluetoothManager.isBluetoothAvailable()) {

            if (!checkOrRequestLocationPermission()) {
                linkingAttempt.result = "User's Bluetooth not permitted";
                updateLinkingAttempt();
            } else {

                int currentState = SHBluetoothManager.sharedManager(this).bluetoothState();

                // Off or turning off shows an error and records it; on or turning on starts the
                // connection. Any other state value does nothing.
                switch (currentState) {

                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        showErrorView(getResources().getString(R.string.powered_off), getResources().getString(R.string.ble_off), false);

                        linkingAttempt.result = "User's Bluetooth off";
                        updateLinkingAttempt();

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_ON:
                        // With no product, nothing starts: no timer and no spinner.
                        if (getProduct() != null) {

                            String uuid;

                            if (getProduct().getSku().equalsIgnoreCase("ST3007") || getProduct().getSku().equalsIgnoreCase("ST3011")) {
                                //8" mirror
                                uuid = BLEConstants.IDENTIFICATION_UUID_ST3007;
                            } else if (getProduct().getSku().equalsIgnoreCase("ST3008") || getProduct().getSku().equalsIgnoreCase("ST3014")) {
                                //wide-view mirror
                                uuid = BLEConstants.IDENTIFICATION_UUID_ST3008;
                            } else {
                                //any other mirror
                                uuid = BLEConstants.IDENTIFICATION_UUID_ST3008;
                            }

                            // ST3007 and ST3011 use the ST3007 UUID; every other SKU, wide-view or
                            // not, uses the ST3008 UUID.
                            SHBluetoothManager.sharedManager(this).connectWithAdvertisementUUIDString(uuid);


                            // The timer and spinner start only after the connect request, so the
                            // 30 seconds count from it.
                            startLinking ();

                            showLoadingSpinner();
                        }
                        break;
                }
            }

        } else {
        /* bluetooth not available */
            showErrorView(getResources().getString(R.string.powered_off), getResources().getString(R.string.ble_off), false);

            linkingAttempt.result = "User's Bluetooth off";
            updateLinkingAttempt();
        }
    }


    /**
     * MQTT connection events are only logged.
     */
    @Subscribe
    public void onMQTTConnectSuccess(MQTTConnect.Success mqttSuccessEvent) {
        SHLog.v(TAG, "onMQTTConnectSuccess: " + mqttSuccessEvent.toString());
    }

    @Subscribe
    public void onMQTTConnectFailure(MQTTConnect.Failure mqttErrorEvent) {
        SHLog.e(TAG, "onMQTTConnectFailure: " + mqttErrorEvent.getError());
    }

    @Subscribe
    public void onGetDeviceSuccess(GetDeviceEvent.OnLoaded deviceEvent) {
        SHLog.v(TAG, "onGetDeviceSuccess: " + device.toString());

        // The identifier and serial from the acknowledgement are saved before the response
        // replaces the device, then copied back so they survive it. The log line above prints the
        // device from before the replacement.
        String ident = device.getIdentifier();
        String serial = device.getSerialNumber();

        this.device = deviceEvent.getResponse();
        this.device.setIdentifier(ident);
        this.device.setSerialNumber(serial);


        //if device is linked to this account then end the polling and take the user back
        if (fromB2 && !didReceiveDeviceAcknowledgment) {
            // In relink mode without an acknowledgement, only state 1 ends polling, disconnects,
            // records the linked device id and closes; any other state leaves polling running.
            if (device.getCurrentState() == 1) {
                relinkHandler.removeCallbacks(updateTimerThread);

                //disconnect this mirror
                disconnectDevice();

                //stop timeout timer
                cancelTimeoutTimer();

                //update the static current linked mirror
                SHController.setLinkDeviceId(device.getId());

                finish();
                overridePendingTransition(R.anim.still, R.anim.down_slide_out);
            }
        }
        else {
            // Any other fetch result moves on to network selection, after the spinner and timer
            // are stopped.
            stopSpinner();

            //stop timeout timer
            cancelTimeoutTimer();


            Bundle bundle = new Bundle();
            bundle.putString("device", this.device.toJson());
            bundle.putString("sku", getProduct().getSku());
            bundle.putString("linkingAttempt", this.linkingAttempt.toJson());

            Intent intent = new Intent(this, NetworkSelectionController.class);
            intent.putExtras(bundle);
            // Request code 3000 matches the result code that onActivityResult passes back to the
            // caller.
            startActivityForResult(intent, 3000);

            //override the default animation for activities to get sliding in
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);

            // Unregistering keeps bus events from reaching this screen while network selection is
            // up; onStart registers it again on return.
            try {
                APIBus.getInstance().unregister(this);
                relinkHandler.removeCallbacks(updateTimerThread);

            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }

        }

    }

    /**
     * Stops the timer and disconnects first, whatever the error.
     */
    @Subscribe
    public void onGetDeviceFailure(final GetDeviceEvent.OnLoadingError deviceEvent) {
        SHLog.e(TAG, "onGetDeviceFailure: " + deviceEvent.getErrorMessage());

        cancelTimeoutTimer();
        disconnectDevice();

        String contents = deviceEvent.getErrorMessage();

        // An error body with code 4001 or status 401 is shown as the mirror belonging to another
        // account and recorded on the attempt; any other failure gets a generic alert built from
        // the event code.
        if (Resources.parseFailureResponse(contents, "code") == 4001 || Resources.parseFailureResponse(contents, "status") == 401) {

            showErrorView(getResources().getString(R.string.oops), getResources().getString(R.string.another_account), false);

            linkingAttempt.setResult("Mirror was already connected to another user's account.");
            updateLinkingAttempt();

        } else {
            Resources.errorAlertWithNotification(LinkModeController.this, deviceEvent.getCode());
        }
    }

// --------------------------------------------
// API Calls
// --------------------------------------------

    private void getDevice() {
        // Fetches by the current device id; the result arrives in onGetDeviceSuccess or
        // onGetDeviceFailure.
        APIBus.getInstance().post(new GetDeviceEvent.OnLoadingStart(device.getId()));
    }

// --------------------------------------------
// Private
// --------------------------------------------


    private Product getProduct() {
        // The owned product's product takes priority over the field, so fromB2 mode always uses
        // the owned product; null only if neither is set.
        Product product = null;
        if (ownedProduct != null) {
            product = ownedProduct.getProduct();
        } else if (this.product != null) {
            product = this.product;
        }

        return product;
    }

    /**
     * Exceptions from the Bluetooth manager are ignored.
     */
    private void disconnectDevice() {
        try {
            SHBluetoothManager.sharedManager(this).disconnectAllDevices();
        } catch (Exception e) {
        }
    }


    /**
     * Builds a new spinner on each scan, replacing the previous reference.
     */
    private void showLoadingSpinner() {
        progress = new ActivitySpinner(this);
        progress.setLoadingPurpleWhiteArrow();

        progress.setDialogInterfaceDismissCallBack(new ActivitySpinner.onDismiss() {
            @Override
            public void dismiss() {

                // A dismiss counts as a user cancel only when an attempt exists and
                // automaticLinkCancel is false; it then records the cancel and stops Bluetooth.
                if (linkingAttempt != null && !automaticLinkCancel) {
                    linkingAttempt.setResult("User canceled Bluetooth scan");
                    updateLinkingAttempt();
                    try {
                        SHBluetoothManager.sharedManager(LinkModeController.this).stopScanning();
                        SHBluetoothManager.sharedManager(LinkModeController.this).disconnectAllDevices();
                    } catch (Exception e) {
                    }
                }

                // Cancels the timeout on every dismiss, automatic or not.
                if (timeoutFuture != null) {
                    timeoutFuture.cancel();
                    timeoutFuture = null;
                }
            }
        });
    }

    /**
     * Marks the stop as automatic before stopping, so the dismiss callback does not log a user
     * cancel.
     */
    private void stopSpinner() {

        if (progress != null) {
            automaticLinkCancel = true;
            progress.stopAnimation();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showErrorView(String title, String message, boolean tryAgain) {

        // The error view is created once inside main_view; later calls reuse it with the new text
        // and show it again.
        if (errorDialog == null) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_view);
            errorDialog = ErrorView.instantiate(LinkModeController.this, title, message, layout);
        } else {
            errorDialog.setNewMessage(title, message);
            errorDialog.show();
        }

        // The try-again button is set on every call, so a reused view never keeps the previous
        // call's setting.
        if (tryAgain) {
            errorDialog.showTryAgainButton();
        } else {
            errorDialog.hideTryAgainButton();
        }
    }
}
