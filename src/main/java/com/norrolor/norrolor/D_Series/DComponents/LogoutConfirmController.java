package com.norrolor.norrolor.D_Series.DComponents;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrolor.norrolor.A_Series.A1;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.main.SHConfig;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.LogoutEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.UUID;

/**
 * Confirmation screen for logging out. It posts a LogoutEvent request on the API bus and receives
 * the result through the Otto subscribers below, from its first start until it is destroyed.
 */
public class LogoutConfirmController extends Activity {

    private static final String TAG = "LogoutConfirm";
    private Bus bus;
    private ActivitySpinner progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logout);
        Log.d("LogoutConfirmController", "In LogoutConfirmController");

        // Listeners are wired only with a logged-in customer. An instance with no customer is sent
        // to the root activity instead.
        if (User.getInstance().getCustomer() != null) {

            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
            final TextView logout = (TextView) findViewById(R.id.logout);

            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Resources.reEnableViewAfterDelay(logout);

                    // bus is assigned in onStart, so a click always arrives after it has been set,
                    // unless APIBus.getInstance threw there.
                    final UUID uuid = SHConfig.getUUID(LogoutConfirmController.this);
                    // Begin loading animation
                    progress = new ActivitySpinner(LogoutConfirmController.this);
                    // progress is created only here, and both bus handlers call stopAnimation on
                    // it, so they depend on a logout click having come first.
                    progress.setLoadingGreenWhiteArrow();

                    // Make logout request, handle response
                    bus.post(new LogoutEvent.OnLoadingStart(uuid.toString()));
                }
            });

            // Dims the label while pressed and restores it on release or cancel. Nothing else resets
            // the alpha.
            logout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            logout.setAlpha(.5f);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            logout.setAlpha(1.0f);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener above
                    // still fires.
                    return false;
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              cancel.startAnimation(AnimationUtils.loadAnimation(LogoutConfirmController.this, R.anim.scale));

                                              // The 100 ms delay gives the scale animation time to
                                              // play before the activity finishes.
                                              Handler handler = new Handler();
                                              handler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {

                                                      finish();
                                                      // This will override our normal activity transitions
                                                      overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
                                                  }
                                              }, 100);
                                          }
                                      }

            );

            // Swaps the active and inactive drawables on press and release.
            cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancel.setImageDrawable(ContextCompat.getDrawable(LogoutConfirmController.this, R.drawable.back_button_green_active));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            cancel.setImageDrawable(ContextCompat.getDrawable(LogoutConfirmController.this, R.drawable.back_button_green_inactive));
                    }
                    // Returning false lets the cancel click listener receive the event.
                    return false;
                }
            });

        } else {
            // Reached when no customer is loaded. This screen shows nothing
            // without a logged-in user.
            Resources.fallbackToRootActivity(getApplicationContext(), this);
        }
    }

    ///////////////////////////////////////////////////
    //  OTTO
    ///////////////////////////////////////////////////

    @Subscribe
    public void onLogoutSuccess(LogoutEvent.OnLoaded event) {
        // Handle response
        SHLog.v(TAG, "onLogoutSuccess" + event.getResponse().toString());

        // Stop animation
        progress.stopAnimation();

        // Clear out internal data concerning user
        SHConfig.clearUserData(this);

        // Clear out user object
        User.getInstance().setCustomer(null);

        // Move to welcome screen
        Intent intent = new Intent(getApplicationContext(), A1.class);
        // Clearing the whole task leaves A1 as the only activity, so Back cannot return to screens
        // that assumed a logged-in user.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // User data and the customer are cleared before A1 starts, so it never sees the old
        // session.
        startActivity(intent);
        finish();
        // This must follow finish() to replace the default exit transition.
        overridePendingTransition(R.anim.still, R.anim.down_slide_out);
    }

    /**
     * On failure only the spinner stops. The user stays here and can tap logout again.
     */
    @Subscribe
    public void onLogoutFailure(LogoutEvent.OnLoadingError event) {
        // Handle error
        SHLog.e(TAG, "onLogoutFailure" + event.getErrorMessage());

        // Stop animation
        progress.stopAnimation();
    }

    ///////////////////////////////////////////////////
    //  LIFECYCLE
    ///////////////////////////////////////////////////

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onDestroy means a response that arrives while
        // the screen is stopped is still delivered here. A later start's register throws, as the
        // screen is still registered, and is only logged.
        SHAnalytics.reportLogoutConfirmationController();

        try {
            // Remote API request events
            bus = APIBus.getInstance();
            bus.register(this);

        } catch (Exception e) {
            // Errors from getInstance or register are logged, not rethrown. If getInstance failed,
            // bus stays null.
            SHLog.e(TAG, e.toString());
        }

        super.onStart();
    }

    @Override
    public void onDestroy() {

        // Guards against bus never having been assigned in onStart.
        if (bus != null) {
            try {
                bus.unregister(this);
            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }

        super.onDestroy();
    }
}
