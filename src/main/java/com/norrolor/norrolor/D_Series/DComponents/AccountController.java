/*
 * Shows and edits the signed-in customer's account: email, password, first and last name, the
 * email-list option, app version and build, and links to the terms and privacy pages. Text
 * watchers mirror each field into string fields as the user types, and pressing Next or Done on a
 * field copies it to the customer's working value and runs submit(). submit() validates the fields
 * in turn and shows the update button only when the mirrored values differ from the stored
 * customer. Tapping update posts an UpdateCustomerEvent.OnLoadingStart on the Otto bus, which is
 * registered between onStart and onStop, and the success handler stores the returned customer and
 * closes the screen. Without a customer in the User singleton, the screen falls back to the root
 * activity instead.
 */
package com.norrolor.norrolor.D_Series.DComponents;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.UpdateCustomerEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class AccountController extends Activity {

    private static final String TAG = "AccountController";

    private static int AccountControllerTypeUnspecified = 0;
    private static final int AccountControllerTypeCreate = 1;
    private static final int AccountControllerTypeModify = 2;

    /**
     * Fixed to the modify type, so in submit() the show or hide branch for the update button is
     * the one that runs.
     */
    private final int type = AccountControllerTypeModify;

    /**
     * Mirrors of the text fields, kept current by the text watchers. They start empty and are
     * filled from the stored customer in onCreate.
     */
    private String email = "";
    /**
     * Holds the six-asterisk mask while the stored password is shown unchanged, the typed text
     * after editing, or null once the mask is confirmed with Next or Done. submit() and
     * isModified() both treat null and the mask as no new password.
     */
    private String password = "";

    private String firstName = "";
    private String lastName = "";

    /**
     * Bound only inside the customer branch of onCreate; when the screen falls back to the root
     * activity they stay null.
     */
    private EditText emailTextField;
    private EditText passwordTextField;

    private EditText firstNameTextField;
    private EditText lastNameTextField;

    private TextView update;
    private ViewSwitcher viewSwitcher;
    private Bus bus;
    /**
     * Created when update is tapped; both update reply handlers stop it.
     */
    private ActivitySpinner progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_account);

        // only set up the screen when a customer is available
        if (User.getInstance().getCustomer() != null) {
            final ImageView checkBox = (ImageView) findViewById(R.id.checkBox);
            LinearLayout checkBoxLayout = (LinearLayout) findViewById(R.id.checkBoxLayout);

            emailTextField = (EditText) findViewById(R.id.email);
            passwordTextField = (EditText) findViewById(R.id.password);
            firstNameTextField = (EditText) findViewById(R.id.first_name);
            lastNameTextField = (EditText) findViewById(R.id.last_name);

            TextView version = (TextView) findViewById(R.id.version);
            TextView build = (TextView) findViewById(R.id.build);


            try {
                // Both labels read the app's own package info, for the version name and for the
                // build number. A lookup failure is logged and leaves the labels as laid out.
                version.setText(String.format("%s %s", getString(R.string.version), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
                build.setText(String.format("%s %s", getString(R.string.model), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                SHLog.e(TAG, e.getMessage());
            }

            // Each value is copied only when present, so a null stored value leaves both the field
            // and its mirror empty.
            if (User.getInstance().getCustomer().getEmail() != null) {
                email = User.getInstance().getCustomer().getEmail();
                emailTextField.setText(email);
            }

            if (User.getInstance().getCustomer().getFirstName() != null) {
                firstName = User.getInstance().getCustomer().getFirstName();
                firstNameTextField.setText(firstName);
            }

            if (User.getInstance().getCustomer().getLastName() != null) {
                lastName = User.getInstance().getCustomer().getLastName();
                lastNameTextField.setText(lastName);
            }

            // Only level 1 customers get the six-asterisk mask in the field and the mirror. For
            // other levels the password stays empty until typed.
            if (User.getInstance().getCustomer().getLevel() == 1) {
                password = "******";
                passwordTextField.setText("******");
            }

            final Drawable checked = ContextCompat.getDrawable(this, R.drawable.option_selected);
            final Drawable unchecked = ContextCompat.getDrawable(this, R.drawable.option_unselected);
            // The check box image follows the stored email-list flag, and the click handler below
            // redraws it after each toggle.
            checkBox.setBackground(User.getInstance().getCustomer().isAddToEmailList() ? checked : unchecked);


            final ImageButton back = (ImageButton) findViewById(R.id.back);
            final ImageButton about = (ImageButton) findViewById(R.id.about);
            update = (TextView) findViewById(R.id.update);
            TextView terms = (TextView) findViewById(R.id.terms_of_use);
            TextView policy = (TextView) findViewById(R.id.privacy_policy);

            viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
            viewSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewSwitcher.getCurrentView() == findViewById(R.id.body2)) {
                        viewSwitcher.showNext();
                    }
                }
            });


            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the link held in string resources with whatever app handles
                    // ACTION_VIEW for it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.terms_link)));
                    startActivity(browserIntent);
                }
            });

            policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacy_link)));
                    startActivity(browserIntent);
                }
            });


            checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped on the stored customer at once and then submit() reruns
                    // validation and the button check. isModified() does not compare this flag, so
                    // the update button's visibility still depends only on the other fields.
                    User.getInstance().getCustomer().setAddToEmailList(!User.getInstance().getCustomer().isAddToEmailList());
                    checkBox.setBackground(User.getInstance().getCustomer().isAddToEmailList() ? checked : unchecked);
                    submit();
                }
            });

            about.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Works as a toggle: from any child other than body1 it steps back, and on
                    // body1 it steps forward.
                    if (viewSwitcher.getCurrentView() != findViewById(R.id.body1)) {
                        viewSwitcher.showPrevious();

                    } else if (viewSwitcher.getCurrentView() != findViewById(R.id.body2)) {
                        viewSwitcher.showNext();
                    }
                }
            });

            // The update tap posts the mirrored values directly; it does not run submit() first.
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpdateCustomerEvent.UpdateCustomerOpts opts;
                    // The request is built from a new Customer holding the mirrored values. The
                    // password sent is newly typed text, or null when the mask was left as it is.
                    Customer customer = new Customer();
                    customer.setEmail(email);
                    customer.setFirstName(firstName);
                    customer.setLastName(lastName);
                    opts = new UpdateCustomerEvent.UpdateCustomerOpts(customer, "******".equals(password) ? null : password);

                    // The spinner is created before posting, so the reply handlers find it set
                    // when they stop it.
                    showLoadingSpinner();
                    bus.post(new UpdateCustomerEvent.OnLoadingStart(opts));
                }
            });

            update.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Dims the button while pressed and restores it on release or cancel;
                            // returning false keeps the click listener working.
                            update.setAlpha(0.5f);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            update.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });


            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation myAnim = AnimationUtils.loadAnimation(AccountController.this, R.anim.scale);
                    back.startAnimation(myAnim);
                    // The 100 ms delay lets the scale animation begin before finish() closes the
                    // screen with the slide-out transition.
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


            back.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            back.setImageDrawable(ContextCompat.getDrawable(AccountController.this, R.drawable.back_button_green_active));
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            back.setImageDrawable(ContextCompat.getDrawable(AccountController.this, R.drawable.back_button_green_inactive));
                            break;
                    }

                    return false;
                }
            });

            emailTextField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Mirrors every keystroke, so submit() and isModified() see the current text
                    // without reading the view.
                    email = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }


                @Override
                public void afterTextChanged(Editable s) {
                    String withoutSpacesString = s.toString().replaceAll(" ", "");
                    if (!s.toString().equals(withoutSpacesString)) {
                        emailTextField.setText(withoutSpacesString);
                        emailTextField.setSelection(withoutSpacesString.length());
                    }

                }
            });

            emailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        // Resets the hint color that displayInvalidMessage may have turned green,
                        // then stores the mirror as the working email before validating.
                        emailTextField.setHintTextColor(ContextCompat.getColor(AccountController.this, R.color.sh_medium_gray));
                        User.getInstance().getCustomer().setWorkingEmail(email);
                        submit();
                    }

                    return false; // will allow keyboard to handle all other actions
                }
            });

            passwordTextField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    password = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            passwordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        passwordTextField.setHintTextColor(ContextCompat.getColor(AccountController.this, R.color.sh_medium_gray));
                        // Confirming the untouched mask sets the mirror to null, which submit()
                        // skips in validation and isModified() treats as unchanged. Any other
                        // text, even empty, becomes the working password.
                        if (passwordTextField.getText().toString().equals("******")) {
                            password = null;
                            User.getInstance().getCustomer().setWorkingPassword(null);
                        } else {
                            User.getInstance().getCustomer().setWorkingPassword(password);
                        }
                        submit();
                    }

                    return false; // will allow keyboard to handle all other actions
                }
            });

            firstNameTextField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    firstName = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            firstNameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        firstNameTextField.setHintTextColor(ContextCompat.getColor(AccountController.this, R.color.sh_medium_gray));
                        // Same pattern as the email field: the hint color is reset, the mirror is
                        // stored as the working first name, and submit() runs.
                        User.getInstance().getCustomer().setWorkingFirstName(firstName);
                        submit();
                    }

                    return false; // will allow keyboard to handle all other actions
                }
            });

            lastNameTextField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    lastName = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            lastNameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        lastNameTextField.setHintTextColor(ContextCompat.getColor(AccountController.this, R.color.sh_medium_gray));
                        User.getInstance().getCustomer().setWorkingLastName(lastName);
                        submit();
                    }

                    return false; // will allow keyboard to handle all other actions
                }
            });

        } else {
            // valid user was not found in storage/singleton
            // fall back to the root activity
            Resources.fallbackToRootActivity(getApplicationContext(), AccountController.this);
        }
    }

    /**
     * Fields are checked in order: email, password, first name, last name. Only the first failing
     * one is cleared and hinted, and true is returned only when all pass. A null password (the
     * mask confirmed unchanged) passes.
     */
    private boolean submit() {
        boolean success = false;

        if (!Resources.isEmailValid(email)) {
            // displayInvalidMessage empties the view, and that field's watcher also sets the
            // mirror to empty, so the next submit fails here until an address is retyped.
            email = "";
            displayInvalidMessage(emailTextField, getResources().getString(R.string.email));

        } else if (password != null && !Resources.isValidPassword(password)) {
            password = "";
            displayInvalidMessage(passwordTextField, getResources().getString(R.string.password));

        } else if (firstNameTextField.getText().length() <= 0) {
            firstName = "";
            displayInvalidMessage(firstNameTextField, getResources().getString(R.string.first_name));

        } else if (lastNameTextField.getText().length() <= 0) {
            lastName = "";
            displayInvalidMessage(lastNameTextField, getResources().getString(R.string.last_name));

        } else {
            success = true;
        }

        if (success) {
            // The update button is shown exactly when isModified() is true and hidden otherwise.
            // The working-password check only decides which hiding branch runs.
            if (isModified() || Resources.isValidPassword(User.getInstance().getCustomer().getWorkingPassword())) {
                if (isModified()) {
                }
                if (type == AccountControllerTypeCreate) {

                } else if (type == AccountControllerTypeModify) {
                    if (isModified()) {
                        showUpdateButton();
                    } else {
                        hideUpdateButton();
                    }
                }
            } else {
                hideUpdateButton();
            }
        }
        return success;
    }

    /// Tools ////////////////////////////////////////////////////////////////

    private void displayInvalidMessage(EditText view, String message) {
        // Setting empty text fires the field's text watcher, so the matching mirror is emptied
        // too. The hint then shows the field name in green.
        view.setText("");
        view.setHintTextColor(ContextCompat.getColor(this, R.color.sh_green));
        view.setHint(message);
    }

    /// Customer Management //////////////////////////////////////////////////
    @Subscribe
    public void onUpdateCustomerSuccess(UpdateCustomerEvent.OnLoaded event) {
        SHLog.v(TAG, "onUpdateCustomerSuccess");
        // A null response leaves the stored customer unchanged; the screen closes either way.
        progress.stopAnimation();
        Customer customer = event.getResponse();
        if (customer != null) {
            User.getInstance().setCustomer(customer);
        }
        finish();
        overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
    }

    @Subscribe
    public void onUpdateCustomerFailure(UpdateCustomerEvent.OnLoadingError event) {
        SHLog.e(TAG, "onUpdateCustomerFailure");
        // The screen stays open with the entered values, so the update can be tapped again.
        progress.stopAnimation();

    }

    /// UI ///////////////////////////////////////////////////////////////////

    private boolean isModified() {
        // A password other than null or the mask is a new one. A null stored name or email never
        // equals a mirrored string, so it always counts as modified.
        return (!firstName.equals(User.getInstance().getCustomer().getFirstName())
                || !lastName.equals(User.getInstance().getCustomer().getLastName())
                || !email.equals(User.getInstance().getCustomer().getEmail())
                || (password != null && !password.equals("******")));
    }

    private void showUpdateButton() {
        // Called only from submit(), so the button appears or hides after a field is confirmed or
        // the email option is toggled, not on each keystroke.
        update.setVisibility(View.VISIBLE);
    }

    private void hideUpdateButton() {
        update.setVisibility(View.GONE);
    }

    private void showLoadingSpinner() {
        //open loading spinner
        progress = new ActivitySpinner(this);
        progress.setLoadingGreenWhiteArrow();
    }

    @Override
    public void onStart() {
        //report analytics for account details
        SHAnalytics.reportAccountDetails();

        // Registers before super.onStart(); if getting or registering the bus throws, the error is
        // only logged and no update replies arrive.
        try {
            bus = APIBus.getInstance();
            bus.register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters only if onStart obtained the bus, so replies stop reaching this screen while
        // it is stopped.
        if (bus != null) {
            try {
                bus.unregister(this);
            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }
        super.onStop();
    }

}
