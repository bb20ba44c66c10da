/*
 * Presents a full-screen form where the signed-in customer registers an owned product that arrives
 * as JSON in the intent, by choosing a purchase date, a retailer and, where needed, a serial
 * number. onCreate wires all the views: the date comes from the SHCalendar listener or onDateSet
 * and sets calendarTimestamp, and the retailer comes from the country-based list built by
 * getRetailers or from the free-text field. Each of these paths calls promptRegister, which shows
 * the Register button only when a date, a non-empty retailerName and a valid customer email are
 * all present. Tapping Register posts a registration event on the Otto bus, which is registered in
 * onStart and unregistered in onStop. The success handler sets a result and closes the screen,
 * while the failure handler only stops the spinner. Mutable fields such as calendarTimestamp,
 * retailerName, serialNumberText and the list indexes carry the form state between these
 * callbacks.
 */
package com.norrolor.norrolor.B_Series;

import Tools.SHLog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.RegisterOwnedProductEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.calendar.SHCalendar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RegistrationController extends FragmentActivity implements CalendarDatePickerDialogFragment.OnDateSetListener {
    /**
     * Log tag used by every SHLog call in this class.
     */
    private static final String TAG = "RegistrationController";

    private Bus bus;
    private TextView dateOfPurchase;
    private TextView register;
    private OwnedProduct product;
    private Customer customer;

    /**
     * Back button images themed by product type in onCreate; the back button's touch listener
     * swaps between them on press and release.
     */
    private Drawable backButtonInactive;
    private Drawable backButtonActive;
    /**
     * Year and Calendar.MONTH value (0 for January) of the latest picked date, starting at
     * today's; both date callbacks overwrite them.
     */
    private int mYear;
    private int mMonth;
    /**
     * Purchase date in whole seconds since the epoch, cast to int, for example 1,500,000,000,000
     * ms becomes 1,500,000,000; -1 means no date has been picked, and promptRegister then keeps
     * Register hidden.
     */
    private int calendarTimestamp = -1;

    private TextView dropDown;
    private ListView listView;
    private EditText specify;
    /**
     * Last retailer row picked other than the Other/Specify row, or -1 if none yet;
     * resolveOtherRetailer restores it when the free-text field is left empty.
     */
    private int lastSelectedIndex = -1;
    /**
     * Row tapped most recently, including the Other/Specify row; -1 until the first tap.
     */
    private int selectedIndex = -1;
    /**
     * Position of the Other/Specify row, the last slot of the array from getRetailers; it is set
     * as a side effect of each getRetailers call, so a list must be built before this is read.
     */
    private int otherIndex;
    /**
     * Circle drawable drawn behind the selected calendar day.
     */
    private Drawable dateSelector;
    private SHCalendar caldroidFragment;
    /**
     * Product-type colour reused for the list selector, the Register background and the dropdown
     * text when it falls back to the Other label.
     */
    private Drawable highlightDrawable;
    private int highlightColor;
    /**
     * Created in showLoadingSpinner when Register is tapped; both bus handlers stop its animation.
     */
    private ActivitySpinner progress;
    /**
     * Serial number sent with the registration, "" when none; mirrors with a known serial prefill
     * it, otherwise the serial field's watcher keeps it in sync.
     */
    private String serialNumberText = "";
    /**
     * Retailer sent with the registration; "" means none chosen, which hides Register in
     * promptRegister and makes the Register click do nothing.
     */
    private String retailerName = "";

    /**
     * Builds the form only on a fresh launch with a signed-in customer; a recreated activity
     * (non-null savedInstanceState) or a missing customer skips all setup and goes to
     * Resources.fallbackToRootActivity instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.registration);

        // Default the remembered year and month to today before any date is picked.
        if (savedInstanceState == null && User.getInstance().getCustomer() != null) {
            final Calendar date = new GregorianCalendar();
            mYear = date.get(Calendar.YEAR);
            mMonth = date.get(Calendar.MONTH);

            dateOfPurchase = (TextView) findViewById(R.id.date_of_purchase);
            register = (TextView) findViewById(R.id.register);
            final ImageView back = (ImageView) findViewById(R.id.back);
            dropDown = (TextView) findViewById(R.id.dropdown);
            listView = (ListView) findViewById(R.id.listView);
            specify = (EditText) findViewById(R.id.specify_retailer);
            LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
            final TextView serialNumber = (TextView) findViewById(R.id.serialNumber);


            // The caller must supply the owned product as JSON under the ownedProductJSON extra;
            // the customer comes from the User singleton, not from the intent.
            String json = getIntent().getExtras().getString("ownedProductJSON");
            customer = User.getInstance().getCustomer();
            product = OwnedProduct.fromJson(json);

            dropDown.setTextColor(ContextCompat.getColor(this, R.color.sh_medium_gray));
            dateOfPurchase.setHintTextColor(ContextCompat.getColor(this, R.color.sh_medium_gray));
            // Calendar.MONTH is 0-based, so 1 is added for the month argument, for example March
            // is 2 in Calendar and is passed as 3; setMaxDate at today keeps future days from
            // being picked.
            caldroidFragment = new SHCalendar();
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            caldroidFragment.setArguments(args);
            caldroidFragment.setMaxDate(cal.getTime());
            caldroidFragment.setStyle(SHCalendar.STYLE_NO_FRAME, 0);
            // The product type chooses the colour theme for the list, Register, back button, day
            // circle and calendar; the default branch uses the purple assets like MIRROR but does
            // not call setPurpleHighlightColor on the calendar.
            switch (OwnedProduct.fromJson(json).getProduct().getProductType()) {
                case Product.ProductType.CAN:
                    highlightDrawable = ContextCompat.getDrawable(this, R.color.sh_orange);
                    highlightColor = ContextCompat.getColor(this, R.color.sh_orange);
                    backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_orange_inactive);
                    backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_orange_active);
                    dateSelector = ContextCompat.getDrawable(this, R.drawable.circle_orange);
                    caldroidFragment.setOrangeHighlightColor();
                    back.setImageDrawable(backButtonInactive);
                    break;
                case Product.ProductType.PUMP:
                    highlightDrawable = ContextCompat.getDrawable(this, R.color.sh_green);
                    highlightColor = ContextCompat.getColor(this, R.color.sh_green);
                    backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_green_inactive);
                    backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_green_active);
                    dateSelector = ContextCompat.getDrawable(this, R.drawable.circle_green);
                    caldroidFragment.setGreenHighlightColor();
                    back.setImageDrawable(backButtonInactive);
                    break;
                case Product.ProductType.MIRROR:
                    highlightDrawable = ContextCompat.getDrawable(this, R.color.sh_purple);
                    highlightColor = ContextCompat.getColor(this, R.color.sh_purple);
                    backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_inactive);
                    backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_active);
                    dateSelector = ContextCompat.getDrawable(this, R.drawable.circle_purple);
                    caldroidFragment.setPurpleHighlightColor();
                    back.setImageDrawable(backButtonInactive);
                    break;
                default:
                    highlightDrawable = ContextCompat.getDrawable(this, R.color.sh_purple);
                    highlightColor = ContextCompat.getColor(this, R.color.sh_purple);
                    backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_inactive);
                    backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_active);
                    dateSelector = ContextCompat.getDrawable(this, R.drawable.circle_purple);
                    back.setImageDrawable(backButtonInactive);
                    break;
            }
            // Of the four callbacks, only onSelectDate acts; it restyles the tapped day, stores
            // the date and closes the calendar.
            final CaldroidListener listener = new CaldroidListener() {

                // Day cell highlighted by the previous pick, kept so the next pick can restore its
                // plain look.
                View lastView;


                @Override
                public void onSelectDate(Date date, View view) {
                    SHLog.i(TAG, "onSelectDate: " + date);
                    // Undo the previous highlight before drawing the new one, so only one day
                    // looks selected at a time.
                    if (lastView != null) {
                        TextView previousDay = (TextView) lastView;
                        previousDay.setBackgroundColor(ContextCompat.getColor(RegistrationController.this, R.color.sh_dark_gray));
                        previousDay.setBackground(null);
                        previousDay.setTextColor(ContextCompat.getColor(RegistrationController.this, R.color.sh_medium_dark_gray));
                    }
                    lastView = view;
                    TextView selectedDay = ((TextView)view);
                    selectedDay.setBackground(dateSelector);
                    selectedDay.setTextColor(ContextCompat.getColor(RegistrationController.this, R.color.sh_white));
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    RegistrationController.this.mYear = c.get(Calendar.YEAR);
                    RegistrationController.this.mMonth = c.get(Calendar.MONTH);
                    dateOfPurchase.setText(String.format(Locale.getDefault(), "%s %d/%d", getResources().getString(R.string.purchased_on), mYear, mMonth));

                    // Unlike onDateSet, the time is not reset to midnight here, so the seconds
                    // keep whatever time of day the Date carries.
                    calendarTimestamp = (int) TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis());
                    // M/d prints without leading zeros, so month 3 day 5 shows as 3/5 after the
                    // purchased-on label, replacing the year/month text set just above.
                    SimpleDateFormat df = new SimpleDateFormat("M/d", Locale.getDefault());
                    dateOfPurchase.setText(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.purchased_on), df.format(c.getTime())));
                    // A new date may complete the form, so re-check whether Register should show.
                    RegistrationController.this.promptRegister();

                    // Close calendar after short delay
                    final Handler handler = new Handler();
                    // The 300 ms delay leaves the highlighted day visible briefly before the
                    // dialog closes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            caldroidFragment.dismiss();
                        }
                    }, 300);


                }

                @Override
                public void onChangeMonth(int month, int year) {

                }

                @Override
                public void onLongClickDate(Date date, View view) {

                }

                @Override
                public void onCaldroidViewCreated() {

                }
            };
            caldroidFragment.setCaldroidListener(listener);

            // Building the list calls getRetailers, which also sets otherIndex before any listener
            // below reads it.
            final StableArrayAdapter adapter = new StableArrayAdapter(this, R.layout.retailer_layout, Arrays.asList(getRetailers()));
            listView.setAdapter(adapter);
            listView.requestLayout();

            // Of the lists in getRetailers, only the fallback list of 3 has six or fewer entries;
            // it wraps its content instead of using the layout's height.
            if (getRetailers().length <= 6) {
                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                listView.setLayoutParams(layoutParams);
            }

            // Single choice plus the themed selector marks the tapped retailer row.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setSelector(highlightDrawable);

            // Non-mirror products always get an editable serial field; mirrors get one only when
            // neither the product nor its IoT device has a serial, and otherwise show a locked
            // field with the product's own serial preferred over the device's.
            if (product.getProduct().getProductType() != Product.ProductType.MIRROR) {
                serialNumber.setHint(getString(R.string.serial_number));
                serialNumber.setEnabled(true);
                serialNumber.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_dark_gray));
            } else {
                if (product.getSerialNumber().equals("") && product.getIotDevice().getSerialNumber().equals("")) {
                    serialNumber.setHint(getString(R.string.serial_number));
                    serialNumber.setEnabled(true);
                    serialNumber.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_dark_gray));
                } else {
                    if (!product.getSerialNumber().equals("")) {
                        serialNumberText = product.getSerialNumber();
                    } else if (!product.getIotDevice().getSerialNumber().equals("")){
                        serialNumberText = product.getIotDevice().getSerialNumber();
                    }
                    // The text watcher is attached further down, so this setText does not reach it
                    // and serialNumberText is set directly above instead.
                    serialNumber.setText(String.format("%s %s", getString(R.string.serial_number_label), serialNumberText));
                    serialNumber.setEnabled(false);
                    serialNumber.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_dark_background));
                }
            }

            register.setBackground(highlightDrawable);

            // Click Register
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the retailer name is checked here; the date and email checks live in
                    // promptRegister, which hides this button when they fail.
                    if (!retailerName.equals("")) {
                        // The request carries the product id, the date in seconds, the retailer,
                        // the customer's email and the serial, which may be "".
                        RegisterOwnedProductEvent.RegisterProductOpts opts = new RegisterOwnedProductEvent.RegisterProductOpts(product.getId(), calendarTimestamp, retailerName, customer.getEmail(), serialNumberText);
                        // The reply arrives through the bus as OnLoaded or OnLoadingError; the
                        // spinner is shown right after posting.
                        bus.post(new RegisterOwnedProductEvent.OnLoadingStart(opts));
                        showLoadingSpinner();
                    }
                }
            });

            // Dims Register to half opacity while pressed; returning false lets the click listener
            // still receive the tap.
            register.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            RegistrationController.this.register.setAlpha(0.5f);

                            break;
                        case MotionEvent.ACTION_UP:
                            RegistrationController.this.register.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });


            // Each tap shows the same calendar fragment under the tag calendar.
            dateOfPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    caldroidFragment.show(getSupportFragmentManager(), "calendar");
                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plays the scale animation, then after 100 ms finishes with a slide
                    // transition so the press is visible before leaving.
                    back.startAnimation(AnimationUtils.loadAnimation(RegistrationController.this, R.anim.scale));
                    // Leave after the press animation has started
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                            overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
                        }
                    }, 100);
                }
            });

            // Swaps to the active image while pressed and back on release; returning false keeps
            // the click firing.
            back.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            back.setImageDrawable(backButtonActive);
                            break;
                        case MotionEvent.ACTION_UP:
                            back.setImageDrawable(backButtonInactive);
                            break;
                    }
                    return false;
                }
            });

            // Each edit copies the whole field into serialNumberText, so the value sent is
            // whatever is in the field at tap time.
            serialNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    serialNumberText = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            dropDown.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Any text put into the dropdown becomes the retailer, except the
                    // Other/Specify label, so showing that label leaves retailerName as it was,
                    // for example "" after choosing Other.
                    String[] retailers = getRetailers();
                    // Ignore the "Other/Specify" entry
                    if (!charSequence.toString().equals(retailers[otherIndex])) {
                        retailerName = charSequence.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Close/Open spinner for dropdown
            dropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list's visibility is the open/closed state; the dropdown text is grey
                    // while the list is open and white when closed, and bringToFront draws the
                    // list above later siblings.
                    if (listView.getVisibility() == View.VISIBLE) {
                        listView.setVisibility(View.GONE);
                        dropDown.setTextColor(ContextCompat.getColor(RegistrationController.this, R.color.sh_white));

                    } else {
                        dropDown.setTextColor(ContextCompat.getColor(RegistrationController.this, R.color.sh_medium_gray));
                        listView.setVisibility(View.VISIBLE);
                        listView.bringToFront();

                    }
                }
            });


            // Picking a row closes the list and puts the label into the dropdown, which also feeds
            // the dropdown's text watcher.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    String[] retailers = getRetailers();

                    dropDown.setTextColor(ContextCompat.getColor(RegistrationController.this, R.color.sh_white));
                    dropDown.setText(retailers[position]);
                    listView.setVisibility(View.GONE);
                    selectedIndex = position;
                    // For Other/Specify, the free-text field opens with the keyboard and
                    // retailerName is cleared so Register stays hidden until a name is typed;
                    // lastSelectedIndex is left alone so resolveOtherRetailer can fall back to it.
                    if (position == otherIndex) {
                        specify.setVisibility(View.VISIBLE);
                        specify.requestFocus();

                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(specify, InputMethodManager.SHOW_IMPLICIT);

                        retailerName = "";
                    } else {
                        // For a named retailer, remember it as the fallback, store it as the
                        // retailer and re-check Register.
                        lastSelectedIndex = position;
                        retailerName = retailers[position];
                        dropDown.setText(retailers[position]);
                        RegistrationController.this.promptRegister();
                    }


                }
            });

            // While the free-text field is edited, retailerName follows its full content, so
            // deleting everything returns it to "".
            specify.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // other
                    retailerName = specify.getText().toString();

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Releasing Enter commits the typed retailer or restores the fallback, then re-checks
            // Register; returning false lets the field handle the key too.
            specify.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if((keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction()==KeyEvent.ACTION_UP)){
                        resolveOtherRetailer();
                        RegistrationController.this.promptRegister();
                    }
                    return false;
                }
            });

            // Tapping the background commits the retailer choice the same way as Enter in the
            // free-text field.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resolveOtherRetailer();
                    RegistrationController.this.promptRegister();

                }
            });
        } else {
            // Without a customer or on recreation, none of the views above are wired and the app
            // falls back to its root activity.
            Resources.fallbackToRootActivity(getApplicationContext(), this);
        }
    }

    /**
     * Date-picker callback; monthOfYear is 0-based like Calendar.MONTH, and the purchased-on text
     * set first is replaced by the M/d form below.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {

        mYear = year;
        mMonth = monthOfYear;

        dateOfPurchase.setText(String.format(Locale.getDefault(), "%s %d/%d", getResources().getString(R.string.purchased_on), monthOfYear, dayOfMonth));

        // Building the date at local midnight makes the stored seconds independent of the time of
        // day the user picked it, for example a pick at 15:42 becomes 00:00:00.000 of that day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DATE, dayOfMonth);
        // Set it to be the start of the day
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);


        // Same seconds conversion as the calendar listener, which also clears the no-date value of
        // -1.
        calendarTimestamp = (int) TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis());

        SimpleDateFormat df = new SimpleDateFormat("M/d", Locale.getDefault());
        dateOfPurchase.setText(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.purchased_on), df.format(c.getTime())));

        //promote register button
        promptRegister();
    }


    /**
     * Runs when the bus delivers a successful registration: stops the spinner, returns result code
     * 2000 with didDelete set to true, and closes with a slide-down transition.
     */
    @Subscribe
    public void onRegisteredSuccess(RegisterOwnedProductEvent.OnLoaded event) {
        SHLog.i(TAG, "onRegisterOwnedProductSuccess" + event.getResponse().toString());
        progress.stopAnimation();

        Intent previousScreen = new Intent(getApplicationContext(), B2Fragment.class);
        previousScreen.putExtra("didDelete", true);
        setResult(2000, previousScreen);
        finish();
        overridePendingTransition(R.anim.down_slide_out, R.anim.still);
    }

    /**
     * On failure only the spinner stops; the form keeps its values and Register stays as it was,
     * so the user can tap again.
     */
    @Subscribe
    public void onRegisteredFailure(RegisterOwnedProductEvent.OnLoadingError event) {
        SHLog.e(TAG, "onRegisterOwnedProductFailure" + event.getErrorMessage());
        progress.stopAnimation();
    }

    /**
     * Registers for bus events before the activity starts; any exception from getting or
     * registering the bus is logged, leaving bus null if getInstance failed.
     */
    @Override
    public void onStart() {
        try {
            bus = APIBus.getInstance();
            bus.register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }

        super.onStart();
    }

    /**
     * Unregisters only when onStart obtained a bus; exceptions are logged so stopping always
     * reaches super.onStop.
     */
    @Override
    protected void onStop() {
        if (bus != null) {
            try {
                bus.unregister(this);
            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }
        super.onStop();
    }

    /**
     * Builds a new array on each call from the device locale's country code, with the localized
     * Other/Specify label in the last slot and otherIndex set to that slot; for example FR yields
     * 12 entries with otherIndex 11, and an unlisted country yields 3 with otherIndex 2.
     */
    private String[] getRetailers() {
        String countryCode = Locale.getDefault().getCountry();
        String[] array;
        switch (countryCode) {
            case "US":
                array = new String[11];
                array[0] = "norrolor.com";
                array[1] = "Amazon";
                array[2] = "Bed, Bath, and Beyond";
                array[3] = "Crate & Barrel";
                array[4] = "Gift";
                array[5] = "Lowe's";
                array[6] = "Macy's";
                array[7] = "Target";
                array[8] = "The Container Store";
                array[9] = "Williams Sonoma";
                otherIndex = 10;
                break;
            case "CA":
                array = new String[11];
                array[0] = "norrolor.com";
                array[1] = "Amazon";
                array[2] = "Bed, Bath, and Beyond";
                array[3] = "Crate & Barrel";
                array[4] = "Gift";
                array[5] = "Lowe's";
                array[6] = "Macy's";
                array[7] = "Target";
                array[8] = "The Container Store";
                array[9] = "Williams Sonoma";
                otherIndex = 10;
                break;
            case "GB":
                array = new String[11];
                array[0] = "norrolor.co.uk";
                array[1] = "Amazon";
                array[2] = "Argos";
                array[3] = "B&Q";
                array[4] = "Dunelm Mill";
                array[5] = "Habitat";
                array[6] = "Homebase";
                array[7] = "John Lewis";
                array[8] = "Lakeland";
                array[9] = "Wilkinson";
                otherIndex = 10;
                break;
            case "FR":
                array = new String[12];
                array[0] = "norrolor.fr";
                array[1] = "Ad'Hauc";
                array[2] = "Alice Delice";
                array[3] = "Amazon";
                array[4] = "Bazar Avenue";
                array[5] = "delamaison.fr";
                array[6] = "Du Bruit dans la Cuisine";
                array[7] = "Francis Batt";
                array[8] = "Habitat";
                array[9] = "Kitchen Bazaar";
                array[10] = "Zodio";
                otherIndex = 11;
                break;
            case "DE":
                array = new String[11];
                array[0] = "norrolor.de";
                array[1] = "Amazon";
                array[2] = "Kaufhaus Popp";
                array[3] = "Gebr. Jürgens";
                array[4] = "abt";
                array[5] = "Cucinella";
                array[6] = "Cucina The Kitchen Company";
                array[7] = "Daubenbuechel GmbH";
                array[8] = "Topf & Pfanne";
                array[9] = "Maechtlinger GmbH";
                otherIndex = 10;
                break;
            default:
                array = new String[3];
                array[0] = "norrolor.com";
                array[1] = "Amazon";
                otherIndex = 2;
                break;
        }
        // The final slot stays null in each case above until this line fills it with the label.
        array[otherIndex] = getApplicationContext().getString(R.string.other_specify);

        return array;
    }

    /**
     * Array adapter whose row ids equal row positions and whose rows are drawn from its own
     * position-to-label map.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        final List<Integer> mKeys;
        public final HashMap<Integer, String> mIdMap = new HashMap<>();
        Context mContext;

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mKeys = new ArrayList<>();
            // Each position is its own id and key, so the third row has id 2 and label
            // mIdMap.get(2).
            for (int i = 0; i < objects.size(); ++i) {
                mKeys.add(i);
                mIdMap.put(i, objects.get(i));
            }

        }

        @Override
        public long getItemId(int position) {
            return mKeys.get(position);
        }

        /**
         * Reports stable ids, which the identity mapping above keeps true since the list never
         * changes after construction.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        public String getResult(int position) {
            return mIdMap.get(position);
        }

        /**
         * Reuses convertView when the ListView passes one and otherwise inflates retailer_layout,
         * then writes the label for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(mContext).inflate(R.layout.retailer_layout, parent, false);

            TextView text = (TextView) row.findViewById(R.id.retailer_name);
            text.setText(mIdMap.get(position));
            text.setTextColor(ContextCompat.getColor(mContext, R.color.retailer_selector));

            return row;

        }
    }

    // Falls back to the last chosen retailer when "Other" was left empty
    private void resolveOtherRetailer() {
        // Acts only when the Other row or no row is selected and no name was typed: it closes the
        // list and field, then shows either the Other label in the highlight colour (retailerName
        // stays "") or the last named retailer, which is also restored as retailerName; for
        // example picking row 3, then Other, then tapping away brings back row 3.
        if ((selectedIndex == otherIndex || selectedIndex == -1)
                && retailerName.equals("")) {
            listView.setVisibility(View.GONE);
            specify.setVisibility(View.GONE);
            String[] retailers = getRetailers();
            dropDown.setVisibility(View.VISIBLE);
            if (lastSelectedIndex == -1) {
                dropDown.setText(retailers[otherIndex]);
                dropDown.setTextColor(highlightColor);

                listView.setSelection(otherIndex);
            } else {
                dropDown.setText(retailers[lastSelectedIndex]);
                retailerName = retailers[lastSelectedIndex];
                listView.setSelection(lastSelectedIndex);
            }
        }
    }

    /**
     * Hides the keyboard first, then decides Register's state from three conditions: a picked
     * date, a non-empty retailer and a valid customer email.
     */
    private void promptRegister() {
        specify.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(specify.getWindowToken(), 0);
        if (calendarTimestamp == -1
                || retailerName.equals("")
                || !Resources.isEmailValid(customer.getEmail())) {
            // The button becomes GONE at once, and a slide-out animation is started on it 500 ms
            // later; the early return skips the show branch.
            register.setVisibility(View.GONE);
            register.postDelayed(new Runnable() {
                @Override
                public void run() {
                    register.startAnimation(AnimationUtils.loadAnimation(RegistrationController.this, R.anim.down_slide_out_quick));
                }
            }, 500);
            return;
        }

        // The slide-in plays only when Register was not already visible, so repeated calls with a
        // complete form do not replay it.
        if (register.getVisibility() != View.VISIBLE) {
            register.setVisibility(View.VISIBLE);
            register.startAnimation(AnimationUtils.loadAnimation(RegistrationController.this, R.anim.down_slide_in_quick));
        }
    }

    /**
     * Creates a new spinner on each Register tap and styles it by product type, using purple for
     * MIRROR and any unknown type; the bus handlers later stop it through the progress field.
     */
    private void showLoadingSpinner() {
        progress = new ActivitySpinner(RegistrationController.this);
        switch (product.getProduct().getProductType()) {
            case Product.ProductType.CAN:
                progress.setLoadingOrangeWhiteArrow();
                break;
            case Product.ProductType.PUMP:
                progress.setLoadingGreenWhiteArrow();
                break;
            case Product.ProductType.MIRROR:
                progress.setLoadingPurpleWhiteArrow();
                break;
            default:
                progress.setLoadingPurpleWhiteArrow();
                break;
        }
    }

}
