/*
 * Presents a full-screen modal for picking how long a light stays on, from six fixed delays of
 * five seconds to ten minutes, for one owned product passed in as JSON. A fresh launch with a
 * logged-in customer parses the product, subscribes to its device's delay topic over MQTT and
 * wires each option's radio and row to a click listener. A click clears every radio, stores the
 * delay, publishes it as seconds on that topic and checks the chosen radio. While started, the
 * activity is registered on the shared event bus, so a delay message from the device re-checks the
 * matching radio on the main thread. The topic subscription is dropped again in onDestroy.
 */
package com.norrolor.norrolor.E_Series;

import Tools.SHLog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.mqtt_events.MQTTMessageReceived;
import com.norrolor.norrolor.net.mqtt_events.MQTTPublish;
import com.norrolor.norrolor.net.mqtt_events.MQTTSubscribe;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/*
 * Modal allowing customer to rotate through
 * turn off times on Sensor Mode screen.
 */
public class SensorController extends Activity {

    /*
     * Private Constants
     */
    private static final int turnOffTime05Seconds = 5;
    /**
     * The delays are in seconds: one minute is 60 and ten minutes is 600. The same ints are
     * published to the device and compared with its reply, so changing a value affects both
     * sending and reading back.
     */
    private static final int turnOffTime10Seconds = 10;
    private static final int turnOffTime30Seconds = 30;
    private static final int turnOffTime01Minutes = 60;
    private static final int turnOffTime05Minutes = 300;
    private static final int turnOffTime10Minutes = 600;

    private static final String TAG = "SensorController";

    /*
     * Private Instance Variables
     */
    private RadioButton fiveSecondsRadio;
    /**
     * The radios are assigned only on the fresh-launch path, and uncheckRadioButtons dereferences
     * all six of them.
     */
    private RadioButton tenSecondsRadio;
    private RadioButton thirtySecondsRadio;
    private RadioButton oneMinuteRadio;
    private RadioButton fiveMinutesRadio;
    private RadioButton tenMinutesRadio;

    /**
     * Set only when a fresh launch has a customer, so it is null after any fallback, which is why
     * onDestroy checks it.
     */
    private OwnedProduct product;

    /**
     * Holds the last delay in seconds, whether it came from a tap or from a device message, so
     * whichever came last wins.
     */
    private int turnOffLightTime;
    /**
     * Stays null if fetching or registering on the bus throws in onStart, which is why onStop
     * checks it first.
     */
    private Bus bus;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags are set before setContentView so the layout is inflated into a
        // full-screen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sensor);

        // Only a first launch builds the screen. A recreation with saved state goes to the root
        // activity instead, because the product is read only from the launching intent.
        if (savedInstanceState == null) {

            // Without a logged-in customer nothing is wired, and the user is sent back to the root
            // activity.
            if (User.getInstance().getCustomer()!=null) {
                //cancel button
                final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);

                // Retrieve Product
                String json = getIntent().getExtras().getString("ownedProductJSON");
                // Assumes the launching intent carries extras containing "ownedProductJSON", since
                // getExtras() is dereferenced directly.
                product = OwnedProduct.fromJson(json);
                // Subscribing lets the device's current delay arrive through onMQTTMessageRecieved
                // and preselect a radio. onDestroy undoes this with the same topic.
                SHMQTTManager.sharedManager(this).subscribeToTopic(product.getIotDevice().delayTopic());

                //Labels
                LinearLayout fiveSecondsLabel = (LinearLayout) findViewById(R.id.five_seconds);
                LinearLayout tenSecondsLabel = (LinearLayout) findViewById(R.id.ten_seconds);
                LinearLayout thirtySecondsLabel = (LinearLayout) findViewById(R.id.thirty_seconds);
                LinearLayout oneMinuteLabel = (LinearLayout) findViewById(R.id.one_minute);
                LinearLayout fiveMinutesLabel = (LinearLayout) findViewById(R.id.five_minutes);
                LinearLayout tenMinutesLabel = (LinearLayout) findViewById(R.id.ten_minutes);

                //Initialize our radio buttons
                fiveSecondsRadio = (RadioButton) findViewById(R.id.five_seconds_radio);
                tenSecondsRadio = (RadioButton) findViewById(R.id.ten_seconds_radio);
                thirtySecondsRadio = (RadioButton) findViewById(R.id.thirty_seconds_radio);
                oneMinuteRadio = (RadioButton) findViewById(R.id.one_minute_radio);
                fiveMinutesRadio = (RadioButton) findViewById(R.id.five_minutes_radio);
                tenMinutesRadio = (RadioButton) findViewById(R.id.ten_minutes_radio);

                //set button on click listeners
                fiveSecondsRadio.setOnClickListener(checkFiveSecondsRadio());
                // The radio and its row layout both get a listener, so a tap anywhere on the row
                // selects that delay. Each call builds a separate but identical listener.
                fiveSecondsLabel.setOnClickListener(checkFiveSecondsRadio());

                tenSecondsRadio.setOnClickListener(checkTenSecondsRadio());
                tenSecondsLabel.setOnClickListener(checkTenSecondsRadio());

                thirtySecondsRadio.setOnClickListener(checkThirtySecondsRadio());
                thirtySecondsLabel.setOnClickListener(checkThirtySecondsRadio());

                oneMinuteRadio.setOnClickListener(checkOneMinuteRadio());
                oneMinuteLabel.setOnClickListener(checkOneMinuteRadio());

                fiveMinutesRadio.setOnClickListener(checkFiveMinuteRadio());
                fiveMinutesLabel.setOnClickListener(checkFiveMinuteRadio());

                tenMinutesRadio.setOnClickListener(checkTenMinuteRadio());
                tenMinutesLabel.setOnClickListener(checkTenMinuteRadio());


                //exit
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //on button press, play the scale animation on the button
                        cancel.startAnimation(AnimationUtils.loadAnimation(SensorController.this, R.anim.scale));
                        // Created on the UI thread, so the delayed runnable runs on the main
                        // looper.
                        Handler handler = new Handler();

                        //delay closing to allow animation to finish
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // The delay of 100 ms leaves the scale animation time to play
                                // before the activity closes. The custom transition right after
                                // replaces the default exit animation with a slide down.
                                finish();
                                overridePendingTransition(R.anim.still, R.anim.down_slide_out);

                            }
                        }, 100);

                    }
                });

                //change cancel button onTouch state for styling
                cancel.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The image is swapped on press and restored on release. Other
                                // actions, such as a cancelled gesture, leave the image unchanged.
                                cancel.setImageDrawable(ContextCompat.getDrawable(SensorController.this, R.drawable.cancel_button_purple_active));
                                break;
                            case MotionEvent.ACTION_UP:
                                cancel.setImageDrawable(ContextCompat.getDrawable(SensorController.this, R.drawable.cancel_button_purple_inactive));
                                break;
                        }
                        // Returning false leaves the touch unconsumed, so the click listener above
                        // still fires after this styling.
                        return false;
                    }
                });


            } else {
                // A missing customer and a recreated activity both end in the same fallback.
                Resources.fallbackToRootActivity(getApplicationContext(), SensorController.this);
            }
        } else {
            Resources.fallbackToRootActivity(getApplicationContext(), SensorController.this);
        }
    }

    public void onStart() {
        // Reported on every start, including returns from the background, not only on first
        // creation.
        SHAnalytics.reportMirrorSensorSettings();

        try {
            bus = APIBus.getInstance();
            // Registration makes the @Subscribe methods receive events only between onStart and
            // onStop. A failure here is logged and the screen keeps working without device
            // updates.
            bus.register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
        super.onStart();
    }

    public void onStop() {
        if (bus != null) {
            try {
                // Balances the register call in onStart. An exception, for example from
                // unregistering an object that was never registered, is only logged.
                bus.unregister(this);
            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (product != null) {
            // Uses the same delay topic that onCreate subscribed to.
            SHMQTTManager.sharedManager(this).unsubscribeFromTopics(product.getIotDevice().delayTopic());

        }
        super.onDestroy();
    }
    //clear all checks for radio buttons
    private void uncheckRadioButtons(){

        // Exclusivity is kept by hand: each selection path and each device update first clears all
        // six radios, then checks at most one.
        fiveSecondsRadio.setChecked(false);
        tenSecondsRadio.setChecked(false);
        thirtySecondsRadio.setChecked(false);
        oneMinuteRadio.setChecked(false);
        fiveMinutesRadio.setChecked(false);
        tenMinutesRadio.setChecked(false);

    }

    //check the 5 second radio button
    private View.OnClickListener checkFiveSecondsRadio(){

        // Each click clears, stores, publishes, then checks. Tapping the 30-second row, for
        // example, sets turnOffLightTime to 30, publishes 30 and leaves only that radio checked.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uncheckRadioButtons();
                turnOffLightTime = turnOffTime05Seconds;
                publishTime(turnOffLightTime);
                fiveSecondsRadio.setChecked(true);


            }
        };

    }

    //check the 10 second radio button
    private View.OnClickListener checkTenSecondsRadio(){

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uncheckRadioButtons();
                turnOffLightTime = turnOffTime10Seconds;
                publishTime(turnOffLightTime);
                tenSecondsRadio.setChecked(true);

            }
        };

    }

    //check the 30 second radio button
    private View.OnClickListener checkThirtySecondsRadio(){

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uncheckRadioButtons();
                turnOffLightTime = turnOffTime30Seconds;
                publishTime(turnOffLightTime);
                thirtySecondsRadio.setChecked(true);



            }
        };

    }

    //check the one minute radio button
    private View.OnClickListener checkOneMinuteRadio(){

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uncheckRadioButtons();
                turnOffLightTime = turnOffTime01Minutes;
                publishTime(turnOffLightTime);
                oneMinuteRadio.setChecked(true);


            }
        };

    }

    //check the 5 minute radio button
    private View.OnClickListener checkFiveMinuteRadio(){

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uncheckRadioButtons();
                turnOffLightTime = turnOffTime05Minutes;
                publishTime(turnOffLightTime);
                fiveMinutesRadio.setChecked(true);

            }
        };

    }

    //check the 10 minute radio button
    private View.OnClickListener checkTenMinuteRadio(){

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uncheckRadioButtons();
                turnOffLightTime = turnOffTime10Minutes;
                publishTime(turnOffLightTime);
                tenMinutesRadio.setChecked(true);

            }
        };

    }

    private void publishTime(int time) {
        // Publishes the raw seconds value on the product's delay topic. The product is non-null
        // here because listeners are attached only on the path that assigns it.
        SHMQTTManager.sharedManager(this).publish(time, product.getIotDevice().delayTopic());
    }

    //sync the checked radio button with the delay reported by the device
    @Subscribe
    public void onMQTTMessageRecieved(final MQTTMessageReceived messageReceived) {
        // Bus events may be delivered off the UI thread, so the radio updates are posted to the
        // main looper.
        Handler mainHandler = new Handler(this.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Messages from other topics are ignored, leaving the current selection untouched.
                if (messageReceived.getTopic().equals(product.getIotDevice().delayTopic())) {
                    uncheckRadioButtons();
                    // If the value is not one of the six delays, for example 45, all radios stay
                    // unchecked while turnOffLightTime still becomes 45.
                    turnOffLightTime = Resources.readBodyInt(messageReceived.getBody());
                    if(turnOffLightTime == turnOffTime05Seconds)
                        fiveSecondsRadio.setChecked(true);
                    else if(turnOffLightTime == turnOffTime10Seconds)
                        tenSecondsRadio.setChecked(true);
                    else if(turnOffLightTime == turnOffTime30Seconds)
                        thirtySecondsRadio.setChecked(true);
                    else if(turnOffLightTime == turnOffTime01Minutes)
                        oneMinuteRadio.setChecked(true);
                    else if(turnOffLightTime == turnOffTime05Minutes)
                        fiveMinutesRadio.setChecked(true);
                    else if(turnOffLightTime == turnOffTime10Minutes)
                        tenMinutesRadio.setChecked(true);

                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Subscribe
    public void onPublishSuccess(MQTTPublish.Success event) {
        // Publish and subscribe results are only logged and do not change any UI state.
        SHLog.v(TAG, "onPublishSuccess: " + event);
    }

    @Subscribe
    public void onPublishFailure(MQTTPublish.Failure event) {
        SHLog.e(TAG, "onPublishFailure: " + event.getError().toString());
    }

    @Subscribe
    public void onSubscribeSuccess(MQTTSubscribe.Success event) {
        String response = event.getStringValue();

        SHLog.v(TAG, "onSubscribeSuccess: " + response);
    }

    @Subscribe
    public void onSubscribeFailure(MQTTSubscribe.Failure event) {
        // A subscribe failure is logged at info level, and the screen simply receives no device
        // delay to preselect.
        SHLog.i(TAG, "onSubscribeFailure: " + event.getError().toString());
    }
}
