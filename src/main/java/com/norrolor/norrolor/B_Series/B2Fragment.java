/*
 * Shows one owned product as a support-library Fragment: its name, image, battery icon, countdown
 * or alarm time, and offline status, plus buttons that open controller activities. onCreateView
 * parses the product from JSON in the saved state or the arguments and subscribes to the device's
 * MQTT state and battery topics. Replies and REST results arrive as Otto bus events while the
 * fragment is started, because it registers in onStart and unregisters in onStop. Those events
 * replace ownedProduct or update the battery and offline views. Countdown and alarm timers are
 * created in onCreateView or onResume and cancelled in onPause and onDestroy. onAttach must run
 * first, because activity is used for resources, animations and intents.
 */
package com.norrolor.norrolor.B_Series;

import Tools.SHLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norrolor.norrolor.A_Series.MirrorConfiguring.LinkModeController;
import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.E_Series.ClockController;
import com.norrolor.norrolor.E_Series.LightController;
import com.norrolor.norrolor.E_Series.SensorController;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.main.SHConfig;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.mqtt_events.MQTTConnect;
import com.norrolor.norrolor.net.mqtt_events.MQTTMessageReceived;
import com.norrolor.norrolor.net.mqtt_events.MQTTPublish;
import com.norrolor.norrolor.net.mqtt_events.MQTTSubscribe;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductEvent;
import com.norrolor.norrolor.ui.ErrorView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class B2Fragment extends Fragment {

    private final static String TAG = "B2Fragment";

    /**
     * Set when a tap starts the scale animation and cleared after the delayed launch, so taps in
     * between are ignored and only one transition runs at a time.
     */
    private boolean isTransitioning;
    /**
     * Both are blanked when the MQTT topics are subscribed and filled by updateTopArea only when a
     * state message reports the device offline.
     */
    private TextView offlineStatus, relink;
    private Context mContext;
    private Activity activity;
    /**
     * Parsed in onCreateView unless already set, and replaced by onGetOwnedProductSuccess when the
     * IDs match; its IoT device drives the timers, the topics and the offline flag.
     */
    private OwnedProduct ownedProduct;
    private View parentView;
    private Bus bus;
    /**
     * Null whenever no countdown runs; onResume relies on null to decide whether to start a new
     * one.
     */
    private CountDownTimer countDownTimer;
    private TextView timerText;
    /**
     * Null whenever no alarm timer runs; onResume checks it the same way as countDownTimer.
     */
    private CountDownTimer alarmTimer;
    /**
     * Copied from the product and cleared once the tip popup has been shown, so later onStart
     * calls skip it.
     */
    private boolean shouldShowPopup;
    /**
     * Created lazily by the first showPopup call and reused afterwards.
     */
    private ErrorView errorDialog;
    private ImageView batteryLevel;

    /**
     * Stores the JSON under the same "ownedProductJSON" key that onCreateView reads back.
     */
    public static B2Fragment newInstance(String ownedProductJSON) {

        final B2Fragment b2Fragment = new B2Fragment();
        Bundle args = new Bundle();
        args.putString("ownedProductJSON", ownedProductJSON);
        if(!b2Fragment.isAdded())
            b2Fragment.setArguments(args);

        return b2Fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_b2, container, false);
        Bundle bundle;

        // Saved state takes precedence over the creation arguments when it holds the key.
        if(savedInstanceState != null && savedInstanceState.containsKey("ownedProductJSON")) {
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }

        // The product is parsed only while ownedProduct is still null, so a product already
        // delivered by onGetOwnedProductSuccess survives a view recreation.
        final String ownedProductJSON = bundle.getString("ownedProductJSON", "");
        if(ownedProduct == null)
            ownedProduct = OwnedProduct.fromJson(ownedProductJSON);
        // The voltage stays 0 for a missing or non-mirror product, and 0 means the battery icon is
        // left as laid out.
        double nlBatteryVoltage = 0;
        if (ownedProduct != null) {
            shouldShowPopup = ownedProduct.showPopup();
            if (ownedProduct.getProduct().getProductType() == Product.ProductType.MIRROR)
                nlBatteryVoltage = ownedProduct.getIotDevice().getNlBatteryVoltage();
        }

        final TextView productName = (TextView) parentView.findViewById(R.id.tvProductName);
        final ImageView productImage = (ImageView) parentView.findViewById(R.id.product_image);

        offlineStatus = (TextView) parentView.findViewById(R.id.device_status);
        relink = (TextView) parentView.findViewById(R.id.relink);

        ImageButton light = (ImageButton) parentView.findViewById(R.id.light);
        ImageButton clock = (ImageButton) parentView.findViewById(R.id.clock);
        ImageButton sensor = (ImageButton) parentView.findViewById(R.id.sensor);
        batteryLevel = (ImageView) parentView.findViewById(R.id.battery_level);

        if (nlBatteryVoltage != 0) {
            batteryLevel.setBackground(Resources.smallBatteryIcon(activity, nlBatteryVoltage));
        }

        timerText = (TextView) parentView.findViewById(R.id.timer_text);

        // Without a product the view is returned with no listeners, subscriptions, name or image.
        if (ownedProduct == null)
            return parentView;

        // The name and the image both open B3, and both views play the scale animation.
        productName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAndTransition(productName, productImage, ownedProduct.toJson(), B3.class);
            }
        });

        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAndTransition(productName, productImage, ownedProduct.toJson(), B3.class);
            }
        });

        // Each controller button animates only itself and passes the current product JSON to its
        // activity.
        light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAndTransition(light, ownedProduct.toJson(), LightController.class);
            }
        });

        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAndTransition(clock, ownedProduct.toJson(), ClockController.class);
            }
        });

        sensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAndTransition(sensor, ownedProduct.toJson(), SensorController.class);
            }
        });

        // Dims while pressed and restores on release, then opens LinkModeController with fromB2
        // true, unlike the buttons, which pass false. Returning true consumes every touch event.
        relink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        relink.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        relink.setAlpha(1.0f);
                        transitionToActivity(ownedProduct.toJson(), LinkModeController.class, true);
                        break;
                }
                return true;
            }
        });


        // Only mirrors show the light, clock and sensor controls.
        if (ownedProduct.getProduct().getProductType() != Product.ProductType.MIRROR) {
            light.setVisibility(View.GONE);
            clock.setVisibility(View.GONE);
            sensor.setVisibility(View.GONE);
        }


        if (ownedProduct != null && ownedProduct.getIotDevice() != null) {
            if (ownedProduct.getIotDevice().getIsTimerActive()) {
                // The execution time is in seconds since the epoch, and applyCountDownTimer turns
                // it into the remaining milliseconds.
                countDownTimer = applyCountDownTimer(ownedProduct.getIotDevice().getTimerExecutionTime());
            }

            if (ownedProduct.getIotDevice().getIsAlarmActive()) {
                Calendar cur_cal = new GregorianCalendar();
                // The alarm time is stored in seconds and converted to milliseconds, then
                // formatted in 12- or 24-hour style according to the device setting.
                cur_cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(ownedProduct.getIotDevice().getAlarmTime()));
                int flags = DateFormat.is24HourFormat(activity) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
                CharSequence alarmText = DateUtils.formatDateTime(activity, cur_cal.getTimeInMillis(), flags | DateUtils.FORMAT_SHOW_TIME);

                // The alarm text is written only when no countdown runs, because the countdown's
                // onTick overwrites timerText every second.
                if(!ownedProduct.getIotDevice().getIsTimerActive())
                    timerText.setText(alarmText);

                alarmTimer = applyAlarmTimer(cur_cal.getTimeInMillis());
            }

            // Replies on these two topics arrive as MQTTMessageReceived events. The offline texts
            // stay blank until a state message says otherwise.
            List<String> topics = new ArrayList<>();
            topics.add(ownedProduct.getIotDevice().stateTopic());
            topics.add(ownedProduct.getIotDevice().nlBatteryVoltageTopic());
            SHMQTTManager.sharedManager(getContext()).subscribeToTopics(topics);
            offlineStatus.setText("");
            relink.setText("");
            offlineStatus.setVisibility(View.VISIBLE);
            relink.setVisibility(View.VISIBLE);
        }

        productName.setText(ownedProduct.getDisplayNickname(mContext));

        // Shows the product's placeholder while loading and caches the large image in memory and
        // on disk.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(ownedProduct.getProduct().getPlaceHolderImage(activity))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        final ImageLoader imageLoader = SHConfig.getImageLoader(activity);
        imageLoader.displayImage(ownedProduct.getProduct().getLargeImageUrl(), productImage, options);

        return parentView;
    }

    @Override
    public void onStart() {
        final ImageView productImage = (ImageView) parentView.findViewById(R.id.product_image);
        // The post runs after layout, so measured sizes are available. The pointer aims at the
        // image centre, for example x=40, y=100, width 200, height 300 gives (140, 250). While
        // either size is still 0 the flag stays set, so a later onStart tries again.
        productImage.post(new Runnable() {
            @Override
            public void run() {
                if (!shouldShowPopup || !isAdded()) return;
                if(productImage.getMeasuredWidth() != 0 && productImage.getMeasuredHeight() != 0) {
                    shouldShowPopup = false;
                    showPopup(
                            getString(R.string.you_are_connected),
                            getString(R.string.tips),
                            new Point((int) (productImage.getX() + productImage.getMeasuredWidth() / 2), (int) (productImage.getY() + productImage.getMeasuredHeight() / 2)));
                    errorDialog.setOverrideFaceUp();
                }
            }
        });

        // Registration is paired with the unregister in onStop, so the @Subscribe methods receive
        // events only while the fragment is started; failures are logged, not thrown.
        try {
            bus = APIBus.getInstance();
            bus.register(this);
        } catch(Exception e) {
            SHLog.e("B2Fragment", e.toString());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // bus stays null until onStart has fetched it, and any exception from unregistering is
        // logged.
        if (bus != null) {
            try {
                bus.unregister(this);
            } catch(Exception e) {
                SHLog.e("B2Fragment", e.toString());
            }
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Timers are restarted here because onPause cancels and clears them; those onCreateView
        // just started are kept.
        if(ownedProduct != null && ownedProduct.getIotDevice() != null) {
            if (ownedProduct.getIotDevice().getIsTimerActive() && countDownTimer == null) {
                countDownTimer = applyCountDownTimer(ownedProduct.getIotDevice().getTimerExecutionTime());
            }

            // Here an alarm timer is restarted only when no countdown is active and none is
            // already running.
            if (ownedProduct.getIotDevice().getIsAlarmActive() && !ownedProduct.getIotDevice().getIsTimerActive() && alarmTimer == null) {
                Calendar cur_cal = new GregorianCalendar();
                cur_cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(ownedProduct.getIotDevice().getAlarmTime()));
                int flags = DateFormat.is24HourFormat(activity) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
                CharSequence alarmText = DateUtils.formatDateTime(activity, cur_cal.getTimeInMillis(), flags | DateUtils.FORMAT_SHOW_TIME);

                if(!ownedProduct.getIotDevice().getIsTimerActive())
                    timerText.setText(alarmText);

                alarmTimer = applyAlarmTimer(cur_cal.getTimeInMillis());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers are nulled after cancelling so onResume creates fresh ones from the current
        // time.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Drops this device's MQTT connection and cancels any timer still held, in case onPause
        // did not clear it.
        if(ownedProduct != null && ownedProduct.getIotDevice() != null)
            SHMQTTManager.sharedManager(getContext()).disconnectForDevice(ownedProduct.getIotDevice());
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host is assumed to be an Activity; onGetOwnedProductFailure further casts it to
        // RootActivity.
        activity = (Activity) mContext;
    }


    /* ANIMATIONS AND TRANSITIONS */

    private void animateAndTransition(final View view, final String ownedProductJSON, final Class classType) {
        animateAndTransition(view, null, ownedProductJSON, classType);
    }

    /**
     * The 200 ms delay lets the scale animation play before the activity starts. isTransitioning
     * is reset only after the launch call, which blocks repeated taps meanwhile.
     */
    private void animateAndTransition(final View view, @Nullable final View largeImageView, final String ownedProductJSON, final Class classType) {

        if (!isTransitioning) {

            isTransitioning = true;

            scaleImageAnimation(view, false);

            if (largeImageView != null) {
                scaleImageAnimation(largeImageView, true);
            }

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transitionToActivity(ownedProductJSON, classType, false);
                    isTransitioning = false;
                }
            }, 200);

        }

    }

    /**
     * Buttons use R.anim.scale; the large product image uses R.anim.scale_large_image.
     */
    private void scaleImageAnimation(View view, boolean largeImage) {
        Animation animation;
        if(largeImage == false){
            animation = AnimationUtils.loadAnimation(activity, R.anim.scale);
            view.startAnimation(animation);
        } else {
            animation = AnimationUtils.loadAnimation(activity, R.anim.scale_large_image);
            view.startAnimation(animation);
        }

    }

    /**
     * Does nothing once the fragment is detached. Otherwise it sends the product JSON and fromB2
     * as extras, starts the activity with request code 2000, and slides it in from below while the
     * current screen stays still.
     */
    private void transitionToActivity(String ownedProductJSON, Class classType, boolean fromB2) {
        if(isAdded()) {
            Bundle bundle = new Bundle();
            bundle.putString("ownedProductJSON", ownedProductJSON);
            bundle.putBoolean("fromB2", fromB2);
            Intent intent = new Intent(activity, classType);
            intent.putExtras(bundle);
            startActivityForResult(intent, 2000);
            activity.overridePendingTransition(R.anim.down_slide_in, R.anim.still);
        }
    }

    /**
     * A zero voltage is skipped as no reading. runOnUiThread runs at once when already on the UI
     * thread, and the icon is made visible in case the layout hid it.
     */
    private void updateBatteryLevelWithVoltage(final double voltage) {
        if (activity != null && voltage != 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    batteryLevel.setVisibility(View.VISIBLE);
                    batteryLevel.setBackground(Resources.smallBatteryIcon(activity, voltage));
                }
            });
        }
    }

    /**
     * alarmTime is in milliseconds. The remaining time is alarm minus now, for example an alarm 90
     * s ahead gives 90000 ms. A past alarm gets 1000 ms so the timer finishes after about a
     * second.
     */
    private CountDownTimer applyAlarmTimer(long alarmTime) {

        Calendar cur_cal = new GregorianCalendar();
        cur_cal.setTimeInMillis(System.currentTimeMillis());

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(alarmTime);

        long millisUntilFinished = cal.getTimeInMillis() - cur_cal.getTimeInMillis();
        if(millisUntilFinished < 0)
            millisUntilFinished = 1000;


        return new CountDownTimer(millisUntilFinished, 1000) {
            // The alarm timer only waits for its end; ticks do nothing.
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // The text is cleared only for non-repeating alarms (interval 0), so a repeating
                // alarm keeps its time shown.
                if (ownedProduct.getIotDevice().getAlarmRepeatInterval() == 0)
                    timerText.setText("");
            }
        }.start();

    }

    private CountDownTimer applyCountDownTimer(int timerExecutionTime) {

        // Seconds since the epoch become milliseconds, minus the current time. For example, an
        // execution time 150 s ahead gives 150000 ms.
        long millisUntilFinished = TimeUnit.SECONDS.toMillis(timerExecutionTime);
        millisUntilFinished -= System.currentTimeMillis();

        // Start a timer...
        return new CountDownTimer(millisUntilFinished, 1000) {

            public void onTick(long millisUntilFinished) {

                // For 125000 ms this gives 125 s, so minute 2 and second 5, shown as "2:05".
                // Minutes are not capped, so 3725 s shows "62:05".
                long second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
                long minute = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) / 60;
                String stringTime = String.format(Locale.getDefault(), "%01d:%02d", minute, second);

                timerText.setText(stringTime);

            }
            public void onFinish() {
                // Marks the timer inactive locally so onResume will not restart it. The text then
                // switches to the alarm time if an alarm is set, or is cleared.
                ownedProduct.getIotDevice().setIsTimerActive(false);

                if(ownedProduct.getIotDevice().getIsAlarmActive()) {
                    Calendar cur_cal = new GregorianCalendar();
                    cur_cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(ownedProduct.getIotDevice().getAlarmTime()));
                    int flags = DateFormat.is24HourFormat(activity) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
                    CharSequence alarmText = DateUtils.formatDateTime(activity, cur_cal.getTimeInMillis(), flags | DateUtils.FORMAT_SHOW_TIME);

                    timerText.setText(alarmText);
                }
                else
                    timerText.setText("");
            }

        }.start();

    }

    /* EVENT BUS */

    @Subscribe
    public void onMQTTConnectSuccess(MQTTConnect.Success event) {

        // Every registered subscriber receives every event, so events for other devices are
        // dropped here.
        if(ownedProduct == null || !event.getDeviceId().equals(ownedProduct.getDeviceId()))
            return;

        SHLog.v(TAG, "onMQTTConnectSuccess: " + event.getDeviceId());

        if (ownedProduct.hasMQTTDevice()) {
            // After connecting, a battery-voltage command is published on the device's command
            // topic, and the state and battery topics are subscribed again.
            SHMQTTManager.sharedManager(getContext()).publish("cmd=set;type=batteryVoltage;value=3", ownedProduct.getIotDevice().commandTopic());
            List<String> topics = new ArrayList<>();
            topics.add(ownedProduct.getIotDevice().stateTopic());
            topics.add(ownedProduct.getIotDevice().nlBatteryVoltageTopic());
            SHMQTTManager.sharedManager(getContext()).subscribeToTopics(topics);
        }

    }
    
    @Subscribe
    public void onGetOwnedProductSuccess(GetOwnedProductEvent.OnLoaded event) {
        SHLog.v(TAG, "onGetOwnedProductSuccess: " + event.getResponse());

        OwnedProduct response = event.getResponse();

        // A response is accepted only if it has an ID, and only when that ID matches the current
        // one or no current ID exists. Only mirrors with an IoT device refresh the battery icon.
        if(response != null && response.getId() != null && (ownedProduct == null || ownedProduct.getId() == null || response.getId().equals(ownedProduct.getId()))) {
            ownedProduct = response;

            if (ownedProduct.getProduct().getProductType() == Product.ProductType.MIRROR && ownedProduct.getIotDevice() != null) {
                updateBatteryLevelWithVoltage(ownedProduct.getIotDevice().getNlBatteryVoltage());
            }
        }
    }
    
    @Subscribe
    public void onGetOwnedProductFailure(GetOwnedProductEvent.OnLoadingError event) {
        // The cast below requires that the host activity is a RootActivity.
        SHLog.e(TAG, "onGetOwnedProductFailure: " + event.getErrorMessage());

        // On error code 3001 for this fragment's product the root activity removes its item.
        if (ownedProduct != null && ownedProduct.getId().equals(event.getOwnedProductId())
                && Resources.parseFailureResponse(event.getErrorMessage(), "code") == 3001)
            ((RootActivity)activity).deleteItemWithOwnedProductId(ownedProduct.getId());
    }

    /**
     * These subscription, publish and connect-failure handlers only log; they change no state.
     */
    @Subscribe
    public void onSubscribeSuccess(MQTTSubscribe.Success event) {
        SHLog.v(TAG, "onSubscribeSuccess: " + event.getStringValue());
    }

    @Subscribe
    public void onSubscribeFailure(MQTTSubscribe.Failure event) {
        SHLog.e(TAG, "onSubscribeFailure: " + event.getError().toString());
    }

    @Subscribe
    public void onPublishSuccess(MQTTPublish.Success event) {
        SHLog.v(TAG, "onPublishSuccess: " + event);
    }

    @Subscribe
    public void onPublishFailure(MQTTPublish.Failure event) {
        SHLog.e(TAG, "onPublishFailure: " + event.getError().toString());
    }

    @Subscribe
    public void onMQTTConnectFailure(MQTTConnect.Failure event) {
        SHLog.e(TAG, "onMQTTConnectFailure: " + event.getError().toString());
    }

    @Subscribe
    public void onMQTTMessageReceived(final MQTTMessageReceived messageReceived) {
        // Bus events can arrive off the main thread, so the work is posted to the main looper. The
        // battery topic is checked before the state topic. A true state body means online, hence
        // the negation.
        if (ownedProduct != null && ownedProduct.hasMQTTDevice() && activity != null) {
            SHLog.i(TAG, "onMQTTMessageReceived: " + messageReceived.toString());
            Handler mainHandler = new Handler(activity.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (messageReceived.getTopic().equals(ownedProduct.getIotDevice().nlBatteryVoltageTopic())) {
                        String body = messageReceived.getBody();
                        double nlBattery = Resources.readBodyFloat(body);
                        updateBatteryLevelWithVoltage(nlBattery);
                    } else if (messageReceived.getTopic().equals(ownedProduct.getIotDevice().stateTopic())) {
                        boolean isOffline = !Resources.readBodyBool(messageReceived.getBody());
                        ownedProduct.getIotDevice().setIsOffline(isOffline);
                        updateTopArea();
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    /**
     * Any exception from reading the device state or loading strings is logged, and the texts keep
     * their previous values.
     */
    private void updateTopArea() {

        try {
            if (ownedProduct.getIotDevice().getIsOffline()) {
                offlineStatus.setText(getString(R.string.offline));
                relink.setText(getString(R.string.relink));
            } else {
                offlineStatus.setText("");
                relink.setText("");
            }
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }

    }

    /**
     * Returns the latest product, which may be one replaced by a REST response, or null if parsing
     * gave none.
     */
    public OwnedProduct getOwnedProduct() {
        return ownedProduct;
    }

    /**
     * The first call creates the ErrorView inside the parent RelativeLayout; later calls reuse it
     * with the new text and show it again. A non-null point shows the pointer there; null hides
     * it.
     */
    private void showPopup(String heading, String message, @Nullable Point point) {
        if(errorDialog == null) {
            RelativeLayout parent = (RelativeLayout) parentView.findViewById(R.id.parent);
            errorDialog = ErrorView.instantiate(activity, heading, message, parent);
        } else {
            errorDialog.setNewMessage(heading, message);
            errorDialog.show();
        }

        if(point != null) {
            errorDialog.setPoint(point);
            errorDialog.showPointer();
        } else {
            errorDialog.hidePointer();
        }
    }

}
