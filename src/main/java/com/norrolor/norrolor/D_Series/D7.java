/*
 * Lets the user request a password reset by email. The address can be prefilled from the
 * EXTRA_EMAIL intent extra, and pressing Next or Done on the keyboard with a valid address shows a
 * spinner and posts a ForgotPasswordEvent.OnLoadingStart on the shared Otto bus. The screen
 * registers on that bus in onStart and unregisters in onStop, so the OnLoaded and OnLoadingError
 * replies reach the two @Subscribe handlers only while it is started. Success shows a message and
 * closes the screen three seconds later, while failure shows an error view whose message depends
 * on the response code.
 */
package com.norrolor.norrolor.D_Series;

import Tools.SHLog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.ForgotPasswordEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.ErrorView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class D7 extends Activity {

    private static final String TAG = "D7";

    private EditText email;
    /**
     * Created on the first message and reused afterwards, so later replies change the text of one
     * view instead of adding another.
     */
    private ErrorView errorDialog;

    /**
     * Assigned in onStart; onStop unregisters only when it was set.
     */
    private Bus bus;
    /**
     * Set only when a request is started, which is why both reply handlers check it for null
     * before stopping it.
     */
    private ActivitySpinner progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_d7);

        email = (EditText) findViewById(R.id.email);
        final ImageButton cancel = (ImageButton) findViewById(R.id.back);

        // An absent extra yields null and leaves the field empty.
        String cachedEmail = getIntent().getStringExtra("EXTRA_EMAIL");
        if (cachedEmail != null) {
            email.setText(cachedEmail);
        }

        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    // An address that fails the check is ignored: no request is sent and no
                    // message is shown.
                    if (Resources.isEmailValid(email.getText().toString())) {
                        showLoadingSpinner();
                        bus.post(new ForgotPasswordEvent.OnLoadingStart(email.getText().toString()));
                    }
                }
                // Returning false lets the keyboard still handle the action itself, such as moving
                // focus or closing.
                return false;
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(D7.this, R.anim.scale);
                cancel.startAnimation(myAnim);
                // The 100 ms delay lets the scale animation begin on the button before finish()
                // closes the screen with the slide-out transition.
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Swaps to the pressed image on touch down and back on release or cancel,
                        // giving press feedback for the image button.
                        cancel.setImageDrawable(ContextCompat.getDrawable(D7.this, R.drawable.back_button_green_active));
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        cancel.setImageDrawable(ContextCompat.getDrawable(D7.this, R.drawable.back_button_green_inactive));
                        break;
                }

                // Returning false leaves the touch unconsumed, so the click listener above still
                // receives the tap.
                return false;
            }
        });
    }

    /// ForgotPasswordEvents /////////////////////////////////////////////////
    @Subscribe
    public void onForgotPasswordSuccess(ForgotPasswordEvent.OnLoaded event) {
        // As with a failure, a success can arrive before this screen has shown a spinner.
        if (progress != null) {
            progress.stopAnimation();
        }
        String success = getResources().getString(R.string.forgot_password_success);
        String ok = getResources().getString(R.string.got_it);
        showErrorView(ok, success);
        SHLog.v(TAG, "onForgotPasswordSuccess: " + event.toString());

        // A one-thread scheduler runs finish() three seconds later, giving time to read the
        // message. shutdown() right after scheduling still lets the pending task run, because
        // delayed tasks are kept after shutdown by default, and then lets the thread end.
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3, TimeUnit.SECONDS);
        worker.shutdown();
    }

    @Subscribe
    public void onForgotPasswordFailure(ForgotPasswordEvent.OnLoadingError event) {
        if (progress != null) {
            progress.stopAnimation();
        }

        String oops = getResources().getString(R.string.oops);
        // A 404 gets its own message; every other code, for example 500, gets the general server
        // message.
        if (event.getCode() == 404) {
            String email404 = getResources().getString(R.string.server_4005);
            showErrorView(oops, email404);
        } else {
            String generalError = getResources().getString(R.string.server_5000);
            showErrorView(oops, generalError);
        }
    }

    /// UI ///////////////////////////////////////////////////////////////////

    private void showLoadingSpinner() {
        //open loading spinner
        progress = new ActivitySpinner(this);
        progress.setLoadingGreenWhiteArrow();
    }

    private void showErrorView(String title, String msg) {
        if (errorDialog == null) {
            RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
            errorDialog = ErrorView.instantiate(this, title, msg, main_view);
        } else {
            errorDialog.setNewMessage(title, msg);
        }
        // Shown on both paths, so a reused view displays again even after being dismissed.
        errorDialog.show();
    }

    @Override
    public void onStart() {
        //report analytics for forgot password
        SHAnalytics.reportForgotPassword();

        // Registers before super.onStart(); if getting or registering the bus throws, the error is
        // only logged and the screen receives no replies.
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
