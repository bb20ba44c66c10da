/*
 * Shows the account home screen: it greets the customer, links or unlinks the Nest, IFTTT and
 * Alexa integrations, and leads on to the account, share and logout screens. onCreate wires the
 * click and touch listeners of every row. onStart registers the activity on the shared APIBus and
 * onDestroy unregisters it, and in between the @Subscribe handlers receive the replies to the
 * events that the click handlers post. Nest linking runs an OAuth login in an embedded WebView:
 * its client catches the redirect, checks the returned state against authState and posts the code
 * for exchange. A successful exchange returns a result to the caller and finishes. After each
 * change to the customer's tokens, updateIntegrationButtons redraws the three integration rows
 * from the token store.
 */
package com.norrolor.norrolor.D_Series;

import Tools.SHLog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.D_Series.DComponents.AccountController;
import com.norrolor.norrolor.D_Series.DComponents.LogoutConfirmController;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.AlexaDeauthenticationEvent;
import com.norrolor.norrolor.net.rest_events.IFTTTDeauthenticationEvent;
import com.norrolor.norrolor.net.rest_events.NestAuthenticationEvent;
import com.norrolor.norrolor.net.rest_events.NestDeauthenticationEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.ErrorView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class D1 extends Activity {

    private static final String TAG = "D1";
    /**
     * Event bus taken from APIBus in onStart. The unlink taps, the Nest redirect handler and the
     * register and unregister calls all use it.
     */
    private Bus bus;
    /**
     * Set in onCreate only when a customer exists; every handler reads the customer's OAuth tokens
     * through it.
     */
    private User user;
    /**
     * Random value sent as the OAuth state on each Nest login tap. A redirect is accepted only if
     * it echoes this exact value, so only the most recent login attempt can succeed.
     */
    private UUID authState;

    private TextView nestLabel, IFTTTLabel, alexaLabel;
    private ImageView nestImage, IFTTTImage, alexaImage;
    /**
     * Replaced by each showSpinnerView call; hideSpinnerView stops whichever spinner was made
     * last.
     */
    private ActivitySpinner progress;
    private WebView webView;
    private RelativeLayout webViewContainer;
    /**
     * Built on the first error and then reused with new text, so the screen holds at most one
     * error view.
     */
    private ErrorView errorDialog;

    /**
     * Debounce flag shared by the account, Nest, share and logout rows. A tap sets it and a
     * runnable clears it 100 ms later, so a second tap inside that window does nothing. onStart
     * and onResume also clear it when the screen comes back.
     */
    private boolean isTransitioning;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide status bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_d1);

        // A missing customer sends the user back to the root activity instead of wiring this
        // screen. Every handler below dereferences user.getCustomer(), so the views are only wired
        // when a customer exists.
        if (User.getInstance().getCustomer() != null) {

            user = User.getInstance();

            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
            final ImageButton cancelWebView = (ImageButton) findViewById(R.id.canelWebview);

            final LinearLayout account = (LinearLayout) findViewById(R.id.account);
            final LinearLayout share = (LinearLayout) findViewById(R.id.share);
            final LinearLayout logout = (LinearLayout) findViewById(R.id.logout);
            final LinearLayout linkLayout = (LinearLayout) findViewById(R.id.link);
            final LinearLayout IFTTTLayout = (LinearLayout) findViewById(R.id.ifttt);
            final LinearLayout alexaLayout = (LinearLayout) findViewById(R.id.alexa);

            webViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
            webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            // The client keeps this activity as its context and casts it back to D1 for spinner
            // and error calls.
            webView.setWebViewClient(new SHWebViewClient(this));

            nestLabel = (TextView) findViewById(R.id.nestLabel);
            nestImage = (ImageView) findViewById(R.id.nestImage);
            IFTTTLabel = (TextView) findViewById(R.id.iftttLabel);
            IFTTTImage = (ImageView) findViewById(R.id.iftttImage);
            alexaLabel = (TextView) findViewById(R.id.alexaLabel);
            alexaImage = (ImageView) findViewById(R.id.alexaImage);

            // Draws the three integration rows from the current tokens before any listener can
            // fire.
            updateIntegrationButtons();

            account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isTransitioning) {
                        isTransitioning = true;
                        segueToAccountActivity();
                        // Replaces the default animation of the account screen started just above
                        // with a slide from the right.
                        D1.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
                        account.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isTransitioning = false;
                            }
                        }, 100);
                    }
                }
            });
            account.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Only tints the row while it is pressed. Returning false leaves the event
                    // unconsumed, so the click listener still fires on release.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            account.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_green));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            account.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_dark_background));
                            break;
                    }
                    return false;
                }
            });

            // Built once from the Nest authorization code the customer holds when the screen is
            // created, and reused by every Nest unlink tap.
            final NestDeauthenticationEvent.NestAuthOpts opts = new NestDeauthenticationEvent.NestAuthOpts(user.getCustomer()
                    .getNestAuthorizationCode());

            linkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isTransitioning) {
                        isTransitioning = true;

                        // A stored Nest token makes this row an unlink: the deauthentication is
                        // posted and its reply arrives in onNestDeauthenticationSuccess or
                        // onNestDeauthenticationFailure. Without a token the row starts the OAuth
                        // login in the web view instead.
                        if (user.getCustomer().oAuthTokenForService("nest") != null) {
                            bus.post(new NestDeauthenticationEvent.OnLoadingStart(opts));
                        } else {
                            webViewContainer.setVisibility(View.VISIBLE);
                            // A fresh state for each attempt; shouldOverrideUrlLoading compares
                            // the redirect's state query parameter with this value.
                            authState = UUID.randomUUID();
                            // Appends the state as a query parameter, so a state S makes the login
                            // URL end in &state=S.
                            String nestLoginUrl = String.format("%s&state=%s",
                                    "https://home.nest.com/login/oauth2?client_id=YOUR_NEST_CLIENT_ID",
                                    authState.toString());
                            webView.loadUrl(nestLoginUrl);
                            // The spinner runs until the web view client reports that a page
                            // finished or an error occurred.
                            showSpinnerView();
                        }

                        linkLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isTransitioning = false;
                            }
                        }, 100);
                    }
                }
            });
            linkLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            linkLayout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_green));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            linkLayout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_dark_background));
                            break;
                    }
                    return false;
                }
            });

            IFTTTLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These two rows do not use isTransitioning; they pass the tapped row to
                    // Resources.reEnableViewAfterDelay instead.
                    Resources.reEnableViewAfterDelay(IFTTTLayout);
                    // This row only unlinks. With a token, a deauthentication naming the token's
                    // service is posted; without one, an error view with the connect title and
                    // message is shown, because this screen has no in-app link flow for IFTTT.
                    if (user.getCustomer().oAuthTokenForService("ifttt") != null) {
                        bus.post(new IFTTTDeauthenticationEvent.OnLoadingStart(new IFTTTDeauthenticationEvent.IFTTTDeauthOpts(user.getCustomer()
                                .oAuthTokenForService("ifttt").getService())));
                    } else {
                        showErrorView(getString(R.string.connect_ifttt), getString(R.string.connect_ifttt_message));
                    }
                }
            });
            IFTTTLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            IFTTTLayout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_green));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            IFTTTLayout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_dark_background));
                            break;
                    }
                    return false;
                }
            });

            alexaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Resources.reEnableViewAfterDelay(alexaLayout);
                    // Same pattern as the IFTTT row: unlink when a token exists, otherwise show
                    // the Alexa connect message.
                    if (user.getCustomer().oAuthTokenForService("alexa") != null) {
                        bus.post(new AlexaDeauthenticationEvent.OnLoadingStart(new AlexaDeauthenticationEvent.AlexaDeauthOpts(user.getCustomer()
                                .oAuthTokenForService("alexa").getService())));
                    } else {
                        showErrorView(getString(R.string.connect_alexa), getString(R.string.connect_alexa_message));
                    }
                }
            });
            alexaLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            alexaLayout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_green));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            alexaLayout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_dark_background));
                            break;
                    }
                    return false;
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isTransitioning) {
                        isTransitioning = true;

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Hands a fixed plain-text message to whichever app handles ACTION_SEND
                        // for text/plain.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.messenger_share_msg));
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);

                        share.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isTransitioning = false;
                            }
                        }, 100);
                    }
                }
            });
            share.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            share.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_green));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            share.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_dark_background));
                            break;
                    }
                    return false;
                }
            });

            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isTransitioning) {
                        isTransitioning = true;

                        segueToLogoutActivity();
                        D1.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
                        logout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isTransitioning = false;
                            }
                        }, 100);
                    }
                }
            });
            logout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            logout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_green));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            logout.setBackgroundColor(ContextCompat.getColor(D1.this, R.color.sh_dark_background));
                            break;
                    }
                    return false;
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The scale animation plays first, and finishing is delayed 100 ms so it runs
                    // before the slide-down exit.
                    cancel.startAnimation(AnimationUtils.loadAnimation(D1.this, R.anim.scale));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            D1.this.finish();
                            D1.this.overridePendingTransition(R.anim.still, R.anim.down_slide_out);
                        }
                    }, 100);

                    // Clears the shared debounce flag after the same 100 ms delay.
                    cancel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isTransitioning = false;
                        }
                    }, 100);
                }
            });
            cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancel.setImageDrawable(ContextCompat.getDrawable(D1.this, R.drawable.cancel_button_green_active));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            cancel.setImageDrawable(ContextCompat.getDrawable(D1.this, R.drawable.cancel_button_green_inactive));
                            break;
                    }
                    return false;
                }
            });

            cancelWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing only hides the web view container. The loaded page stays, and the
                    // next login tap loads a new URL with a new state.
                    Resources.reEnableViewAfterDelay(cancelWebView);
                    cancelWebView.startAnimation(AnimationUtils.loadAnimation(D1.this, R.anim.scale));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag together with the hide frees the Nest row for
                            // another tap.
                            hideWebview();
                            isTransitioning = false;
                        }
                    }, 100);
                }
            });
            cancelWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancelWebView.setImageDrawable(ContextCompat.getDrawable(D1.this, R.drawable.cancel_button_blue_active));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            cancelWebView.setImageDrawable(ContextCompat.getDrawable(D1.this, R.drawable.cancel_button_blue_inactive));
                            break;
                    }
                    return false;
                }
            });
        } else {
            // Without a customer none of the views are wired, and control passes to
            // Resources.fallbackToRootActivity.
            Resources.fallbackToRootActivity(getApplicationContext(), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isTransitioning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        isTransitioning = false;
        // Reported on every start, including each return from the account or logout screens.
        SHAnalytics.reportAccountHome();

        final TextView greeting = (TextView) findViewById(R.id.greeting);
        // Falls back to the bare greeting when the name cannot be read; for example, user is still
        // null if onCreate took the fallback path, and the resulting exception is caught here.
        try {
            greeting.setText(String.format("%s %s!", getResources().getString(R.string.greeting), user.getCustomer().getFirstName()));
        } catch (Exception e) {
            greeting.setText(getResources().getString(R.string.greeting));
        }

        // onStart runs on every return to the screen, but unregistering happens only in onDestroy.
        // On a second start Otto rejects the repeat registration with an exception, which is
        // logged here, and the first registration stays active.
        try {
            bus = APIBus.getInstance();
            bus.register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any exception, such as a null bus or an activity that is not registered, is only
            // logged.
            bus.unregister(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    private void segueToAccountActivity() {
        final Intent intent = new Intent(this, AccountController.class);
        startActivity(intent);
    }

    private void segueToLogoutActivity() {
        final Intent intent = new Intent(this, LogoutConfirmController.class);
        startActivity(intent);
    }

    /**
     * Web view client for the Nest login: it stops the spinner when a page finishes or fails, and
     * it intercepts the OAuth redirect.
     */
    private class SHWebViewClient extends WebViewClient {

        /**
         * The D1 that created this client; each callback casts it back to reach the activity's
         * private helpers.
         */
        Context mContext;

        public SHWebViewClient(Context context) {
            this.mContext = context;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback fires for failed subresources as well as the main page, so a failed
            // image or script also stops the spinner.
            SHLog.i(TAG, "onReceivedError: " + error.toString());
            D1 activity = (D1) mContext;
            activity.hideSpinnerView();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            D1 activity = (D1) mContext;
            activity.hideSpinnerView();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Only the OAuth redirect is handled here, and true keeps the web view from loading it.
            // Any other navigation returns false, so the web view loads it itself.
            SHLog.i(TAG, "shouldOverrideUrlLoading: " + Uri.parse(url).getHost());
            try {
                // Only this URL's host is used: a navigation counts as the redirect when its host
                // matches, whatever its path.
                URL redirectURL = new URL("https://service.example:443/apiV1/");
                SHLog.i(TAG, "shouldOverrideUrlLoading: " + Uri.parse(url).getHost() + "\n" + redirectURL.getHost());
                // OAuth redirect: take the code and check the returned state against the one sent
                if (Uri.parse(url).getHost().equals(redirectURL.getHost())) {
                    // statesMatch stays false when the redirect carries no state or a different
                    // one, for example a page from an earlier attempt whose UUID a later tap
                    // replaced.
                    boolean statesMatch = false;
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");

                    String state = uri.getQueryParameter("state");
                    if (state != null && state.equals(authState.toString())) {
                        statesMatch = true;
                    }

                    D1 activity = (D1) mContext;
                    // Both a code in this redirect and a matching state are needed before the code
                    // is stored on the customer and the token exchange is posted on the bus.
                    if (code != null && statesMatch) {
                        // The code is saved on the customer before the exchange is posted; the
                        // reply arrives in onNestAuthenticationSuccess or
                        // onNestAuthenticationFailure.
                        user.getCustomer().setNestAuthorizationCode(code);
                        NestAuthenticationEvent.NestAuthOpts opts = new NestAuthenticationEvent.NestAuthOpts(code);
                        bus.post(new NestAuthenticationEvent.OnLoadingStart(opts));
                    } else {
                        activity.showErrorView(getResources().getString(R.string.oops), getResources().getString(R.string.link_with_nest_error));
                    }
                    // True is returned for every matching host, including a rejected redirect, so
                    // the redirect page itself is never loaded.
                    return true;
                }

            } catch (MalformedURLException e) {
                // A URL that fails to parse is only logged, and the navigation then falls through
                // to normal loading.
                SHLog.i(TAG, "shouldOverrideUrlLoading: " + e.toString());
            }

            return false;
        }
    }

    /**
     * Hides the login container without clearing the page or the spinner.
     */
    public void hideWebview() {
        webViewContainer.setVisibility(View.GONE);
    }

    private void showSpinnerView() {
        // Each call builds a new spinner and stores it in progress.
        progress = new ActivitySpinner(this);
        progress.setLoadingBlueWhiteArrow();
    }

    private void hideSpinnerView() {
        // Called by the web view client when a page finishes or an error is reported.
        progress.stopAnimation();
    }

    @Subscribe
    public void onNestAuthenticationSuccess(NestAuthenticationEvent.OnLoaded event) {
        SHLog.v(TAG, "onUpdateCustomerSuccess");
        user.getCustomer().upsertOAuthTokens(event.getResponse());

        updateIntegrationButtons();

        Intent previousScreen = new Intent(getApplicationContext(), RootActivity.class);
        previousScreen.putExtra("nestDidAuthenticate", event.getResponse().toJson());
        setResult(4000, previousScreen);
        finish();
        overridePendingTransition(R.anim.still, R.anim.down_slide_out);
    }

    @Subscribe
    public void onNestAuthenticationFailure(NestAuthenticationEvent.OnLoadingError event) {
        SHLog.e(TAG, "onNestAuthenticationFailure " + event.getErrorMessage());

        showErrorView(getResources().getString(R.string.oops), getResources().getString(R.string.link_with_nest_error));
    }

    @Subscribe
    public void onNestDeauthenticationSuccess(NestDeauthenticationEvent.OnLoaded event) {
        SHLog.v(TAG, "onNestDeauthenticationSuccess " + event.getResponse());
        user.getCustomer().removeOAuthTokenforService("nest");
        updateIntegrationButtons();
    }

    @Subscribe
    public void onNestDeauthenticationFailure(NestDeauthenticationEvent.OnLoadingError event) {
        SHLog.e(TAG, "onNestDeauthenticationFailure " + event.getErrorMessage());
    }

    @Subscribe
    public void onIFTTTDeauthenticationSuccess(IFTTTDeauthenticationEvent.OnLoaded event) {
        SHLog.v(TAG, "onIFTTTDeauthenticationSuccess " + event.getResponse());
        user.getCustomer().removeOAuthTokenforService("ifttt");
        updateIntegrationButtons();
    }

    @Subscribe
    public void onIFTTTDeauthenticationFailure(IFTTTDeauthenticationEvent.OnLoadingError event) {
        SHLog.e(TAG, "onIFTTTDeauthenticationFailure " + event.getErrorMessage());
    }

    @Subscribe
    public void onAlexaDeauthenticationSuccess(AlexaDeauthenticationEvent.OnLoaded event) {
        SHLog.v(TAG, "onAlexaDeauthenticationSuccess " + event.getResponse());
        user.getCustomer().removeOAuthTokenforService("alexa");
        updateIntegrationButtons();
    }

    @Subscribe
    public void onAlexaDeauthenticationFailure(AlexaDeauthenticationEvent.OnLoadingError event) {
        SHLog.e(TAG, "onAlexaDeauthenticationFailure " + event.getErrorMessage());
    }

    /**
     * The first call builds the error view inside main_view; later calls reuse it, replace its
     * text and show it again. Both paths then apply the green theme and hide the pointer.
     */
    private void showErrorView(String title, String msg) {
        if (errorDialog == null) {
            RelativeLayout errorView = (RelativeLayout) findViewById(R.id.main_view);
            errorDialog = ErrorView.instantiate(this, title, msg, errorView);

        } else {
            errorDialog.setNewMessage(title, msg);
            errorDialog.show();
        }

        errorDialog.setGreenTheme();
        errorDialog.hidePointer();
    }

    private void updateIntegrationButtons() {
        // A row counts as linked exactly when the customer holds a token for its service. For
        // example, with only an ifttt token, the IFTTT row shows the unlink text with a check, and
        // the Nest and Alexa rows show their link text with small arrows.
        boolean isNestAuthorized = (user.getCustomer().oAuthTokenForService("nest") != null);
        boolean isIFTTTAuthorized = (user.getCustomer().oAuthTokenForService("ifttt") != null);
        boolean isAlexaAuthorized = (user.getCustomer().oAuthTokenForService("alexa") != null);

        String nestUnlink = getString(R.string.unlink_with_nest);
        String nestLink = getString(R.string.link_with_nest);
        String IFTTTUnlink = getString(R.string.unlink_with_ifttt);
        String IFTTTLink = getString(R.string.connect_ifttt);
        String alexaUnlink = getString(R.string.unlink_with_alexa);
        String alexaLink = getString(R.string.connect_alexa);

        String nestText, IFTTTText, alexaText;
        nestText = isNestAuthorized ? nestUnlink : nestLink;
        IFTTTText = isIFTTTAuthorized ? IFTTTUnlink : IFTTTLink;
        alexaText = isAlexaAuthorized ? alexaUnlink : alexaLink;

        nestImage.setBackground(isNestAuthorized ? ContextCompat.getDrawable(this, R.drawable.check_green) : ContextCompat.getDrawable(this, R.drawable.arrow_green_small));
        nestLabel.setText(nestText);
        IFTTTImage.setBackground(isIFTTTAuthorized ? ContextCompat.getDrawable(this, R.drawable.check_green) : ContextCompat.getDrawable(this, R.drawable.arrow_green_small));
        IFTTTLabel.setText(IFTTTText);
        alexaImage.setBackground(isAlexaAuthorized ? ContextCompat.getDrawable(this, R.drawable.check_green) : ContextCompat.getDrawable(this, R.drawable.arrow_green_small));
        alexaLabel.setText(alexaText);

    }

}
