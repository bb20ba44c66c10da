/*
 * Lets the user set an alarm time with a repeat frequency and a 5 to 30 minute countdown timer for
 * one owned device, and keeps that device in step with the screen. onCreate parses the product
 * from the intent, restores any active alarm or pending timer from its device model, and wires the
 * click and touch listeners. Set and cancel actions first change the flags through
 * setIsAlarmActive or setIsTimerOn, then call a display method that starts or cancels the matching
 * CountDownTimer and, when asked to, publishes. publishAlarm and publishTimer both send the shared
 * fields isAlarmActive, secs, repeatFrequency, isTimerActive and executionTime together in one
 * update request on the bus. The bus is registered in onStart and unregistered in onStop, and a
 * successful update response replaces the device model.
 */
package com.norrolor.norrolor.E_Series;

import Tools.SHLog;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.mqtt_events.MQTTPublish;
import com.norrolor.norrolor.net.mqtt_events.MQTTSubscribe;
import com.norrolor.norrolor.net.rest_events.UpdateDeviceEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ClockController extends Activity {

    private static final String TAG="ClockController";

    /**
     * Mirrored into the device model by setIsAlarmActive, and sent in every update request.
     */
    private boolean isAlarmActive;
    private boolean isTimerActive;
    /**
     * Epoch seconds of the next alarm time, computed in setAlarmDisplayOn; a non-repeating alarm
     * zeroes it when it fires.
     */
    private int secs;
    /**
     * 0 never, 1 everyday, 2 weekdays, 3 weekends, as set by the selectFrequency methods; the
     * alarm's onFinish reads it to decide whether to switch the alarm off.
     */
    private int repeatFrequency;
    /**
     * Epoch seconds at which the running timer ends, recomputed on every countdown tick; 0 when no
     * timer is set.
     */
    private int executionTime;
    /**
     * Holds one of two things: the device's stored execution time in epoch seconds while onCreate
     * resumes a timer, or the remaining milliseconds written by each tick. Zero makes
     * setTimerDisplayOn start a fresh countdown from the picker.
     */
    private int currentTimerTime;
    /**
     * Drives the on-screen countdown; replaced each time setTimerDisplayOn runs.
     */
    private CountDownTimer countDownTimer;
    /**
     * Runs until the alarm time is reached; setIsAlarmActive(false) cancels it and drops the
     * reference.
     */
    private CountDownTimer alarmTimer;
    /**
     * Each of these two switchers has a set and an unset panel; the display methods check which
     * panel is current before flipping, so calling them twice in a row does not flip back.
     */
    private ViewSwitcher alarmSetSwitch;
    private ViewSwitcher timerSetSwitch;
    private TimePicker alarmPicker;
    private NumberPicker timerPicker;
    private RelativeLayout repeatMenu;
    private TextView timeText;
    private TextView countDown;
    private TextView setAlarm;
    private TextView cancelAlarm;
    private TextView setTimer;
    private TextView cancelTimer;
    private TextView repeatLabel;
    private LinearLayout repeatContainer;
    private RadioButton neverRadio;
    private RadioButton everydayRadio;
    private RadioButton weekdaysRadio;
    private RadioButton weekendsRadio;
    /**
     * Parsed from the intent extras; its IoT device is the source of the restored state and is
     * written in place by the flag setters.
     */
    private OwnedProduct product;

    /**
     * Assigned in onStart; publishAlarm and publishTimer post through it.
     */
    private Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen is requested before setContentView inflates the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_clock);
        // The screen is only built on a fresh start with a logged-in customer; a recreated
        // instance, or one with no customer, goes to the fallback in the else branch.
        if(savedInstanceState == null && User.getInstance().getCustomer() != null) {
            Bundle bundle = this.getIntent().getExtras();
            // The launching intent must carry the product as JSON under this key.
            String ownedProductJSON = bundle.getString("ownedProductJSON");
            this.product = OwnedProduct.fromJson(ownedProductJSON);
            // Zeroes the flags and stored times before they are restored from the device state
            // below.
            this.resetAlarm();

            final ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
            this.alarmSetSwitch = (ViewSwitcher) findViewById(R.id.alarm_set_switcher);
            this.timerSetSwitch = (ViewSwitcher) findViewById(R.id.timer_set_switcher);
            LinearLayout neverLayout = (LinearLayout) findViewById(R.id.never_layout);
            LinearLayout everydayLayout = (LinearLayout) findViewById(R.id.everyday_layout);
            LinearLayout weekdaysLayout = (LinearLayout) findViewById(R.id.weekdays_layout);
            LinearLayout weekendsLayout = (LinearLayout) findViewById(R.id.weekends_layout);
            neverRadio = (RadioButton) findViewById(R.id.never_radio);
            everydayRadio = (RadioButton) findViewById(R.id.everyday_radio);
            weekdaysRadio = (RadioButton) findViewById(R.id.weekdays_radio);
            weekendsRadio = (RadioButton) findViewById(R.id.weekends_radio);
            final RadioButton alarmOn = (RadioButton) findViewById(R.id.alarm_on);
            final LinearLayout alarm = (LinearLayout) findViewById(R.id.alarm_tab);
            final ImageButton alarmIcon = (ImageButton) findViewById(R.id.alarm_icon);
            final TextView alarmText = (TextView) findViewById(R.id.alarm_text);
            final LinearLayout timer = (LinearLayout) findViewById(R.id.timer_tab);
            final ImageButton timerIcon = (ImageButton) findViewById(R.id.timer_icon);
            final TextView timerText = (TextView) findViewById(R.id.timer_text);
            LinearLayout repeatSection = (LinearLayout) findViewById(R.id.repeat_section);
            this.repeatContainer = (LinearLayout) findViewById(R.id.repeat_container);
            this.countDown = (TextView) findViewById(R.id.count_down);
            this.timeText = (TextView) findViewById(R.id.time_text);
            this.setAlarm = (TextView) findViewById(R.id.set_alarm);
            this.cancelAlarm = (TextView) findViewById(R.id.cancel_alarm);
            this.setTimer = (TextView) findViewById(R.id.set_timer);
            this.cancelTimer = (TextView) findViewById(R.id.cancel_timer);
            this.repeatLabel = (TextView) findViewById(R.id.repeat_label);
            this.repeatMenu = (RelativeLayout) findViewById(R.id.repeat_menu);
            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
            this.timerPicker = (NumberPicker) findViewById(R.id.timer_picker);
            // Blocking descendant focus keeps the picker's text field from taking focus, so values
            // change by scrolling rather than by typing.
            this.timerPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            this.alarmPicker = (TimePicker) findViewById(R.id.alarm_picker);
            this.alarmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The alarm picker follows the phone's 12 or 24 hour setting.
            this.alarmPicker.setIs24HourView(DateFormat.is24HourFormat(this));

            // Each repeat row and its radio button get their own listener instance, and every
            // click publishes the whole alarm state.
            neverLayout.setOnClickListener(checkNeverRadio());
            neverRadio.setOnClickListener(checkNeverRadio());
            everydayLayout.setOnClickListener(checkEverydayRadio());
            everydayRadio.setOnClickListener(checkEverydayRadio());
            weekendsLayout.setOnClickListener(checkWeekendsRadio());
            weekendsRadio.setOnClickListener(checkWeekendsRadio());
            weekdaysLayout.setOnClickListener(checkWeekdaysRadio());
            weekdaysRadio.setOnClickListener(checkWeekdaysRadio());

            // The device stores the alarm as epoch seconds, so it is converted to milliseconds,
            // and only its hour and minute go into the picker. The flag is set first, then
            // setAlarmDisplayOn(false) recomputes secs and restarts the alarm countdown without
            // publishing.
            if(product.getIotDevice().getIsAlarmActive()) {
                Calendar cur_cal = new GregorianCalendar();
                cur_cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(product.getIotDevice().getAlarmTime()));
                this.alarmPicker.setCurrentHour(cur_cal.get(Calendar.HOUR_OF_DAY));
                this.alarmPicker.setCurrentMinute(cur_cal.get(Calendar.MINUTE));
                this.setIsAlarmActive(true);
                this.setAlarmDisplayOn(false);
            }

            // Only resume a timer that is still pending and at most 30 minutes away
            long currentSeconds = System.currentTimeMillis()/1000;
            long MIN_30 = 30*60;
            // Example: with now at 1,000,000 s, an execution time of 1,000,900 s is 15 minutes
            // ahead and is resumed. One of 1,002,000 s is more than 30 minutes ahead and is
            // ignored, and one already past fails the inner check.
            if(product.getIotDevice().getIsTimerActive() && product.getIotDevice().getTimerExecutionTime() < currentSeconds+MIN_30) {
                if(currentSeconds < product.getIotDevice().getTimerExecutionTime()) {
                    // With countDownTimer still null, setTimerDisplayOn passes this epoch-seconds
                    // value to applyCountDownTimer, which turns it into the remaining time: for an
                    // end at 1,000,900 s and now at 1,000,000,000 ms, the countdown is 900,000 ms,
                    // shown as 15:00.
                    this.currentTimerTime = product.getIotDevice().getTimerExecutionTime();
                    // Flips the main switcher to its other page so that the resumed timer's page
                    // is the one on screen.
                    switcher.showNext();
                    this.setIsTimerOn(true);
                    this.setTimerDisplayOn(false);
                }
            }

            // Values other than 1 to 3 leave the radio buttons as the layout sets them; false
            // keeps restoring from publishing.
            int frequency = product.getIotDevice().getAlarmRepeatInterval();
            if(frequency == 1) this.selectFrequencyEveryday(false);
            if(frequency == 2) this.selectFrequencyWeekdays(false);
            if(frequency == 3) this.selectFrequencyWeekends(false);

            // The alarm tab, icon and text share this behaviour: flip the main switcher, then
            // redraw the alarm panel without publishing. When the alarm is active, redrawing also
            // rebuilds the alarm countdown from the picker.
            alarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switcher.showNext();
                    if (isAlarmActive) ClockController.this.setAlarmDisplayOn(false);
                    else ClockController.this.setAlarmDisplayOff(false);
                }
            });

            // Dims the icon while pressed; returning false leaves the event unconsumed, so the
            // click listener still fires.
            alarm.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            alarmIcon.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            alarmIcon.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });


            alarmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SHLog.i(TAG, "onClick: " +
                            switcher.getCurrentView() + "\n" +
                            findViewById(R.id.alarm_selected));
                    switcher.showNext();
                    if (isAlarmActive)
                        ClockController.this.setAlarmDisplayOn(false);
                    else ClockController.this.setAlarmDisplayOff(false);
                }
            });
            alarmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switcher.showNext();
                    if (isAlarmActive) ClockController.this.setAlarmDisplayOn(false);
                    else ClockController.this.setAlarmDisplayOff(false);
                }
            });

            // The flag is set before the display call so that the published update carries active
            // = true.
            this.setAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.setIsAlarmActive(true);
                    ClockController.this.setAlarmDisplayOn(true);
                }
            });
            this.setAlarm.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setAlarm.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            setAlarm.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
            // Cancelling also closes the repeat menu, then publishes the alarm as off.
            this.cancelAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.repeatMenu.setVisibility(View.GONE);
                    ClockController.this.setIsAlarmActive(false);
                    ClockController.this.setAlarmDisplayOff(true);
                }
            });

            this.cancelAlarm.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancelAlarm.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            cancelAlarm.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });

            // Tapping this radio turns the alarm off and publishes, the same as the cancel button
            // but without closing the repeat menu.
            alarmOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.setIsAlarmActive(false);
                    ClockController.this.setAlarmDisplayOff(true);
                }
            });

            // The timer tab flips with showPrevious, the opposite direction to the alarm tab's
            // showNext.
            timer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SHLog.i(TAG, "onClick: " +
                            switcher.getCurrentView() + "\n" +
                            findViewById(R.id.timer_selected));
                    switcher.showPrevious();
                    if (isTimerActive)
                        ClockController.this.setTimerDisplayOn(false);
                    else ClockController.this.setTimerDisplayOff(false);
                }
            });

            timerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switcher.showPrevious();
                    if (isTimerActive) ClockController.this.setTimerDisplayOn(false);
                    else ClockController.this.setTimerDisplayOff(false);
                }
            });

            timerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switcher.showPrevious();
                    if (isTimerActive) ClockController.this.setTimerDisplayOn(false);
                    else ClockController.this.setTimerDisplayOff(false);
                }
            });

            timer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            timerIcon.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            timerIcon.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });

            // Marks the timer active, then starts a countdown for the picked number of minutes and
            // publishes.
            this.setTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.setIsTimerOn(true);
                    ClockController.this.setTimerDisplayOn(true);
                }
            });

            this.setTimer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setTimer.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            setTimer.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });

            // setTimerDisplayOff zeroes currentTimerTime and executionTime, so the published
            // update carries no end time.
            this.cancelTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.setIsTimerOn(false);
                    ClockController.this.setTimerDisplayOff(true);
                }
            });

            this.cancelTimer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancelTimer.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            cancelTimer.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });

            // Opening the repeat section shows the menu and plays a quick slide-in.
            repeatSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.repeatMenu.setVisibility(View.VISIBLE);
                    ClockController.this.repeatMenu.startAnimation(AnimationUtils.loadAnimation(ClockController.this, R.anim.down_slide_in_quick));
                }
            });

            // The menu is hidden 500 ms after the slide-out starts; setting it to GONE at once
            // would cut off the animation.
            this.repeatMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClockController.this.repeatMenu.startAnimation(AnimationUtils.loadAnimation(ClockController.this, R.anim.down_slide_out_quick));
                    ClockController.this.repeatMenu.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClockController.this.repeatMenu.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });

            // Plays the scale animation, then finishes 100 ms later with a slide-down exit
            // transition.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel.startAnimation(AnimationUtils.loadAnimation(ClockController.this, R.anim.scale));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClockController.this.finish();
                            overridePendingTransition(R.anim.still, R.anim.down_slide_out);
                        }
                    }, 100);
                }
            });

            // Swaps between the active and inactive drawables for the length of the press.
            cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancel.setImageDrawable(ContextCompat.getDrawable(ClockController.this, R.drawable.cancel_button_purple_active));
                            break;
                        case MotionEvent.ACTION_UP:
                            cancel.setImageDrawable(ContextCompat.getDrawable(ClockController.this, R.drawable.cancel_button_purple_inactive));
                            break;
                    }
                    return false;
                }
            });

        } else {
            // Taken on recreation or when no customer is logged in; no views or listeners are set
            // up in that case.
            Resources.fallbackToRootActivity(getApplicationContext(),this);
        }
    }

    /**
     * These subscribers only log; they receive events only while the activity is registered
     * between onStart and onStop.
     */
    @Subscribe public void onPublishSuccess(MQTTPublish.Success e){
        SHLog.i(TAG, "onPublishSuccess: " + e);
    }

    @Subscribe public void onPublishFailure(MQTTPublish.Failure e){
        SHLog.e(TAG, "onPublishFailure: " + e.getError().toString());
    }

    @Subscribe public void onSubscribeSuccess(MQTTSubscribe.Success e){
        String response = e.getStringValue();
        SHLog.i(TAG, "onSubscribeSuccess: " + response);
    }

    @Subscribe public void onSubscribeFailure(MQTTSubscribe.Failure e){
        SHLog.e(TAG, "onSubscribeFailure: " + e.getError().toString());
    }

    /**
     * Replaces the device model with the server's copy, so the flag checks in publishAlarm and
     * publishTimer then read the returned state.
     */
    @Subscribe public void onUpdateDeviceSuccess(UpdateDeviceEvent.OnLoaded event) {
        this.product.setIotDevice(event.getResponse());
        SHLog.i(TAG,"onUpdateDeviceSuccess");
    }
    @Subscribe public void onUpdateDeviceFailure(UpdateDeviceEvent.OnLoadingError event) {
        SHLog.e(TAG,"onUpdateDeviceFailure");
    }

    /**
     * Leaves currentTimerTime and both CountDownTimers untouched.
     */
    private void resetAlarm() {
        this.isAlarmActive = false;
        this.isTimerActive = false;
        this.secs = 0;
        this.repeatFrequency = 0;
        this.executionTime = 0;
    }

    /**
     * Shows the set panel, restarts the alarm countdown, computes secs for the next occurrence of
     * the picked time, labels it, swaps the set and cancel buttons, and publishes if asked to.
     */
    private void setAlarmDisplayOn(boolean shouldPublish) {
        View view = findViewById(R.id.alarm_unset);
        // If the unset panel is current, showPrevious brings up the set panel.
        if (this.alarmSetSwitch.getCurrentView().equals(view)) {
            this.alarmSetSwitch.showPrevious();
        }

        int currentHour = this.alarmPicker.getCurrentHour();

        // Any running alarm countdown is cancelled first. applyAlarmTimer returns a timer that is
        // already started, and start() is called on it again here.
        if (this.alarmTimer != null) {
            this.alarmTimer.cancel();
            this.alarmTimer = applyAlarmTimer(currentHour, this.alarmPicker.getCurrentMinute());
            this.alarmTimer.start();
        } else {
            this.alarmTimer = applyAlarmTimer(currentHour, this.alarmPicker.getCurrentMinute());
            this.alarmTimer.start();
        }
        // The calendar keeps the current seconds and milliseconds, because only hour and minute
        // are overwritten. Example: at 22:10:42 with 07:30 picked, today's 07:30:42 is in the
        // past, so the date moves to tomorrow.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, currentHour);
        cal.set(Calendar.MINUTE, this.alarmPicker.getCurrentMinute());
        if (cal.getTimeInMillis() < (System.currentTimeMillis())) {
            cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)+1);
        }

        // Stored as epoch seconds in an int, the unit the update request and the restore in
        // onCreate use.
        this.secs = (int) TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());

        // The label is formatted as a time only, in the phone's 12 or 24 hour style.
        int formatType = DateFormat.is24HourFormat(this) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
        String timeString = DateUtils.formatDateTime(this, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | formatType);
        this.timeText.setText(timeString);
        this.repeatContainer.setVisibility(View.VISIBLE);
        this.setAlarm.setVisibility(View.GONE);
        this.cancelAlarm.setVisibility(View.VISIBLE);

        if(shouldPublish) publishAlarm();
    }

    /**
     * Shows the unset panel, cancels any alarm countdown still referenced, and hides the repeat
     * row.
     */
    private void setAlarmDisplayOff(boolean shouldPublish) {
        View view = findViewById(R.id.alarm_set);
        if (this.alarmSetSwitch.getCurrentView().equals(view)) {
            this.alarmSetSwitch.showNext();
        }

        // setIsAlarmActive(false) has usually already cancelled and dropped alarmTimer, hence the
        // null check.
        if (this.alarmTimer != null) {
            this.alarmTimer.cancel();
        }
        this.repeatContainer.setVisibility(View.GONE);
        this.setAlarm.setVisibility(View.VISIBLE);
        this.cancelAlarm.setVisibility(View.GONE);

        if(shouldPublish) publishAlarm();
    }

    /**
     * Shows the set panel, derives the end time from the picked minutes, and starts or resumes the
     * countdown before the optional publish.
     */
    private void setTimerDisplayOn(boolean shouldPublish) {
        View view = findViewById(R.id.timer_unset);
        if (this.timerSetSwitch.getCurrentView().equals(view))
            this.timerSetSwitch.showNext();
        // The picker shows five labels, and its value is an index into them. Example: value 2
        // selects "15", giving an end time 900 s from now.
        final String[] nums = {"5", "10", "15", "20", "30"};

        this.timerPicker.setDisplayedValues(nums);
        this.timerPicker.setMaxValue(nums.length - 1);
        this.timerPicker.setMinValue(0);
        this.timerPicker.setWrapSelectorWheel(false);
        String min = nums[this.timerPicker.getValue()];

        long endMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Integer.parseInt(min));
        this.executionTime = (int) TimeUnit.MILLISECONDS.toSeconds(endMillis);

        this.setTimer.setVisibility(View.GONE);
        this.cancelTimer.setVisibility(View.VISIBLE);
        // Which countdown starts depends on currentTimerTime. Zero means a fresh countdown of the
        // picked minutes. With an earlier countdown it holds the last tick's remaining
        // milliseconds, so the countdown continues: 125,000 ms left gives a new 125 s countdown,
        // and executionTime stays 0 until the next tick.
        if (this.countDownTimer != null ) {
            this.countDownTimer.cancel();
            if(currentTimerTime == 0){
                this.countDownTimer = applyCountDownTimer(Integer.parseInt(min), TimeUnit.MINUTES);
            } else {
                this.countDownTimer = applyCountDownTimer(currentTimerTime, TimeUnit.MILLISECONDS);
                this.currentTimerTime = 0;
                this.executionTime = 0;
            }
        } else if(currentTimerTime == 0) {
            this.countDownTimer = applyCountDownTimer(Integer.parseInt(min), TimeUnit.MINUTES);
        } else {
            this.countDownTimer = applyCountDownTimer(currentTimerTime, TimeUnit.SECONDS);
            this.currentTimerTime = 0;
        }

        if(shouldPublish) publishTimer();
    }

    /**
     * Shows the unset panel, clears the timer times, resets the picker to the same five choices,
     * cancels any countdown, and publishes if asked to.
     */
    private void setTimerDisplayOff(boolean shouldPublish) {

        View view = findViewById(R.id.timer_set);
        if (this.timerSetSwitch.getCurrentView().equals(view))
            this.timerSetSwitch.showPrevious();
        this.currentTimerTime = 0;
        this.executionTime = 0;
        final String[] nums = {"5", "10", "15", "20", "30"};
        this.timerPicker.setDisplayedValues(nums);
        this.timerPicker.setMaxValue(nums.length - 1);
        this.timerPicker.setMinValue(0);
        this.timerPicker.setWrapSelectorWheel(false);
        this.setTimer.setVisibility(View.VISIBLE);
        this.cancelTimer.setVisibility(View.GONE);
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }

        if(shouldPublish) publishTimer();
    }

    /**
     * Called before one repeat option is checked, so that only one stays checked.
     */
    private void uncheckRadioButtons() {
        this.neverRadio.setChecked(false);
        this.everydayRadio.setChecked(false);
        this.weekdaysRadio.setChecked(false);
        this.weekendsRadio.setChecked(false);
    }

    /**
     * Sends the full alarm and timer state as one update request on the bus. setIsAlarmActive has
     * already written the device flag, so an MQTT false also goes out on the alarm topic whenever
     * the alarm is off at publish time, including repeat changes made while it is off.
     */
    private void publishAlarm(){
        UpdateDeviceEvent.UpdateDeviceOpts opts = new UpdateDeviceEvent.UpdateDeviceOpts(
                this.product.getDeviceId(),
                this.isAlarmActive,
                this.secs,
                this.repeatFrequency,
                this.isTimerActive,
                this.executionTime
        );
        this.bus.post(new UpdateDeviceEvent.OnLoadingStart(opts));
        if(!this.product.getIotDevice().getIsAlarmActive())
            SHMQTTManager.sharedManager(this).publish(false, this.product.getIotDevice().alarmTopic());
    }

    /**
     * Same request as publishAlarm; the MQTT false goes out on the timer topic whenever the
     * device's timer flag is off, as after a cancel or when a countdown ends.
     */
    private void publishTimer(){
        UpdateDeviceEvent.UpdateDeviceOpts opts = new UpdateDeviceEvent.UpdateDeviceOpts(
                this.product.getDeviceId(),
                this.isAlarmActive,
                this.secs,
                this.repeatFrequency,
                this.isTimerActive,
                this.executionTime
        );
        this.bus.post(new UpdateDeviceEvent.OnLoadingStart(opts));
        if(!this.product.getIotDevice().getIsTimerActive())
            SHMQTTManager.sharedManager(this).publish(false, this.product.getIotDevice().timerTopic());
    }

    /**
     * Each selectFrequency method follows the same steps: uncheck all, set the label and the
     * numeric value, check its own radio, and publish when called from a click.
     */
    private void selectFrequencyNever(boolean shouldPublish){
        this.uncheckRadioButtons();
        this.repeatLabel.setText(this.getResources().getString(R.string.repeat_value_never));
        this.repeatFrequency = 0;
        this.neverRadio.setChecked(true);
        if(shouldPublish) publishAlarm();
    }

    private void selectFrequencyEveryday(boolean shouldPublish){
        this.uncheckRadioButtons();
        this.repeatLabel.setText(this.getResources().getString(R.string.repeat_value_everyday));
        this.repeatFrequency = 1;
        this.everydayRadio.setChecked(true);
        if(shouldPublish) publishAlarm();
    }

    private void selectFrequencyWeekdays(boolean shouldPublish){
        this.uncheckRadioButtons();
        this.repeatLabel.setText(this.getResources().getString(R.string.repeat_value_weekdays));
        this.repeatFrequency = 2;
        this.weekdaysRadio.setChecked(true);
        if(shouldPublish) publishAlarm();
    }

    private void selectFrequencyWeekends(boolean shouldPublish){
        this.uncheckRadioButtons();
        this.repeatLabel.setText(this.getResources().getString(R.string.repeat_value_weekends));
        this.repeatFrequency = 3;
        this.weekendsRadio.setChecked(true);
        if(shouldPublish) publishAlarm();
    }

    /**
     * Each call builds a new listener; each listener selects its option with publishing on.
     */
    private View.OnClickListener checkNeverRadio(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClockController.this.selectFrequencyNever(true);
            }
        };
    }

    private View.OnClickListener checkEverydayRadio(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClockController.this.selectFrequencyEveryday(true);
            }
        };
    }

    private View.OnClickListener checkWeekdaysRadio(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClockController.this.selectFrequencyWeekdays(true);
            }
        };
    }

    private View.OnClickListener checkWeekendsRadio(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClockController.this.selectFrequencyWeekends(true);
            }
        };
    }


    /**
     * Builds a countdown to hour:minute today and returns it already started. For example, at
     * 10:00:30 an alarm at 10:05 gives 270,000 ms. A time already past today counts down to that
     * time tomorrow, as setAlarmDisplayOn stores it.
     */
    public CountDownTimer applyAlarmTimer(int hour, int minute){
        // cur_cal is "now"; cal is built from it as today's date at hour:minute with seconds and
        // milliseconds zeroed, unlike the calendar in setAlarmDisplayOn.
        Calendar cur_cal = new GregorianCalendar();
        cur_cal.setTimeInMillis(System.currentTimeMillis());

        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_YEAR, cur_cal.get(Calendar.DAY_OF_YEAR));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, cur_cal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, cur_cal.get(Calendar.MONTH));
        long millisLeft = cal.getTimeInMillis() - cur_cal.getTimeInMillis();
        // Example: at 23:50 with 00:10 picked, today's 00:10 is 85,200,000 ms in the past, so one
        // day is added, giving 1,200,000 ms.
        if(millisLeft < 0){
            cal.add(Calendar.DAY_OF_YEAR, 1);
            millisLeft = cal.getTimeInMillis() - cur_cal.getTimeInMillis();
        }

        // Ticks every second, but onTick does nothing; only onFinish has an effect.
        return new CountDownTimer(millisLeft,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Only a non-repeating alarm is switched off when it fires, locally and without
                // publishing. A repeating alarm keeps its flag, and no next countdown is scheduled
                // here.
                if (repeatFrequency == 0) {
                    ClockController.this.setIsAlarmActive(false);
                    ClockController.this.setAlarmDisplayOff(false);
                    ClockController.this.secs = 0;
                    ClockController.this.repeatContainer.setVisibility(View.GONE);
                    ClockController.this.setAlarm.setVisibility(View.VISIBLE);
                    ClockController.this.cancelAlarm.setVisibility(View.GONE);
                }
            }
        }.start();
    }

    private CountDownTimer applyCountDownTimer(int startTime, TimeUnit unit) {
        // A duration converts to a value smaller than the current epoch milliseconds and is used
        // as is: 15 MINUTES gives a 900,000 ms countdown. An epoch time converts to a larger value
        // and is reduced to the time left.
        long millisLeft = unit.toMillis(startTime);
        // An absolute execution time is turned into the remaining duration
        if(System.currentTimeMillis() < millisLeft){
            millisLeft = millisLeft - System.currentTimeMillis();
        }

        return new CountDownTimer(millisLeft, 1000) {
            @Override
            public void onFinish() {
                // When the countdown ends, the timer panel is flipped and the flag cleared.
                // setTimerDisplayOff(true) then publishes the ended timer, so the device's timer
                // flag is off and the MQTT false goes out.
                ClockController.this.timerSetSwitch.showNext();
                ClockController.this.setIsTimerOn(false);
                ClockController.this.executionTime = 0;
                ClockController.this.currentTimerTime = 0;
                ClockController.this.setTimerDisplayOff(true);
                ClockController.this.setTimer.setVisibility(View.VISIBLE);
                ClockController.this.cancelTimer.setVisibility(View.GONE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Storing the remaining time and the projected end on every tick lets a publish or
                // a tab switch mid-countdown use the current values.
                currentTimerTime = (int)millisUntilFinished;
                executionTime = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() + currentTimerTime);
                // Example: 125,000 ms left gives 2 minutes and 5 seconds, shown as 2:05; minutes
                // have no upper wrap, so 30:00 shows as is.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
                long minutes = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) / 60;
                String stringTime = String.format(Locale.getDefault(),"%01d:%02d", minutes, seconds);
                ClockController.this.countDown.setText(stringTime);
            }
        }.start();
    }

    @Override
    public void onStart() {
        // Analytics are reported on every start. Registering with the bus here pairs with
        // unregistering in onStop; any exception is logged and the activity carries on.
        SHAnalytics.reportMirrorClockSettings();
        try {
            this.bus = APIBus.getInstance();
            this.bus.register(this);
        }catch (Exception e){ SHLog.e(TAG, e.toString()); }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Skipped if the bus was never obtained; an exception on unregister is logged rather than
        // thrown.
        if (this.bus != null) {
            try {
                this.bus.unregister(this);
            }catch (Exception e){ SHLog.e(TAG, e.toString()); }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both countdowns are cancelled so that their callbacks stop touching views after the
        // activity is destroyed.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if(this.alarmTimer != null) {
            this.alarmTimer.cancel();
            this.alarmTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Turning the alarm off cancels and drops alarmTimer, so the next setAlarmDisplayOn builds a
     * fresh one. The device model flag written here is what publishAlarm checks.
     */
    private void setIsAlarmActive(boolean isAlarmActive) {
        this.isAlarmActive = isAlarmActive;
        if(!this.isAlarmActive && this.alarmTimer != null){
            this.alarmTimer.cancel();
            this.alarmTimer = null;
        }
        this.product.getIotDevice().setIsAlarmActive(isAlarmActive);
    }

    /**
     * Only the flags change here; starting and cancelling the countdown is left to the timer
     * display methods.
     */
    private void setIsTimerOn(boolean isTimerActive) {
        this.isTimerActive = isTimerActive;
        this.product.getIotDevice().setIsTimerActive(isTimerActive);
    }
}
