/*
 * Drives a screen that sets a connected device's color temperature and brightness by choosing a
 * place: five built-in presets, an Add tile, Nest cams, or places the user saved from a camera
 * picture. Requests go out as events on the shared Otto bus and come back to the @Subscribe
 * handlers, which rebuild the shared places list and redraw the grid. Live values travel over
 * MQTT: the publish helpers send them, and onMQTTMessageRecieved reads the device's reports back.
 * currentPlace and each place's selected flag hold the selection, and selectPlace is the path that
 * changes it and can publish it. The bus is registered in onCreate, dropped in onStop and
 * registered again in onRestart, and the MQTT topics subscribed in onCreate are released in
 * onDestroy.
 */
package com.norrolor.norrolor.E_Series;

import Tools.BlurBuilder;
import Tools.Exif;
import Tools.SHLog;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.main.SHConfig;
import com.norrolor.norrolor.models.Cache;
import com.norrolor.norrolor.models.CalLUXProfile;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.SavedPlace;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.mqtt_events.MQTTMessageReceived;
import com.norrolor.norrolor.net.mqtt_events.MQTTPublish;
import com.norrolor.norrolor.net.mqtt_events.MQTTSubscribe;
import com.norrolor.norrolor.net.rest_events.CreateSavedPlaceEvent;
import com.norrolor.norrolor.net.rest_events.DeleteNestCamEvent;
import com.norrolor.norrolor.net.rest_events.DeleteSavedPlaceEvent;
import com.norrolor.norrolor.net.rest_events.GetNestCamsEvent;
import com.norrolor.norrolor.net.rest_events.GetSavedPlaceEvent;
import com.norrolor.norrolor.net.rest_events.RefreshNestCamsEvent;
import com.norrolor.norrolor.net.rest_events.UpdateNestCamsEvent;
import com.norrolor.norrolor.net.rest_events.UpdatePresetEvent;
import com.norrolor.norrolor.net.rest_events.UpdateSavedPlaceEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.ErrorView;
import com.norrolor.norrolor.ui.LightSlider;
import com.norrolor.norrolor.ui.SHSurfaceView;
import com.norrolor.norrolor.ui.TextViewPlus;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LightController extends Activity {

    private static final String TAG = "LightController";
    private ImageView capture;
    /**
     * Last captured and transformed camera picture. CameraFinished sets it on its worker thread.
     * Both the temporary place built by Save and the place the server returns on creation take
     * their photo from it.
     */
    private Bitmap cachedSavedPicture;
    /**
     * True from touch-down on the seek bar until one second after release. While it is set,
     * brightnessUpdated ignores brightness values arriving over MQTT, so they don't pull the thumb
     * away from the user's finger.
     */
    private boolean isSliderSliding = false;
    /**
     * Set after a drag publishes a brightness and cleared 100 ms later from a scheduled worker
     * thread, so a drag sends at most one publish per window.
     */
    private boolean isPublishingThrottled = false;
    private RelativeLayout mainView;
    /**
     * Color temperature last reported on the MQTT temperature topic.
     * selectCustomPlaceOncePlacesAndTempReceived compares each place's working color temperature
     * against it with exact float equality.
     */
    private float colorTemp;
    /**
     * Created on the first release of the seek bar. It delays trackingSlideRunnable so the sliding
     * flag clears one second after release, and a new touch cancels a pending clear.
     */
    private Handler stopTrackingSlide;
    private Runnable trackingSlideRunnable;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    private static final int PERMISSION_CODE_CAMERA = 1111;
    /**
     * Cam that a long press asked to start streaming. While it is non-null, update and refresh
     * successes schedule further refreshes. It is cleared once a refresh reports that cam as
     * streaming.
     */
    private NestCam nestCamBeingTurnedOn;
    /**
     * Endpoints of the piecewise slider mapping: slider 0 maps to brightness 10 and slider 100
     * maps to brightness 100.
     */
    private static final float MINIMUM_BRIGHTNESS_SLIDER_VALUE = 10.0f;
    private static final float MAXIMUM_BRIGHTNESS_SLIDER_VALUE = 100.0f;
    private String placeNameText;
    /**
     * Number of Nest cam entries currently in places. Cams sit right after the five presets, so
     * nestCamsCount + 5 is the index of the Add tile, and one past it is where a newly saved place
     * is inserted.
     */
    private int nestCamsCount;
    /**
     * Two-step delete state. The first tap on a delete button only sets this and shows the
     * confirmation text; a second tap while it is true sends the delete. Closing the popup or
     * finishing a delete resets it.
     */
    private boolean deleteConfirmed;
    /**
     * Place whose settings are applied and published. It is assigned in setCurrentPlace, repointed
     * by CreateSavedPlaceSuccess, and cleared by onDeleteSavedPlaceFailure.
     */
    private SavedPlace currentPlace;
    private Customer customer;
    private OwnedProduct product;
    private Bus bus;
    private ActivitySpinner progress;
    private LinearLayout pictureView;
    private RelativeLayout popupView;
    /**
     * True after a tap on the Add tile. It tells the Save button to create a new saved place from
     * opts rather than update currentPlace.
     */
    private boolean addMode;
    /**
     * Gradient sliders that populateViewWithPlace sets from a place's values. User drags go
     * through seekBar instead.
     */
    private LightSlider brightnessSlider;
    private LightSlider temperatureSlider;
    private SeekBar seekBar;
    private RelativeLayout layout;

    /**
     * Popup action buttons. populateViewWithPlace first hides them all and then shows the set that
     * fits the place being displayed.
     */
    private TextViewPlus deleteOne, deleteAll, cancelSave, save;
    private TextView deleteLabel, dummyButton, radioButtonText;
    private TextViewPlus nestButton;
    private GridView placesGridView;
    /**
     * Creation data built by CameraFinished from the captured picture. Save in add mode copies it
     * into a temporary place and into the create request; while it is still null, Save in add mode
     * only closes the popup.
     */
    private CreateSavedPlaceEvent.CreateSavedPlaceOpts opts;

    private EditText enterPlaceName;
    private RadioButton autoBrightness;
    private ImageView imageView;
    private PlacesAdapter placesAdapter;
    private SHSurfaceView surface_view;
    private ErrorView errorDisplay;

    /**
     * The two received flags gate selectCustomPlaceOncePlacesAndTempReceived. Whichever arrives
     * second, the saved-place list or the first temperature report, triggers it, and
     * hasSelectedCustomPlace keeps it from running again.
     */
    private boolean temperatureReceived;
    private boolean placeReceived;
    private boolean hasSelectedCustomPlace;

    private boolean isAutoBrightnessOn;

    /**
     * Written only through setIsDeleting; a successful delete sets it to false.
     */
    private boolean isDeleting;

    /**
     * Backing list for the grid: five presets at indices 0-4, then Nest cams in server order, then
     * the Add tile, then saved places. Handlers rebuild parts of it by place type and then notify
     * the adapter.
     */
    private ArrayList<SavedPlace> places;

    /**
     * Builds the whole screen only on a fresh start with a signed-in customer; otherwise it hands
     * off to Resources.fallbackToRootActivity. Order matters here: the bus is registered before
     * any request is posted, and product is read from the intent before MQTT and the requests use
     * it. places is also filled with presets before the calibration profiles are applied and
     * before the adapter is built on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_light);
        // A non-null savedInstanceState also takes the fallback branch, so a recreated activity is
        // not rebuilt here.
        if (savedInstanceState == null && User.getInstance().getCustomer() != null) {

            try {
                // If getInstance throws, bus stays null and the saved-place request below is
                // skipped. A failing register is only logged.
                bus = APIBus.getInstance();
                bus.register(this);
            } catch(Exception e) {
                SHLog.e(TAG, e.toString());
            }

            mainView = (RelativeLayout) findViewById(R.id.main_view);
            // field for entering the place name
            enterPlaceName = (EditText) findViewById(R.id.enter_place_name);
            seekBar = (SeekBar) findViewById(R.id.seekBar); // make seekbar object
            seekBar.setMax(100); // Sets brightness max value;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { // Register the SeekBar change listener
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags change brightness. Progress set by updateSliderWithValue's
                    // animation arrives with fromUser false and publishes nothing, so device
                    // reports are not echoed back out.
                    if (fromUser && currentPlace != null) {
                        // A drag while auto brightness is on turns it off first, resets every
                        // place's working brightness to its base brightness and tells the device.
                        // The manual value below then replaces the automatic one.
                        if (isAutoBrightnessOn) {
                            setIsAutoBrightness(false);
                            setAutoBrightnessForAllPlaces();
                            publishAutoBrightness();
                        }
                        // The raw 0-100 progress goes through the piecewise mapping, so the
                        // midpoint 50 lands on the current place's calibrated brightness. For
                        // example, with calibrated brightness 60, progress 75 gives 80.
                        float actualProgress = getPublishBrightnessValForSliderVal(progress);
                        currentPlace.setWorkingBrightness((int) actualProgress);
                        // throttle publishing to at most once every 100 ms
                        if (!isPublishingThrottled) {
                            publishBrightnessWithDesired(false);
                            isPublishingThrottled = true;
                            // A new single-thread scheduler is made for each publish and runs the
                            // flag reset once after 100 ms. shutdown still lets that already
                            // scheduled delayed task run, then ends the thread.
                            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
                            Runnable task = new Runnable() {
                                public void run() {
                                    changeIsThrottled(false);
                                }
                            };
                            worker.schedule(task, 100, TimeUnit.MILLISECONDS);
                            worker.shutdown();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (currentPlace != null) {
                        // Cancels a pending clear left over from the previous release, so the flag
                        // can't drop in the middle of a new drag.
                        if (stopTrackingSlide != null) {
                            stopTrackingSlide.removeCallbacks(trackingSlideRunnable);
                        }
                        isSliderSliding = true;
                        SHLog.i(TAG, "onStartTrackingTouch: on");
                    }

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (currentPlace != null) {
                        // The last move may have fallen in the throttle window, so the final
                        // brightness is published on release.
                        publishBrightnessWithDesired(false);
                        // The released value is also saved on the server, routed by place kind.
                        // Saved places are updated by id with their name, Nest cams get a
                        // brightness-type cam update, and presets update the device's profile by
                        // profile id.
                        if (currentPlace.placeType == SavedPlace.placeTypeUndefined) {
                            UpdateSavedPlaceEvent.UpdateSavedPlaceOpts opts = new UpdateSavedPlaceEvent.UpdateSavedPlaceOpts(currentPlace.getId(), currentPlace.getWorkingBrightness(), currentPlace.getName());
                            bus.post(new UpdateSavedPlaceEvent.OnLoadingStart(opts));
                        } else if (currentPlace.placeType == SavedPlace.placeTypeNestCam) {
                            bus.post(new UpdateNestCamsEvent.OnLoadingStart(new UpdateNestCamsEvent.UpdateNestCamsOpts(currentPlace.toNestCam(), NestCam.NestCamUpdateTypeBrightness)));
                        } else {
                            UpdatePresetEvent.UpdatePresetOpts opts = new UpdatePresetEvent.UpdatePresetOpts(product.getDeviceId(), String.valueOf(currentPlace.getProfileId()), currentPlace.getWorkingBrightness());
                            bus.post(new UpdatePresetEvent.OnLoadingStart(opts));
                        }
                        if (stopTrackingSlide == null) {
                            stopTrackingSlide = new Handler();
                        }
                        // isSliderSliding is cleared one second after release, so
                        // brightnessUpdated still ignores brightness messages that arrive within
                        // that second.
                        stopTrackingSlide.postDelayed(trackingSlideRunnable, 1000);

                    }
                }
            });

            trackingSlideRunnable = new Runnable() {
                @Override
                public void run() {
                    resetIsSliderSliding();
                }
            };

            LinearLayout brightnessContainer = (LinearLayout) findViewById(R.id.brightness_container);
            LinearLayout temperatureContainer = (LinearLayout) findViewById(R.id.temperature_container);
            brightnessSlider = new LightSlider(this, brightnessContainer, ContextCompat.getDrawable(this, R.drawable.gradientslider_grayscale));
            temperatureSlider = new LightSlider(this, temperatureContainer, ContextCompat.getDrawable(this, R.drawable.gradientslider_color));

            deleteOne = (TextViewPlus) findViewById(R.id.delete_one);
            deleteAll = (TextViewPlus) findViewById(R.id.delete_all);
            cancelSave = (TextViewPlus) findViewById(R.id.cancelSave);
            save = (TextViewPlus) findViewById(R.id.save);
            deleteLabel = (TextView) findViewById(R.id.delete_label);
            dummyButton = (TextView) findViewById(R.id.dummy_button);
            nestButton = (TextViewPlus) findViewById(R.id.open_nest_app);

            getWindow().setFormat(PixelFormat.TRANSLUCENT);

            // making the surface view square
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Side length for the camera container and the image is the display width minus 2
            // pixels. For example, a display 1080 pixels wide gives 1078 by 1078.
            int square = size.x - 2;

            layout = (RelativeLayout) findViewById(R.id.container);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(square, square);
            layout.setLayoutParams(params);

            imageView = (ImageView) findViewById(R.id.image);
            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            imageParams.height = square;
            imageParams.width = square;

            Bundle b = getIntent().getExtras();
            // The owned product arrives as JSON in the ownedProductJSON extra. Every MQTT topic
            // and server request on this screen is derived from it.
            product = OwnedProduct.fromJson(b.getString("ownedProductJSON"));
            customer = User.getInstance().getCustomer();
            // MQTT topic subscribe and connect
            SHMQTTManager.sharedManager(this).connectForDevice(product.getIotDevice());

            // These three topics are the ones onMQTTMessageRecieved handles and onDestroy
            // unsubscribes.
            List<String> topics = new ArrayList<String>();
            topics.add(product.getIotDevice().colorTemperatureTopic());
            topics.add(product.getIotDevice().brightnessTopic());
            topics.add(product.getIotDevice().autoBrightnessTopic());
            SHMQTTManager.sharedManager(this).subscribeToTopics(topics);

            if (bus != null) {
                bus.post(new GetSavedPlaceEvent.OnLoadingStart(product.getId()));
            }
            // Both Nest calls do nothing unless the customer holds a nest OAuth token.
            getNestCams();
            refreshNestCams();

            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scale animation plays first, and the 100 ms delay lets it show. The
                    // activity then closes with a slide-down transition.
                    cancel.startAnimation(AnimationUtils.loadAnimation(LightController.this, R.anim.scale));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            finish();
                            overridePendingTransition(R.anim.still, R.anim.down_slide_out);
                        }
                    }, 100);

                }
            });

            cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Swaps the button image between pressed and released states. Returning false
                    // leaves the event unconsumed, so the click listener still receives the tap.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancel.setImageDrawable(ContextCompat.getDrawable(LightController.this, R.drawable.cancel_button_purple_active));
                            break;
                        case MotionEvent.ACTION_UP:
                            cancel.setImageDrawable(ContextCompat.getDrawable(LightController.this, R.drawable.cancel_button_purple_inactive));
                            break;
                    }
                    return false;
                }
            });

            // This order sets indices that other code relies on: presets at 0-4 and the Add tile
            // at 5. Nest cams are later inserted from index 5 onward, which pushes the Add tile to
            // the right.
            places = new ArrayList<SavedPlace>();
            places.add(new SavedPlace(this, SavedPlace.placeTypeSunLight));
            places.add(new SavedPlace(this, SavedPlace.placeTypeOvercast));
            places.add(new SavedPlace(this, SavedPlace.placeTypeRestaurant));
            places.add(new SavedPlace(this, SavedPlace.placeTypeCandlelit));
            places.add(new SavedPlace(this, SavedPlace.placeTypeOffice));
            places.add(new SavedPlace(this, SavedPlace.placeTypeAdd));

            // A calibration profile whose id string equals a preset's profile id sets both that
            // preset's base and working brightness. Places without a matching profile keep their
            // defaults.
            if (product.getIotDevice().getCalLUXProfiles() != null) {
                for (SavedPlace place : places) {
                    for (CalLUXProfile profile : product.getIotDevice().getCalLUXProfiles()) {
                        if (String.valueOf(place.getProfileId()).equals(profile.getProfileId())) {
                            place.setBrightness((int) profile.getBrightness());
                            place.setWorkingBrightness((int) profile.getBrightness());
                        }
                    }
                }
            }

            RelativeLayout autoBrightnessContainer = (RelativeLayout) findViewById(R.id.auto_brightness_container);
            autoBrightness = (RadioButton) findViewById(R.id.auto_brightness);
            radioButtonText = (TextView) findViewById(R.id.radio_button_text);
            capture = (ImageView) findViewById(R.id.capture);


            enterPlaceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The animation runs applyTransformation on every frame and re-applies the
                    // margins. interpolatedTime adds less than one pixel, so the lift is the field
                    // height plus 200 dp; for example, a 100 px field at density 2 moves the popup
                    // up by 500 px.
                    if (hasFocus == true) {

                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        // slide the popup up while the name field has focus
                        popupView.clearAnimation();
                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) popupView.getLayoutParams());
                                mlp.setMargins(0,
                                        -(int) (enterPlaceName.getHeight() + getResources().getDisplayMetrics().density * 200.0f + interpolatedTime),
                                        0,
                                        (int) (enterPlaceName.getHeight() + getResources().getDisplayMetrics().density * 200.0f + interpolatedTime) );
                                popupView.setLayoutParams(mlp);
                                popupView.requestLayout();
                            }
                        };
                        a.setDuration(250);
                        popupView.setAnimation(a);
                    }

                }
            });

            enterPlaceName.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {

                    boolean handled = false;
                    // Only the Done key is consumed. Other actions return false, so the default
                    // handling runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // slide the popup back down when leaving the name field
                        popupView.clearAnimation();
                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                // Each frame just resets the margins to zero, so the popup returns
                                // to its normal position whatever the interpolated time is.
                                resetPopupMargins();
                            }
                        };
                        a.setDuration(250);
                        popupView.setAnimation(a);
                        enterPlaceName.clearFocus();
                        hideKeyboard();
                        handled = true;
                    }
                    return handled;
                }
            });

            enterPlaceName.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit stores the name for Save and swaps the delete controls for Save and
                    // Cancel. The visibility checks turn repeat keystrokes into no-ops.
                    placeNameText = s.toString();
                    if (cancelSave.getVisibility() != View.VISIBLE) {
                        cancelSave.setVisibility(View.VISIBLE);
                        deleteLabel.setVisibility(View.GONE);
                        deleteOne.setVisibility(View.GONE);
                        dummyButton.setVisibility(View.GONE);
                    }
                    if (save.getVisibility() != View.VISIBLE) {
                        save.setVisibility(View.VISIBLE);
                        deleteLabel.setVisibility(View.GONE);
                        deleteOne.setVisibility(View.GONE);
                        dummyButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The adapter is built on the same places list, so handlers change the list and then
            // call notifyDataSetChanged.
            placesAdapter = new PlacesAdapter(this, places);
            placesGridView = (GridView) findViewById(R.id.place_grid_view);
            popupView = (RelativeLayout) findViewById(R.id.place_details);
            pictureView = (LinearLayout) findViewById(R.id.add_place);

            placesGridView.setAdapter(placesAdapter);
            placesGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

                    // The action runs 200 ms later so the scale animation shows first. A long
                    // press on the Add tile does nothing after the animation.
                    v.startAnimation(AnimationUtils.loadAnimation(LightController.this, R.anim.scale));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            SavedPlace place = (SavedPlace) placesAdapter.getItem(position);

                            if (place.placeType != SavedPlace.placeTypeAdd) {

                                // A long press on a cam opens the status popup. A streaming cam
                                // just gets a refresh. An online cam that isn't streaming is asked
                                // to stream and is remembered in nestCamBeingTurnedOn, which
                                // drives the polling in refreshNestCamsSuccess. An offline cam
                                // gets only the popup.
                                if (place.placeType == SavedPlace.placeTypeNestCam) {
                                    NestCam cam = place.toNestCam();
                                    showStatusPopupForNestCam(cam);

                                    if (cam.isStreaming()) {
                                        // make sure everything is up to date
                                        refreshNestCams();
                                    } else if (cam.isOnline()) {
                                        // ask the cam to start streaming
                                        bus.post(new UpdateNestCamsEvent.OnLoadingStart(new UpdateNestCamsEvent.UpdateNestCamsOpts(cam, NestCam.NestCamUpdateTypeStreamingStatus)));
                                        nestCamBeingTurnedOn = cam;
                                    }
                                }
                                // Selection is cleared on every item before selectPlace marks the
                                // chosen one, so only one tile shows as selected. The details
                                // popup then opens in edit mode, showing delete controls rather
                                // than save.
                                for (int i = 0; i < placesAdapter.getCount(); i++) {
                                    SavedPlace p = (SavedPlace) placesAdapter.getItem(i);
                                    p.selected = false;
                                }
                                selectPlace(place, true);
                                populateViewWithPlace(place, false);
                            }
                        }
                    }, 200);
                    return false;
                }

            });

            placesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Every tap sets result code 4000 with showReview true for the caller before
                    // acting on the tile.
                    Intent intent = new Intent();
                    intent.putExtra("showReview", true);
                    setResult(4000, intent);
                    SavedPlace place = places.get(position);
                    // A tap on Add enters add mode but opens the capture panel only when the
                    // camera permission is already held. Otherwise the permission request starts,
                    // and its result handler only prepares the camera.
                    if (place.placeType == SavedPlace.placeTypeAdd) {
                        addMode = true;
                        if (checkOrRequestCameraPermission()) {
                            initCamera();
                            populateViewWithPlace(place, false);
                        }
                    } else {
                        // A tap on any other tile leaves add mode, moves the selection and,
                        // through selectPlace, publishes the place's color temperature and
                        // brightness.
                        addMode = false;
                        for (int i = 0; i < placesAdapter.getCount(); i++) {
                            SavedPlace p = (SavedPlace) placesAdapter.getItem(i);
                            p.selected = false;
                        }
                        selectPlace(place, true);
                    }
                }
            });

            autoBrightnessContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle order: flip the flag, reset every place's working brightness to
                    // match, tell the device the new mode, publish the brightness (also on the
                    // desired topic when turning on), then animate the slider.
                    setIsAutoBrightness(!isAutoBrightnessOn);
                    setAutoBrightnessForAllPlaces();
                    publishAutoBrightness();
                    publishBrightnessWithDesired(true);
                    updateSlider();

                }
            });


            capture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CameraFinished stops this spinner once a captured picture has been
                    // processed.
                    showLoadingSpinner();
                    surface_view.captureImage();
                }
            });

            // One detector serves both panels. Their touch listeners return true, so every touch
            // on them is consumed and fed to PanGestureListener.
            final GestureDetector detector = new GestureDetector(this, new PanGestureListener());

            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return true;
                }
            });

            pictureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return true;
                }
            });


            // buttons fade on touch
            deleteOne.applyFade(R.color.sh_white, R.color.sh_white_quarter_transparent, deleteOneButtonPressed());
            deleteAll.applyFade(R.color.sh_white, R.color.sh_white_quarter_transparent, deleteAllButtonPressed());
            save.applyFade(R.color.sh_white, R.color.sh_white_quarter_transparent, saveButtonPressed());
            cancelSave.applyFade(R.color.sh_white, R.color.sh_white_quarter_transparent, cancelButtonPressed());
            nestButton.applyFade(R.color.sh_white, R.color.sh_white_quarter_transparent, nestButtonPress());
        } else {
            Resources.fallbackToRootActivity(getApplicationContext(), this);
        }
    }

    /**
     * Release opens the Nest video URL of currentPlace through Resources.OpenAppIntent.
     * populateViewWithPlace shows this button only when Resources.canOpenApp accepts that intent.
     */
    private TextViewPlus.Action nestButtonPress() {
        return new TextViewPlus.Action() {

            @Override
            public void up() {
                startActivity(Resources.OpenAppIntent(currentPlace.toNestCam().getVideoUrl()));
            }

            @Override
            public void down() {

            }
        };
    }

    /**
     * checks for camera permission and requests on M and above.
     * returns true for granted
     */
    private boolean checkOrRequestCameraPermission() {
        // Below Android M the permission comes with installation, so the method returns true
        // without checking. On M and above it returns false while the request dialog is pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CODE_CAMERA);
                return false;
            }
        }
        return true;
    }

    /**
     * Only the camera request code is handled. On a grant only initCamera runs; the capture panel
     * opens on the next tap of the Add tile, when the permission check passes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the camera surface once, centred and filling the square container; later calls reuse
     * it. populateViewWithPlace calls restartCamera on it for newly captured places, so it must
     * exist by then.
     */
    private void initCamera() {
        if (surface_view == null) {
            surface_view = new SHSurfaceView(LightController.this);
            surface_view.setActivity(LightController.this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            surface_view.setLayoutParams(lp);
            layout.addView(surface_view);
        }
    }

    /**
     * Result of the initial fetch. Cams are merged without overwriting image URLs that are already
     * cached.
     */
    @Subscribe
    public void getNestCamsSuccess(GetNestCamsEvent.OnLoaded event) {
        SHLog.i(TAG, "getNestCamsSuccess: " + event.getResponse());
        reloadNestCams(event.getResponse(), false);
    }

    /**
     * A failed fetch shows the authorization or link error chosen by the response code. It then
     * removes the nest token and every cam tile.
     */
    @Subscribe
    public void getNestCamsFailure(GetNestCamsEvent.OnLoadingError event) {
        SHLog.e(TAG, "getNestCamsFailure: " + event.getErrorMessage());
        showUnauthorizedNestCamPopup(event.getCode());
        nestDeauthorized();
    }

    /**
     * Refresh results overwrite cached image URLs and update the status popup while it shows a
     * cam. The loop then checks whether the cam being turned on now streams: if so, polling stops;
     * otherwise another refresh is posted after 5 seconds.
     */
    @Subscribe
    public void refreshNestCamsSuccess(RefreshNestCamsEvent.OnLoaded event) {
        SHLog.i(TAG, "refreshNestCamsSuccess: " + event.getResponse());
        reloadNestCams(event.getResponse(), true);
        if (popupView.getVisibility() == View.VISIBLE && currentPlace.placeType == SavedPlace.placeTypeNestCam) {
            showStatusPopupForNestCam(currentPlace.toNestCam());
        }
        // keep polling until the cam being turned on reports that it is streaming
        for (SavedPlace place : places) {
            if (nestCamBeingTurnedOn == null) {
                break;
            }
            if (place.placeType == SavedPlace.placeTypeNestCam) {
                NestCam nestCam = place.toNestCam();
                if (nestCam.getNestCamId().equals(nestCamBeingTurnedOn.getNestCamId()) && nestCam.isStreaming()) {
                    nestCamBeingTurnedOn = null;
                    return;
                }
            }
        }
        if (nestCamBeingTurnedOn != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshNestCams();
                }
            }, 5000);
        }
    }

    /**
     * While polling for a cam being turned on, the error popup is not shown, but the token and the
     * cam tiles are still removed.
     */
    @Subscribe
    public void refreshNestCamsFailure(RefreshNestCamsEvent.OnLoadingError event) {
        SHLog.e(TAG, "refreshNestCamsFailure: " + event.getErrorMessage());
        if (nestCamBeingTurnedOn == null) {
            showUnauthorizedNestCamPopup(event.getCode());
        }
        nestDeauthorized();
    }

    /**
     * Replaces the list entry whose id matches the updated cam with a freshly converted place; the
     * grid is not notified here. During turn-on polling, a refresh follows after 3 seconds.
     */
    @Subscribe
    public void updateNestCamsSuccess(UpdateNestCamsEvent.OnLoaded event) {
        SHLog.i(TAG, "updateNestCamsSuccess: " + event.getResponse());
        NestCam updatedCam = event.getResponse();
        for (SavedPlace place : places) {
            SavedPlace refreshedPlace = updatedCam.toSavedPlace(this);
            // isSavedPlaceOrNestCam limits the id comparison to saved places and cams, so presets
            // and the Add tile are skipped.
            if (place.isSavedPlaceOrNestCam() && place.getId().equals(refreshedPlace.getId())) {
                places.set(places.indexOf(place), refreshedPlace);
                break;
            }
        }
        if (nestCamBeingTurnedOn != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshNestCams();
                }
            }, 3000);
        }
    }

    /**
     * Update and delete outcomes all fall back to a full cam fetch, so the tiles match the server.
     */
    @Subscribe
    public void updateNestCamsFailure(UpdateNestCamsEvent.OnLoadingError event) {
        SHLog.e(TAG, "updateNestCamsFailure: " + event.getErrorMessage());
        getNestCams();
    }

    @Subscribe
    public void deleteNestCamsSuccess(DeleteNestCamEvent.OnLoaded event) {
        SHLog.i(TAG, "deleteNestCamsSuccess: " + event.getResponse());
        getNestCams();
    }

    @Subscribe
    public void deleteNestCamsFailure(DeleteNestCamEvent.OnLoadingError event) {
        SHLog.e(TAG, "deleteNestCamsFailure: " + event.getErrorMessage());
        getNestCams();
    }

    /**
     * Finds the temporary place that Save added, matched by name, and swaps in the server's place.
     * The selection, the captured photo and the saved-place type are kept. Save is made clickable
     * again and the spinner stopped even when no name matches.
     */
    @Subscribe
    public void CreateSavedPlaceSuccess(CreateSavedPlaceEvent.OnLoaded event) {
        SHLog.i(TAG, "CreateSavedPlaceSuccess: " + event.getResponse());
        save.setClickable(true);
        SavedPlace newPlace = event.getResponse();
        for (int i = 0; i < placesAdapter.getCount(); i++) {
            SavedPlace place = (SavedPlace) placesAdapter.getItem(i);
            // Check if there is a match with current places
            if (newPlace.getName().equals(place.getName())) {
                // currentPlace is repointed only if the temporary place was the selected one, so
                // later brightness publishes and updates use the server's id.
                if (place.getName().equals(currentPlace.getName()) && currentPlace.selected) {
                    newPlace.selected = true;
                    currentPlace = newPlace;
                }
                newPlace.setPhoto(cachedSavedPicture);
                newPlace.placeType = SavedPlace.placeTypeUndefined;
                newPlace.update();
                places.set(i, newPlace);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        placesAdapter.notifyDataSetChanged();
                        placesGridView.invalidateViews();
                    }
                });
                break;
            }
        }
        if (progress != null) {
            progress.stopAnimation();
        }
    }

    /**
     * On failure the temporary place stays until the saved-place list is fetched again; that
     * fetch's success handler replaces all saved places.
     */
    @Subscribe
    public void CreateSavedPlaceFailure(CreateSavedPlaceEvent.OnLoadingError event) {
        SHLog.e(TAG, "SAVEDPLACE EVENT failed" + event.getErrorMessage());
        save.setClickable(true);
        bus.post(new GetSavedPlaceEvent.OnLoadingStart(product.getId()));
    }

    /**
     * Replaces every saved-place entry. The old ones are collected first and removed afterwards,
     * since removing inside the indexed loop would shift the indices. Server places are appended
     * at the end and marked as saved type, which also drops any temporary place that Save added.
     */
    @Subscribe
    public void getSavedPlaceSuccess(final GetSavedPlaceEvent.OnLoaded event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SHLog.i(TAG, "Get SAVEDPLACE EVENT");
                placeReceived = true;
                ArrayList<SavedPlace> temp = new ArrayList<>();
                for (int i = 0; i < places.size(); i++) {
                    SavedPlace place = places.get(i);
                    if (place.placeType == SavedPlace.placeTypeUndefined) {
                        temp.add(place);
                    }
                }
                for (SavedPlace p : temp) {
                    places.remove(p);
                }
                List<SavedPlace> savedPlaces = event.getResponse();
                for (SavedPlace place : savedPlaces) {
                    place.update();
                    place.placeType = SavedPlace.placeTypeUndefined;
                    places.add(place);
                }
                placesAdapter.notifyDataSetChanged();
                placesGridView.invalidateViews();
                // If the first temperature report has already arrived, this list completes the
                // pair, so the one-time initial selection runs now.
                if (temperatureReceived == true && placeReceived == true && hasSelectedCustomPlace == false) {
                    selectCustomPlaceOncePlacesAndTempReceived();
                }
            }
        });
    }

    /**
     * When nothing is selected yet, the first preset becomes current so the slider and publish
     * code have a place to work with. setCurrentPlace does not set its selected flag in this case.
     */
    @Subscribe
    public void getSavedPlaceFailure(GetSavedPlaceEvent.OnLoadingError event) {
        SHLog.e(TAG, "event " + event.getErrorMessage());
        showUnauthorizedNestCamPopup(event.getCode());
        if (currentPlace == null) {
            setCurrentPlace(places.get(0));
        }
    }

    /**
     * Stores the server's new base brightness on the first place whose profile id matches; working
     * brightness is left unchanged.
     */
    @Subscribe
    public void onUpdateSavedPresetSuccess(UpdatePresetEvent.OnLoaded event) {
        SHLog.i(TAG, "onUpdateSavedPresetSuccess: ");
        SavedPlace response = event.getResponse();
        for (SavedPlace preset : places) {
            if (response.getProfileId() == preset.getProfileId()) {
                preset.setBrightness((int) response.getBrightness());
                break;
            }
        }
    }

    @Subscribe
    public void onUpdateSavedPresetFailure(UpdatePresetEvent.OnLoadingError event) {
        SHLog.e(TAG, "onUpdateSavedPresetFailure: ");
    }

    /**
     * Applies the server's brightness and name to the place with the same id, and makes Save
     * clickable again.
     */
    @Subscribe
    public void onUpdateSavedPlaceSuccess(final UpdateSavedPlaceEvent.OnLoaded event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SHLog.i(TAG, "onUpdateSavedPlaceSuccess: ");
                save.setClickable(true);
                SavedPlace response = event.getResponse();
                for (SavedPlace place : places) {
                    if (response.getId().equals(place.getId())) {
                        place.setBrightness((int) response.getBrightness());
                        place.setName(response.getName());
                        placesAdapter.notifyDataSetChanged();
                        placesGridView.invalidateViews();
                        break;
                    }
                }
            }
        });
    }

    /**
     * A failed update fetches the saved places again, so the list reflects the server.
     */
    @Subscribe
    public void onUpdateSavedPlaceFailure(UpdateSavedPlaceEvent.OnLoadingError event) {
        SHLog.e(TAG, "onUpdateSavedPlaceFailure");
        bus.post(new GetSavedPlaceEvent.OnLoadingStart(product.getId()));
    }

    /**
     * Makes both delete buttons clickable again, resets the two-step delete state and fetches the
     * saved places again.
     */
    @Subscribe
    public void onDeleteSavedPlaceSuccess(DeleteSavedPlaceEvent.OnLoaded event) {
        SHLog.i(TAG, "onDeleteSavedPlaceSuccess");
        deleteOne.setClickable(true);
        deleteAll.setClickable(true);
        deleteConfirmed = false;
        setIsDeleting(false);

        bus.post(new GetSavedPlaceEvent.OnLoadingStart(product.getId()));
    }


    /**
     * On failure the selection is dropped, and the first preset is selected and published again.
     * The place was already removed from places when the delete was sent.
     */
    @Subscribe
    public void onDeleteSavedPlaceFailure(DeleteSavedPlaceEvent.OnLoadingError event) {
        SHLog.e(TAG, "onDeleteSavedPlaceFailure: " + event.getErrorMessage());
        currentPlace = null;
        deleteOne.setClickable(true);
        deleteAll.setClickable(true);
        deleteConfirmed = false;
        revertToDefaultSetting();
    }

    /**
     * Empty bodies and the literal "ascii: " body are ignored. The rest is posted to the main
     * looper because it updates views, and the topic decides which updater runs.
     */
    @Subscribe
    public void onMQTTMessageRecieved(final MQTTMessageReceived messageReceived) {
        if (!messageReceived.getBody().equals("") && !messageReceived.getBody().equals("ascii: ")) {
            Handler mainHandler = new Handler(this.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // Color_tempeature
                    if (messageReceived.getTopic().equals(product.getIotDevice().colorTemperatureTopic())) {
                        SHLog.i(TAG, product.getIotDevice().colorTemperatureTopic() + " " + messageReceived.getBody());
                        // Reported temperature can change the selection. Reported brightness only
                        // moves the slider.
                        float temperature = Resources.readBodyFloat(messageReceived.getBody());
                        temperatureUpdated(temperature);
                    }
                    // brightness
                    if (messageReceived.getTopic().equals(product.getIotDevice().brightnessTopic())) {
                        SHLog.i(TAG, product.getIotDevice().brightnessTopic() + " " + messageReceived.getBody());
                        float brightness = Resources.readBodyFloat(messageReceived.getBody());
                        brightnessUpdated((int) brightness);
                    }
                    //auto_brightness
                    if (messageReceived.getTopic().equals(product.getIotDevice().autoBrightnessTopic())) {
                        SHLog.i(TAG, product.getIotDevice().autoBrightnessTopic() + " " + messageReceived.getBody());
                        boolean autoBrightness = Resources.readBodyBool(messageReceived.getBody());
                        // Only the local flag and toggle text change. Nothing is published back,
                        // so a device report is not echoed.
                        setIsAutoBrightness(autoBrightness);
                    }

                }
            };
            mainHandler.post(myRunnable);
        }
    }

    @Subscribe
    public void onPublishSuccess(MQTTPublish.Success event) {
        SHLog.i(TAG, "onPublishSuccess: " + event);
    }

    @Subscribe
    public void onPublishFailure(MQTTPublish.Failure event) {
        SHLog.e(TAG, "onPublishFailure: " + event.getError().toString());

    }

    @Subscribe
    public void onSubscribeSuccess(MQTTSubscribe.Success event) {
        String response = event.getStringValue();
        SHLog.i(TAG, "onSubscribeSuccess: " + response);
    }

    @Subscribe
    public void onSubscribeFailure(MQTTSubscribe.Failure event) {
        SHLog.e(TAG, "onSubscribeFailure: " + event.getError().toString());
    }

    /**
     * Public entry for the Nest link notice. The title and text depend on whether any cams were
     * loaded, and a non-null pointer shows the arrow at that point.
     */
    public void showNestLinkedPopup(@Nullable Point pointer) {
        if (errorDisplay != null) {
            errorDisplay.hide();
        }
        String title;
        if (nestCamsCount > 0) {
            title = getString(R.string.linked_with_nest_title);
        } else {
            title = getString(R.string.oops);
        }
        showNestErrorView(title, nestCamsCount > 0 ? getString(R.string.linked_with_nest) : getString(R.string.nest_cam_not_found), pointer);
    }

    /**
     * Offline takes precedence over paused. A streaming cam just hides any message that is
     * showing.
     */
    private void showStatusPopupForNestCam(NestCam cam) {
        if (!cam.isOnline()) {
            if (errorDisplay != null) {
                errorDisplay.hide();
            }
            showNestErrorView(getResources().getString(R.string.nest_cam_offline), getResources().getString(R.string.nest_cam_connect_directions), null);
        } else if (!cam.isStreaming()) {
            if (errorDisplay != null) {
                errorDisplay.hide();
            }
            showNestErrorView(getResources().getString(R.string.nest_cam_paused), getResources().getString(R.string.nest_cam_paused_directions), null);
        } else {
            if (errorDisplay != null) {
                errorDisplay.hide();
            }
        }
    }

    /**
     * 401 is the HTTP Unauthorized status and selects the not-authorized text; any other code
     * shows the generic link error.
     */
    private void showUnauthorizedNestCamPopup(int code) {
        if (errorDisplay != null) {
            errorDisplay.hide();
        }
        boolean isAuthorizedError = 401 == code;
        showErrorView(getString(R.string.oops), isAuthorizedError ? getString(R.string.nest_cam_not_authorized) : getString(R.string.link_with_nest_error), null);
    }

    /**
     * Rebuilds the cam section of places on the UI thread; a null list changes nothing. Old cam
     * tiles are removed from the end backwards, then each cam is inserted at nestCamsCount + 5,
     * keeping server order after the presets. For example, three cams take indices 5, 6 and 7, and
     * the Add tile moves to 8.
     */
    private void reloadNestCams(final List<NestCam> newNestCams, final boolean refreshed) {
        if (newNestCams != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nestCamsCount = 0;
                    if (places != null) {
                        for (int i = places.size() - 1; i >= 0; i--) {
                            SavedPlace place = places.get(i);
                            if (place.placeType == SavedPlace.placeTypeNestCam) {
                                places.remove(place);
                            }
                        }
                    }
                    for (NestCam cam : newNestCams) {
                        String cacheKey = cam.getNestCamDeviceId();
                        // Cached image URLs are keyed by device id. An initial fetch fills only
                        // missing entries; a refresh overwrites them.
                        if (refreshed || Cache.nestCamPreviewUrls.get(cacheKey) == null) {
                            Cache.nestCamPreviewUrls.put(cacheKey, cam.getPreviewImageUrl());
                        }
                        if (refreshed || Cache.nestCamThumbnailUrls.get(cacheKey) == null) {
                            Cache.nestCamThumbnailUrls.put(cacheKey, cam.getThumbnailImageUrl());
                        }
                        SavedPlace place = cam.toSavedPlace(LightController.this);
                        places.add(nestCamsCount + 5, place);
                        // The new tile copies the selection from currentPlace by cam id, because
                        // the rebuilt entries are new objects.
                        if (currentPlaceIsNestCam()) {
                            place.selected = currentPlace.toNestCam().getNestCamId().equals(place.toNestCam().getNestCamId());
                        }
                        nestCamsCount++;
                        // For the selected cam, selectPlace publishes only when this is a refresh
                        // and the cam is streaming. The details view is refreshed with the flag
                        // that leaves the popup open or closed as it was.
                        if (place.selected && currentPlaceIsNestCam()) {
                            selectPlace(place, refreshed && cam.isStreaming());
                            populateViewWithPlace(true, place, true);
                        } else if (place.selected && currentPlaceIsNotNestCam()) {
                            // there's only one selected state, and the current place is not a nest cam.
                            // if they have cams and then remove them, this might still be true.
                            place.selected = false;
                        }
                    }
                    // The first time no cams are found, the Nest notice is shown once and the
                    // tutorial key is marked done.
                    if (!Resources.isTutorialCompleted(LightController.this, Resources.TUTORIAL_NEST_MISSING_KEY) && nestCamsCount == 0) {
                        showNestLinkedPopup(null);
                        Resources.completeTutorial(LightController.this, Resources.TUTORIAL_NEST_MISSING_KEY);
                    }
                    placesAdapter.notifyDataSetChanged();
                    placesGridView.invalidateViews();
                }
            });
        }
    }

    private boolean currentPlaceIsNestCam() {
        return currentPlace != null && currentPlace.placeType == SavedPlace.placeTypeNestCam;
    }

    private boolean currentPlaceIsNotNestCam() {
        return currentPlace != null && currentPlace.placeType != SavedPlace.placeTypeNestCam;
    }

    /**
     * Both requests need a nest OAuth token; without one nothing is posted.
     */
    private void getNestCams() {
        if (customer != null && customer.oAuthTokenForService("nest") != null) {
            bus.post(new GetNestCamsEvent.OnLoadingStart(product));
        }
    }

    private void refreshNestCams() {
        if (customer != null && customer.oAuthTokenForService("nest") != null) {
            bus.post(new RefreshNestCamsEvent.OnLoadingStart(product));
        }
    }

    /**
     * Drops the nest token from the signed-in customer and removes every cam tile, walking
     * backwards so removals don't shift entries not yet visited.
     */
    private void nestDeauthorized() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                User.getInstance().getCustomer().removeOAuthTokenforService("nest");
                nestCamsCount = 0;
                if (places != null) {
                    for (int i = places.size() - 1; i >= 0; i--) {
                        SavedPlace place = places.get(i);
                        if (place.placeType == SavedPlace.placeTypeNestCam) {
                            places.remove(place);
                        }
                    }
                }
                placesAdapter.notifyDataSetChanged();
                placesGridView.invalidateViews();
            }
        });
    }

    private void resetPopupMargins() {
        ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) popupView.getLayoutParams());
        mlp.setMargins(0, 0, 0, 0);
        popupView.setLayoutParams(mlp);
        popupView.requestLayout();
    }

    /**
     * Closing also cancels a half-finished delete confirmation.
     */
    private void closePopupView(final View view) {
        animatePopupClose(view);
        deleteConfirmed = false;
    }

    /**
     * Acts only on a view that is GONE, so repeat calls while the view is open do nothing.
     */
    private void animatePopupOpen(View view) {
        if (view.getVisibility() == View.GONE) {
            Resources.reEneableViewAfterDelay(view, 400);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(LightController.this, R.anim.down_slide_in_quick));
        }
    }

    /**
     * Visibility changes to GONE 400 ms later, after the slide-out. A second call before then
     * starts the animation again, because the view is still visible.
     */
    private void animatePopupClose(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            Resources.reEneableViewAfterDelay(view, 400);
            view.startAnimation(AnimationUtils.loadAnimation(LightController.this, R.anim.down_slide_out_quick));
            // hide the view once the slide-out animation has finished
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }, 400);
        }
    }

    /**
     * Reports the screen to analytics on every start, before the superclass call.
     */
    @Override
    public void onStart() {
        SHAnalytics.reportMirrorLightSettings();
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop unregistered the bus, so a return to the screen registers it again.
        if (bus != null) {
            try {
                bus.register(this);
            } catch(Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        if (bus != null) {
            try {
                bus.unregister(this);
            } catch(Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }
        super.onStop();
    }

    /**
     * Unsubscribes the same three topics subscribed in onCreate. If product was never set, as on
     * the fallback path, an empty list is passed.
     */
    @Override
    public void onDestroy() {
        List<String> topics = new ArrayList<String> ();
        if (product != null) {
            topics.add(product.getIotDevice().colorTemperatureTopic());
            topics.add(product.getIotDevice().brightnessTopic());
            topics.add(product.getIotDevice().autoBrightnessTopic());
        }

        SHMQTTManager.sharedManager(this).unsubscribeFromTopics(topics);
        super.onDestroy();
    }

    /**
     * The first release asks for confirmation. If the user owns more than one mirror and this is
     * not a cam, it offers deleting just this one or all; otherwise it shows a single Delete. The
     * second release sends the delete: cams with the cam and product, saved places by id, with the
     * product id only when several mirrors exist.
     */
    private TextViewPlus.Action deleteOneButtonPressed() {
        return new TextViewPlus.Action() {

            @Override
            public void up() {
                Resources.reEnableViewAfterDelay(deleteOne);
                boolean multipleMirrorsExist = User.getInstance().numberOfOwnedProducts(Product.ProductType.MIRROR) > 1;
                if (deleteConfirmed) {
                    if (currentPlace.placeType == SavedPlace.placeTypeNestCam) {
                        DeleteNestCamEvent.DeleteNestCamOpts opts = new DeleteNestCamEvent.DeleteNestCamOpts(currentPlace.toNestCam(), product);
                        bus.post(new DeleteNestCamEvent.OnLoadingStart(opts));
                    } else {
                        hideKeyboard();
                        if (currentPlace.getId() != null) {
                            String hash = multipleMirrorsExist ? product.getId() : null;
                            DeleteSavedPlaceEvent.DeleteSavedPlaceOpts opts = new DeleteSavedPlaceEvent.DeleteSavedPlaceOpts(currentPlace.getId(), hash);
                            bus.post(new DeleteSavedPlaceEvent.OnLoadingStart(opts));
                        }
                    }
                    // When the place has an id, it is removed locally at once, the popup closes,
                    // and the first preset is selected and published, without waiting for the
                    // response.
                    if (currentPlace.getId() != null) {
                        animatePopupClose(popupView);
                        deleteConfirmed = false;
                        places.remove(currentPlace);
                        revertToDefaultSetting();
                    }
                } else {
                    if (multipleMirrorsExist && currentPlace.placeType != SavedPlace.placeTypeNestCam) {
                        deleteLabel.setVisibility(View.VISIBLE);
                        deleteLabel.setText(getString(R.string.how_many));
                        deleteOne.setVisibility(View.VISIBLE);
                        deleteOne.setText(getString(R.string.just_this_one));
                        deleteAll.setVisibility(View.VISIBLE);
                        dummyButton.setVisibility(View.GONE);
                        nestButton.setVisibility(View.GONE);
                    } else {
                        deleteLabel.setText(getString(R.string.confirm_delete));
                        deleteOne.setVisibility(View.VISIBLE);
                        deleteOne.setText(getString(R.string.delete));
                        dummyButton.setVisibility(View.INVISIBLE);
                    }
                    deleteLabel.setVisibility(View.VISIBLE);
                    deleteConfirmed = true;
                }
            }

            @Override
            public void down() {

            }
        };
    }

    /**
     * Delete-all sends the request without a product, for cams and saved places alike. Its first
     * tap only changes the label text to ask for confirmation.
     */
    private TextViewPlus.Action deleteAllButtonPressed() {
        return new TextViewPlus.Action() {

            @Override
            public void up() {
                Resources.reEnableViewAfterDelay(deleteAll);
                if (deleteConfirmed) {
                    if (currentPlace.placeType == SavedPlace.placeTypeNestCam) {
                        DeleteNestCamEvent.DeleteNestCamOpts opts = new DeleteNestCamEvent.DeleteNestCamOpts(currentPlace.toNestCam(), null);
                        bus.post(new DeleteNestCamEvent.OnLoadingStart(opts));
                    } else {
                        hideKeyboard();
                        if (currentPlace.getId() != null) {
                            DeleteSavedPlaceEvent.DeleteSavedPlaceOpts opts = new DeleteSavedPlaceEvent.DeleteSavedPlaceOpts(currentPlace.getId(), null);
                            bus.post(new DeleteSavedPlaceEvent.OnLoadingStart(opts));
                        }
                    }
                    if (currentPlace.getId() != null) {
                        animatePopupClose(popupView);
                        deleteConfirmed = false;
                        places.remove(currentPlace);
                        revertToDefaultSetting();
                    }
                } else {
                    deleteLabel.setText(getString(R.string.confirm_delete));
                    deleteConfirmed = true;
                }
            }

            @Override
            public void down() {

            }
        };
    }

    /**
     * Makes Save unclickable; the create and update handlers make it clickable again. In add mode
     * it builds a temporary selected place from opts and the typed name, inserts it just after the
     * Add tile, and sends the create request. CreateSavedPlaceSuccess later swaps in the server's
     * place, matched by name.
     */
    private TextViewPlus.Action saveButtonPressed() {
        return new TextViewPlus.Action() {
            @Override
            public void up() {
                save.setClickable(false);
                Resources.reEnableViewAfterDelay(save);
                hideKeyboard();
                animatePopupClose(popupView);
                if (addMode) {
                    // Without opts, meaning no picture has been processed yet, Save in add mode
                    // only closes the popup.
                    if (opts != null) {
                        for (int i = 0; i < placesAdapter.getCount(); i++) {
                            SavedPlace p = (SavedPlace) placesAdapter.getItem(i);
                            p.selected = false;
                        }
                        SavedPlace place = new SavedPlace(LightController.this, SavedPlace.placeTypeUndefined);
                        place.setPhoto(cachedSavedPicture);
                        place.placeType = SavedPlace.placeTypeUndefined;
                        place.setOwnedProductId(opts.getOwnedProductId());
                        place.setBrightness(opts.getBrightness());
                        place.setCalBrightness(opts.getBrightness());
                        place.setColorTemperature(opts.getColorTemperature());
                        place.setName(placeNameText);
                        place.selected = true;
                        place.update();
                        // until the new SavedPlace response replaces this, just adding it temporarily
                        places.add(nestCamsCount + 5 + 1, place);
                        selectPlace(place, true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                placesAdapter.notifyDataSetChanged();
                                placesGridView.invalidateViews();
                            }
                        });
                        CreateSavedPlaceEvent.CreateSavedPlaceOpts createOpts = new CreateSavedPlaceEvent.CreateSavedPlaceOpts(opts.getOwnedProductId(), opts.getPreviewImageFile(), opts.getThumbnailImageFile(), opts.getColorTemperature(), opts.getBrightness(), placeNameText);
                        bus.post(new CreateSavedPlaceEvent.OnLoadingStart(createOpts));
                    }
                } else {
                    // Edit mode sends the typed name and the current working brightness for the
                    // selected place's id.
                    UpdateSavedPlaceEvent.UpdateSavedPlaceOpts opts = new UpdateSavedPlaceEvent.UpdateSavedPlaceOpts(currentPlace.getId(), currentPlace.getWorkingBrightness(), placeNameText);
                    bus.post(new UpdateSavedPlaceEvent.OnLoadingStart(opts));
                }
            }

            @Override
            public void down() {
            }
        };
    }

    private TextViewPlus.Action cancelButtonPressed() {
        return new TextViewPlus.Action() {

            @Override
            public void up() {
                animatePopupClose(popupView);
                enterPlaceName.clearFocus();
                hideKeyboard();
            }

            @Override
            public void down() {
            }
        };
    }

    /**
     * Also resets the popup margins, undoing the lift applied when the name field gained focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(enterPlaceName.getWindowToken(), 0);
        resetPopupMargins();
    }

    /**
     * Processes a captured JPEG on a new thread. The image is decoded, cropped square, flipped and
     * rotated, compressed to JPEG at quality 100, and its average color is turned into a color
     * temperature. opts and the views are set back on the UI thread, which opens the details popup
     * in save mode.
     */
    public void CameraFinished(final byte[] data) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final SavedPlace newPlace;
                newPlace = new SavedPlace(LightController.this, SavedPlace.placeTypeUndefined);

                Bitmap bm = Resources.createSquaredBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                Matrix matrix = new Matrix();
                int orientation = Exif.getOrientation(data);
                // The Exif orientation is negated and wrapped into 0-359; for example, 90 becomes
                // (-90 + 360) % 360 = 270. The vertical flip is applied before the rotation.
                int rotation = orientation * -1;
                rotation = (rotation + 360) % 360;
                matrix.setScale(1f, -1f);
                matrix.postRotate(rotation);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                cachedSavedPicture = bm;
                // The first three averages go through ColorTemperature.fromRGB to give the
                // temperature, and the fourth is used as the luminance.
                int[] averages = Resources.getAverageColorAndLuminace(bm);
                final double temperature = ColorTemperature.fromRGB(new SHColor(averages[0], averages[1], averages[2]));
                final double luminance = averages[3];

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same JPEG bytes serve as both preview and thumbnail. The default
                        // name is the place string plus " #" and the current list size; for
                        // example, nine entries give the suffix " #9".
                        opts = new CreateSavedPlaceEvent.CreateSavedPlaceOpts(product.getId(), outStream.toByteArray(), outStream.toByteArray(), (int) temperature, (int) luminance, getString(R.string.place) + " #" + places.size());
                        newPlace.setPhoto(cachedSavedPicture);
                        // Working and calibrated brightness both start at the measured luminance,
                        // so the slider midpoint maps to it.
                        newPlace.setWorkingBrightness((int) luminance);
                        newPlace.setCalBrightness((int) luminance);
                        newPlace.setWorkingColorTemperature((int) temperature);
                        populateViewWithPlace(newPlace, true, false);

                        if (progress != null) {
                            progress.stopAnimation();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Selects and publishes the first list entry, which is the first preset.
     */
    private void revertToDefaultSetting() {
        selectPlace(places.get(0), true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placesAdapter.notifyDataSetChanged();
                placesGridView.invalidateViews();
            }
        });
    }

    /**
     * Presets and cams (anything except saved places and the Add tile) go back to their base
     * brightness. Saved places go back to their calibrated brightness.
     */
    private void revertAllBrightnessesToDefaultForPlaces() {
        for (SavedPlace place : places) {
            if (place.placeType != SavedPlace.placeTypeUndefined && place.placeType != SavedPlace.placeTypeAdd) {
                place.setWorkingBrightness((int) place.getBrightness());
            }
            if (place.placeType == SavedPlace.placeTypeUndefined) {
                place.setWorkingBrightness(place.getCalBrightness());
            }
        }
    }

    // When auto-brightness is toggled, set every place's working brightness
    // to the calculated value (if toggled on) or the default brightness (if toggled off).
    private void setAutoBrightnessForAllPlaces() {
        for (SavedPlace place : places) {
            place.setWorkingBrightness(isAutoBrightnessOn ? place.getCalBrightness() : (int) place.getBrightness());
        }
    }

    private void publishAutoBrightness() {
        SHMQTTManager.sharedManager(this).publish(isAutoBrightnessOn, product.getIotDevice().autoBrightnessTopic());
    }

    /**
     * This two-argument form animates the popup. isNew is stored through setIsExisting, and a true
     * value leads to the save layout.
     */
    private void populateViewWithPlace(SavedPlace place, boolean isNew) {
        place.setIsExisting(isNew);
        populateViewWithPlace(false, place, true);
    }

    private void populateViewWithPlace(SavedPlace place, boolean isNew, boolean shouldAnimate) {
        place.setIsExisting(isNew);
        populateViewWithPlace(false, place, shouldAnimate);
    }

    /**
     * Fills the details popup for one place. It first hides every action control, then shows the
     * ones for the place's kind: saved place or cam, the Add tile (capture panel), or a preset
     * (name label only). Only reloadNestCams passes true for the first flag.
     */
    private void populateViewWithPlace(boolean shouldNotAnimateNestPopup, SavedPlace place, boolean shouldAnimate) {
        ImageView image = (ImageView) findViewById(R.id.image);

        TextView placeName = (TextView) findViewById(R.id.place_name);
        TextView temperatureLabel = (TextView) findViewById(R.id.temperature_label);
        View placeNameBorder = (View) findViewById(R.id.place_name_border);
        LinearLayout actionContainer = (LinearLayout) findViewById(R.id.action_container);
        LinearLayout addPlace = (LinearLayout) findViewById(R.id.add_place);
        LinearLayout labelBackground = (LinearLayout) findViewById(R.id.label_background);

        placeName.setText(place.getName());
        enterPlaceName.setText(place.getName());
        // The sliders show the calibrated brightness and the working color temperature. The label
        // formats the temperature with locale grouping, for example 5000 as "5,000 K" in an
        // English locale.
        brightnessSlider.setBrightnessSlider(place.getCalBrightness());

        temperatureSlider.setColorTemperatureSlider(place.getWorkingColorTemperature());

        temperatureLabel.setText(String.format("%s K", NumberFormat.getInstance().format(place.getWorkingColorTemperature())));
        deleteOne.setVisibility(View.GONE);
        deleteAll.setVisibility(View.GONE);
        deleteLabel.setVisibility(View.INVISIBLE);
        dummyButton.setVisibility(View.GONE);
        cancelSave.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        nestButton.setVisibility(View.GONE);

        labelBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_medium_light_gray_transparent));
        labelBackground.setAlpha(1);

        if (place.isSavedPlaceOrNestCam()) {
            addPlace.setVisibility(View.GONE);
            NestCam cam = null;
            if (place.placeType == SavedPlace.placeTypeNestCam) {
                cam = place.toNestCam();
            }
            // saved place
            if (place.getThumbNailImage() != 0) {
                image.setImageResource(place.getThumbNailImage());
            }
            // coming from saved place, most likely
            else if (place.getPhoto() != null) {
                image.setImageBitmap(place.getPhoto());
            }
            // coming from response, most likely
            else if (place.getPreviewImageUrl() != null) {
                if (cam != null && !cam.isStreaming()) {
                    // paused cams need a blurred image
                    ImageLoader imageLoader = SHConfig.getImageLoader(this);
                    imageLoader.displayImage(place.getPreviewImageUrl(), image, getImageLoadingListener(place, true));
                } else {
                    ImageLoader imageLoader = SHConfig.getImageLoader(this);
                    imageLoader.displayImage(place.getPreviewImageUrl(), image, getImageLoadingListener(place, false));
                }
            } else {
                // no image available for this place
                SHLog.i(TAG, "populateViewWithPlace: error finding image");
            }

            // for updated nest cams, keep the popup in its current state instead of opening it
            if (place.placeType == SavedPlace.placeTypeNestCam && shouldNotAnimateNestPopup && popupView.getVisibility() == View.VISIBLE) {
                popupView.setVisibility(View.VISIBLE);
            } else if (place.placeType == SavedPlace.placeTypeNestCam && shouldNotAnimateNestPopup && popupView.getVisibility() != View.VISIBLE) {
                if (shouldAnimate) {
                    animatePopupClose(popupView);
                } else {
                    popupView.setVisibility(View.GONE);
                }
            } else if (shouldAnimate) {
                animatePopupOpen(popupView);
            } else {
                popupView.setVisibility(View.VISIBLE);
            }

            // The default name number is one more than the count of saved places; for example, two
            // saved places give the prefix followed directly by 3.
            int count = 1;
            for (SavedPlace p : places) {
                if (p.placeType == SavedPlace.placeTypeUndefined) {
                    count++;
                }
            }

            final String placePrefix = getResources().getString(R.string.place);

            placeName.setVisibility(View.GONE);
            placeNameBorder.setVisibility(View.GONE);
            enterPlaceName.setVisibility(View.VISIBLE);

            // default name for a place that has none
            if (place.getName().equals("")) {
                enterPlaceName.setText(String.format(Locale.getDefault(), "%s%d", placePrefix, count));
            }

            // A true existing flag, set on the camera-capture path, restarts the camera preview
            // and shows Save and Cancel; surface_view must already exist here. Otherwise Delete is
            // shown with its confirmation label.
            if (place.getIsExisting() == true) {
                surface_view.restartCamera();
                deleteLabel.setVisibility(View.GONE);
                dummyButton.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
                cancelSave.setVisibility(View.VISIBLE);
                enterPlaceName.setVisibility(View.VISIBLE);
                actionContainer.setVisibility(View.VISIBLE);
            } else {
                actionContainer.setVisibility(View.VISIBLE);
                deleteOne.setVisibility(View.VISIBLE);
                dummyButton.setVisibility(View.INVISIBLE);
                deleteOne.setText(getString(R.string.delete));
                deleteLabel.setText(getString(R.string.confirm_delete));
            }
        } else if (place.placeType == SavedPlace.placeTypeAdd) {
            // The Add tile opens the capture panel instead of the details popup.
            image.setImageResource(place.getThumbNailImage());
            placeName.setVisibility(View.GONE);
            placeNameBorder.setVisibility(View.GONE);
            enterPlaceName.setVisibility(View.GONE);
            actionContainer.setVisibility(View.GONE);
            deleteOne.setVisibility(View.GONE);
            deleteAll.setVisibility(View.GONE);
            cancelSave.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            animatePopupOpen(pictureView);
        } else {
            // Presets show their image resource with a fixed name label; editing and actions are
            // hidden.
            labelBackground.setBackgroundColor(Color.TRANSPARENT);
            image.setImageResource(place.getImage());
            animatePopupOpen(popupView);

            placeName.setVisibility(View.VISIBLE);
            placeNameBorder.setVisibility(View.VISIBLE);
            enterPlaceName.setVisibility(View.INVISIBLE);
            cancelSave.setVisibility(View.INVISIBLE);
            save.setVisibility(View.INVISIBLE);
            actionContainer.setVisibility(View.GONE);
            deleteOne.setVisibility(View.GONE);
            deleteAll.setVisibility(View.GONE);
        }

        // The Nest button check reads currentPlace's video URL, so it relies on currentPlace
        // already being the cam being shown.
        if (place.placeType == SavedPlace.placeTypeNestCam) {
            enterPlaceName.setBackgroundColor(Color.TRANSPARENT);
            if (Resources.canOpenApp(this, Resources.OpenAppIntent(currentPlace.toNestCam().getVideoUrl()))) {
                nestButton.setVisibility(View.VISIBLE);
                dummyButton.setVisibility(View.GONE);
            }
        } else {
            enterPlaceName.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_medium_light_gray));
        }
    }

    /**
     * With auto brightness on, the slider follows the calibrated value; otherwise it follows the
     * working value.
     */
    private void updateSlider() {
        if (currentPlace != null) {
            int currentBrightness = isAutoBrightnessOn ? currentPlace.getCalBrightness() : currentPlace.getWorkingBrightness();
            updateSliderWithValue(currentBrightness);
        }
    }

    /**
     * Animates the thumb from its current progress to the mapped position. Progress set here
     * reaches onProgressChanged with fromUser false, so nothing is published.
     */
    private void updateSliderWithValue(int brightnessVal) {
        SHLog.i(TAG, "updateSlider: " + (int) getSliderValForPublishBrightnessVal(brightnessVal));
        ValueAnimator anim = ValueAnimator.ofInt(seekBar.getProgress(), (int) getSliderValForPublishBrightnessVal(brightnessVal));
        anim.setDuration(Resources.ANIMATION_TIME);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (Integer) animation.getAnimatedValue();
                seekBar.setProgress(animProgress);
            }
        });
        anim.start();
    }

    /**
     * Keeps the selected flags and the server's cam selection status in step. With nothing
     * current, only a cam that isn't selected yet is marked and reported. Switching to a different
     * place, or to one without an id, flips both flags and sends a selected-status update for the
     * new place if it is a cam, otherwise for the old one if that was a cam.
     */
    private void setCurrentPlace(SavedPlace place) {
        seekBar.setClickable(true);
        if (currentPlace == null) {
            if (place.placeType == SavedPlace.placeTypeNestCam && !place.selected) {
                place.selected = true;
                NestCam cam = place.toNestCam();
                bus.post(new UpdateNestCamsEvent.OnLoadingStart(new UpdateNestCamsEvent.UpdateNestCamsOpts(cam, NestCam.NestCamUpdateTypeSelectedStatus)));
            }
        } else if (place.getId() == null || !place.getId().equals(currentPlace.getId())) {
            place.selected = true;
            currentPlace.selected = false;
            if (place.placeType == SavedPlace.placeTypeNestCam) {
                NestCam placeCam = place.toNestCam();
                bus.post(new UpdateNestCamsEvent.OnLoadingStart(new UpdateNestCamsEvent.UpdateNestCamsOpts(placeCam, NestCam.NestCamUpdateTypeSelectedStatus)));
            } else if (currentPlace.placeType == SavedPlace.placeTypeNestCam) {
                NestCam placeCam = currentPlace.toNestCam();
                bus.post(new UpdateNestCamsEvent.OnLoadingStart(new UpdateNestCamsEvent.UpdateNestCamsOpts(placeCam, NestCam.NestCamUpdateTypeSelectedStatus)));
            }
        }
        currentPlace = place;
    }

    private void setBrightnessSliderUserInteractionEnabled(boolean isEnabled) {
        seekBar.setAlpha(isEnabled ? 1.0f : 0.15f);
        seekBar.setClickable(isEnabled);
    }

    /**
     * Runs on the UI thread, at once when already on it. It moves the selection, animates the
     * slider to the place's brightness and redraws the grid; with publish true it then sends color
     * temperature followed by brightness.
     */
    private void selectPlace(final SavedPlace place, final boolean publish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPlace != null) {
                    currentPlace.selected = false;
                }

                setCurrentPlace(place);
                currentPlace.selected = true;
                updateSlider();
                placesAdapter.notifyDataSetChanged();
                placesGridView.invalidateViews();

                if (publish) {
                    publishColorTemperatureAndBrightnessWithDesired(true);
                }
            }
        });
    }

    /**
     * Picks the first non-Add place whose working color temperature equals the reported one,
     * without publishing, since that value came from the device. The flag is set even when nothing
     * matches, so this runs only once.
     */
    private void selectCustomPlaceOncePlacesAndTempReceived() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < places.size(); i++) {
                    SavedPlace place = places.get(i);
                    if (place.placeType != SavedPlace.placeTypeAdd) {
                        if (place.getWorkingColorTemperature() == colorTemp) {
                            selectPlace(place, false);
                            placesAdapter.notifyDataSetChanged();
                            placesGridView.invalidateViews();
                            break;
                        }
                    }
                }
                hasSelectedCustomPlace = true;
            }
        });
    }

    /**
     * Converts the slider's value (0 to 100) to a brightness value to publish.
     * <p/>
     * This is a piecewise function around the slider's midpoint (50): values below the midpoint
     * lie on the line between (0, 10) and (50, CalBrightness), the rest on the line between
     * (50, CalBrightness) and (100, 100).
     */
    private float getPublishBrightnessValForSliderVal(int sliderVal) {
        float publishBrightness;
        float defaultVal = currentPlace.getCalBrightness();
        int midpoint = 50;
        // Worked example with calibrated brightness 60: slider 25 gives 25 × (50 / 50) + 10 = 35,
        // and slider 75 gives 60 + floor(25 × 40 / 50) = 80. Only the upper half is floored.
        if (sliderVal < midpoint) {
            publishBrightness = (sliderVal * ((defaultVal - MINIMUM_BRIGHTNESS_SLIDER_VALUE) / midpoint)) + MINIMUM_BRIGHTNESS_SLIDER_VALUE;
        } else {
            publishBrightness = (float) (defaultVal + Math.floor((sliderVal - midpoint) * (MAXIMUM_BRIGHTNESS_SLIDER_VALUE - defaultVal) / midpoint));
        }
        return publishBrightness;
    }

    /**
     * The inverse of getPublishBrightnessValForSliderVal: converts a brightness value to a slider
     * position between 0 and 100. Returns the midpoint when there is no current place.
     */
    private float getSliderValForPublishBrightnessVal(int brightnessValue) {
        float sliderValue;
        if (currentPlace == null) {
            sliderValue = 50;
        } else {
            int defaultVal = currentPlace.getCalBrightness();
            int midpoint = 50;
            // With the same calibrated 60, brightness 35 gives (35 − 10) × 50 / 50 = 25, and
            // brightness 80 gives 20 × 50 / 40 + 50 = 75, matching the forward mapping.
            if (brightnessValue <= defaultVal) {
                sliderValue = (brightnessValue - MINIMUM_BRIGHTNESS_SLIDER_VALUE) * (midpoint / (defaultVal - MINIMUM_BRIGHTNESS_SLIDER_VALUE));
            } else {
                sliderValue = ((brightnessValue - defaultVal) * (midpoint / (MAXIMUM_BRIGHTNESS_SLIDER_VALUE - defaultVal))) + midpoint;
            }
        }
        return sliderValue;
    }

    /**
     * Color temperature is published before brightness.
     */
    private void publishColorTemperatureAndBrightnessWithDesired(boolean desired) {
        publishColorTemperature();
        publishBrightnessWithDesired(desired);
    }

    private void changeIsThrottled(boolean isThrottled) {
        isPublishingThrottled = isThrottled;
    }

    private void resetIsSliderSliding() {
        isSliderSliding = false;
    }

    /**
     * Cams publish their own color temperature; other places publish their working color
     * temperature, truncated to int. currentPlace must be set.
     */
    private void publishColorTemperature() {
        int colorTemperature;
        if (currentPlace.placeType == SavedPlace.placeTypeNestCam) {
            colorTemperature = (int) currentPlace.getColorTemperature();
        } else {
            colorTemperature = currentPlace.getWorkingColorTemperature();
        }
        SHMQTTManager.sharedManager(this).publish(colorTemperature, product.getIotDevice().colorTemperatureTopic());
    }

    /**
     * Does nothing without a current place. Auto mode publishes the calibrated brightness, and
     * also sends it on the desired-brightness topic when asked; manual mode publishes the working
     * brightness.
     */
    private void publishBrightnessWithDesired(boolean shouldPublishDesired) {
        if (currentPlace != null) {
            int brightness;
            if (isAutoBrightnessOn) {
                brightness = currentPlace.getCalBrightness();
                if (shouldPublishDesired) {
                    SHMQTTManager.sharedManager(this).publish(brightness, product.getIotDevice().desiredBrightnessTopic());
                }
            } else {
                brightness = currentPlace.getWorkingBrightness();
            }
            SHMQTTManager.sharedManager(this).publish(brightness, product.getIotDevice().brightnessTopic());
        }
    }

    /**
     * If a selected cam's temperature differs from the reported one, the cams are fetched again
     * and nothing else happens this time. Otherwise every place whose working temperature equals
     * the report is selected in turn without publishing, and the last match ends up current.
     */
    private void temperatureUpdated(float colorTemperature) {
        temperatureReceived = true;
        colorTemp = colorTemperature;

        if (nestCamsCount != 0) {
            for (SavedPlace place : places) {
                if (place.placeType == SavedPlace.placeTypeNestCam && place.selected && place.getColorTemperature() != colorTemperature) {
                    getNestCams();
                    return;
                }
            }
        }

        for (int i = 0; i < places.size(); i++) {
            SavedPlace place = places.get(i);
            if (colorTemperature == place.getWorkingColorTemperature()) {
                selectPlace(place, false);
            }
        }
        // If the saved places have already arrived, this temperature completes the pair and the
        // one-time selection runs.
        if (placeReceived == true && hasSelectedCustomPlace == false) {
            selectCustomPlaceOncePlacesAndTempReceived();
        }
    }

    /**
     * A reported brightness moves the slider only when the user isn't sliding and the saved places
     * have loaded.
     */
    private void brightnessUpdated(int brightness) {
        if (!isSliderSliding && placeReceived) {
            updateSliderWithValue(brightness);
        }
    }


    private void setIsAutoBrightness(boolean isAutoBrightness) {
        this.isAutoBrightnessOn = isAutoBrightness;
        autoBrightness.setChecked(isAutoBrightnessOn);
        radioButtonText.setText(getString(isAutoBrightnessOn ? R.string.on : R.string.off));
    }

    private void setIsDeleting(boolean deleting) {
        isDeleting = deleting;
    }

    /**
     * Maps working brightness 0-100 to an offset from the slider's centre, negated and clamped to
     * half the width. For example, brightness 25 on a slider 400 wide gives -(100 − 200) = 100.
     */
    private float brightnessIndicatorPosition() {
        float brightnessValueFromCurrentPlace = currentPlace.getWorkingBrightness();
        float totalWidth = brightnessSlider.getViewWidth();
        float percent = brightnessValueFromCurrentPlace / 100.0f;

        return Math.max(-(totalWidth / 2), Math.min((totalWidth / 2), -((percent * totalWidth) - totalWidth / 2)));
    }


    private String colorTemperatureString() {
        return currentPlace.displayColorTemperatureString();
    }


    /**
     * Maps 2000-6500 K linearly onto the slider width, centred and clamped. For example, 4250 K is
     * half the range and gives 0, while 7000 K is clamped to half the width.
     */
    private float colorTemperatureIndicatorPosition() {
        float colorTemperatureValueFromCurrentPlace;

        if (currentPlace.placeType == SavedPlace.placeTypeNestCam) {
            colorTemperatureValueFromCurrentPlace = (float) currentPlace.getColorTemperature();
        } else {
            colorTemperatureValueFromCurrentPlace = currentPlace.getWorkingColorTemperature();
        }

        float totalWidth = temperatureSlider.getViewWidth();

        float min = 2000;
        float max = 6500;
        float range = max - min;
        float percent = (colorTemperatureValueFromCurrentPlace - min) / range;
        return Math.max(-(totalWidth / 2), Math.min((totalWidth / 2), ((percent * totalWidth) - totalWidth / 2)));

    }

    /**
     * A new spinner is created for each capture and kept in progress so the callbacks can stop it.
     */
    private void showLoadingSpinner() {
        progress = new ActivitySpinner(LightController.this);
        progress.setLoadingPurpleWhiteArrow();
    }

    /**
     * Reuses a single error view for all messages. This Nest variant also forces the face-up
     * pointer and the orange theme.
     */
    private void showNestErrorView(String title, String message, @Nullable Point pointer) {
        if (errorDisplay == null) {
            errorDisplay = ErrorView.instantiate(this, title, message, mainView);
        } else {
            errorDisplay.setNewMessage(title, message);
            errorDisplay.show();
        }
        if (pointer != null) {
            errorDisplay.setPoint(pointer);
            errorDisplay.setOverrideFaceUp();
            errorDisplay.showPointer();
        } else {
            errorDisplay.hidePointer();
        }
        if (errorDisplay != null) {
            errorDisplay.setOrangeTheme();
            errorDisplay.show();
        }
    }

    /**
     * General variant: it reuses the same single error view, without the orange theme or the
     * face-up override.
     */
    private void showErrorView(String title, String message, @Nullable Point pointer) {

        if (errorDisplay == null) {
            errorDisplay = ErrorView.instantiate(this, title, message, mainView);
        } else {
            errorDisplay.setNewMessage(title, message);
            errorDisplay.show();
        }
        if (pointer != null) {
            errorDisplay.setPoint(pointer);
            errorDisplay.showPointer();
        } else {
            errorDisplay.hidePointer();
        }
        errorDisplay.show();
    }

    /**
     * For paused cams, the loaded preview is replaced in the view by a blurred copy with radius
     * 16. Both listeners then call scrubImages on the place; failure and cancellation do nothing.
     */
    private ImageLoadingListener getImageLoadingListener(final SavedPlace place, boolean shouldBlur) {
        if (shouldBlur) {
            return new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        ImageView imageView = (ImageView) view;
                        imageView.setImageBitmap(BlurBuilder.blur(LightController.this, loadedImage, 16.0f));
                        place.scrubImages();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };
        } else {
            return new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        place.scrubImages();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };
        }
    }

    /**
     * Handles taps and flings on both panels. A tap above the top edge of the image, or a downward
     * fling, closes the open panels and hides the keyboard.
     */
    private class PanGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            super.onSingleTapUp(e);

            if (e.getAction() == MotionEvent.ACTION_UP) {
                boolean shouldClose = false;
                int[] coordinates = new int[2];
                if (pictureView.getVisibility() == View.VISIBLE) {
                    imageView.getLocationOnScreen(coordinates);
                    // A tap above the image's top edge closes this panel.
                    if (e.getY() < coordinates[1]) {
                        closePopupView(pictureView);
                        shouldClose = true;
                    }
                }
                if (popupView.getVisibility() == View.VISIBLE) {
                    imageView.getLocationOnScreen(coordinates);
                    if (e.getY() < coordinates[1]) {
                        closePopupView(popupView);
                        shouldClose = true;
                    }
                }
                if (shouldClose) {
                    enterPlaceName.clearFocus();
                    hideKeyboard();
                } else if (popupView.getVisibility() == View.VISIBLE && currentPlace.placeType > 4) {
                    final LinearLayout labelBackground = (LinearLayout) findViewById(R.id.label_background);
                    popupView.clearAnimation();
                    final boolean isOpaque = labelBackground.getAlpha() == 1;
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            if (isOpaque) {
                                labelBackground.setAlpha(1 * (1 - interpolatedTime));
                            } else {
                                labelBackground.setAlpha(interpolatedTime);
                            }
                        }
                    };
                    a.setDuration(250);
                    popupView.setAnimation(a);
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            super.onFling(e1, e2, velocityX, velocityY);

            // Only a downward fling, ending lower than it started, closes the panels; flings in
            // other directions are consumed and ignored.
            if (e1.getY() < e2.getY()) {
                if (pictureView.getVisibility() == View.VISIBLE) {
                    closePopupView(pictureView);
                }
                if (popupView.getVisibility() == View.VISIBLE) {
                    closePopupView(popupView);
                }
                enterPlaceName.clearFocus();
                hideKeyboard();
            }

            return true;
        }
    }
}
