/*
 * Turns request events received by its @Subscribe handlers into asynchronous calls on a Retrofit
 * HTTP service and posts each outcome as a result event onto the bus from APIBus. The constructor
 * builds the HTTP stack for each instance: it reads and trims the app's version name, picks the
 * base URL, and creates the NorroLorAPI proxy that every handler shares with the bus, the version
 * string and the UUID. Each handler unpacks the OnLoadingStart event's request and enqueues one
 * call. Its callback posts OnLoaded with the parsed body, or OnLoadingError with the error text
 * and HTTP code, or, for a transport failure, OnLoadingError with code -1 (or the event class's
 * FAILED constant when the throwable has no message). Handlers for Get… events report nothing to
 * SHAnalytics, while the others report the request before enqueueing and report failures
 * afterwards. All posting goes through post, which swallows bus exceptions, and error bodies are
 * read once through getErrorBodySafe.
 */
package com.norrolor.norrolor.net;

import Tools.SHLog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norrolor.norrolor.main.SHConfig;
import com.norrolor.norrolor.models.AccessToken;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.LinkingAttempt;
import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.RequestResponse;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.SavedPlace;
import com.norrolor.norrolor.net.rest_events.AlexaDeauthenticationEvent;
import com.norrolor.norrolor.net.rest_events.CreateCustomerEvent;
import com.norrolor.norrolor.net.rest_events.CreateLinkingAttemptEvent;
import com.norrolor.norrolor.net.rest_events.CreateOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.CreatePendingOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.CreateSavedPlaceEvent;
import com.norrolor.norrolor.net.rest_events.DeleteNestCamEvent;
import com.norrolor.norrolor.net.rest_events.DeleteOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.DeleteSavedPlaceEvent;
import com.norrolor.norrolor.net.rest_events.ForgotPasswordEvent;
import com.norrolor.norrolor.net.rest_events.GetCustomerEvent;
import com.norrolor.norrolor.net.rest_events.GetCustomerInfoEvent;
import com.norrolor.norrolor.net.rest_events.GetDeviceEvent;
import com.norrolor.norrolor.net.rest_events.GetNestCamsEvent;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductsEvent;
import com.norrolor.norrolor.net.rest_events.GetProductBySkuEvent;
import com.norrolor.norrolor.net.rest_events.GetProductsByTypeEvent;
import com.norrolor.norrolor.net.rest_events.GetSavedPlaceEvent;
import com.norrolor.norrolor.net.rest_events.IFTTTDeauthenticationEvent;
import com.norrolor.norrolor.net.rest_events.LoginEvent;
import com.norrolor.norrolor.net.rest_events.LogoutEvent;
import com.norrolor.norrolor.net.rest_events.NestAuthenticationEvent;
import com.norrolor.norrolor.net.rest_events.NestDeauthenticationEvent;
import com.norrolor.norrolor.net.rest_events.RefreshNestCamsEvent;
import com.norrolor.norrolor.net.rest_events.RegisterOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.Status;
import com.norrolor.norrolor.net.rest_events.UpdateCustomerEvent;
import com.norrolor.norrolor.net.rest_events.UpdateDeviceEvent;
import com.norrolor.norrolor.net.rest_events.UpdateLinkingAttemptEvent;
import com.norrolor.norrolor.net.rest_events.UpdateNestCamsEvent;
import com.norrolor.norrolor.net.rest_events.UpdateOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.UpdatePresetEvent;
import com.norrolor.norrolor.net.rest_events.UpdateSavedPlaceEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Holds one bus, one Retrofit service, the trimmed version name and an installation UUID, and
 * exposes one overloaded onLoadingStart per request event type. Otto picks the overload by the
 * exact runtime class of the posted event, so a new request kind needs a new overload taking its
 * own OnLoadingStart class. Otto delivers only to objects registered on the bus that carries the
 * event, so constructing an instance does not by itself make any handler run.
 */
public class REST {
    /**
     * Log tag shared by every SHLog call here, including those made inside the Retrofit callbacks
     * and in getErrorBodySafe.
     */
    private static final String TAG = "SH REST API";

    private static REST client;
    /**
     * Destination for every result event. Handlers never call it directly but go through post, so
     * that an exception thrown during delivery cannot escape into a Retrofit callback.
     */
    private final Bus bus;
    /**
     * Retrofit proxy for NorroLorAPI, created once in the constructor. Each method returns a Call
     * that the handlers enqueue at once, so the HTTP work runs off the caller's thread and the
     * outcome arrives later in a Callback.
     */
    private final NorroLorAPI service;
    /**
     * Version name sent with nearly every call, right after the UUID. It starts as an empty
     * string, is then replaced in the constructor by the package's version name with certain
     * suffixes removed, or by "unknown" if the package lookup fails.
     */
    private String version = "";
    /**
     * Sent as text, through uuid.toString(), in the first argument slot of every service call made
     * by this class.
     */
    private final UUID uuid;

    /**
     * Constructs a new REST on every call, each with its own OkHttpClient, Retrofit instance and
     * NorroLorAPI proxy. Two calls therefore give two independent objects that share only what
     * APIBus.getInstance returns.
     */
    public static REST getInstance(Context context, UUID uuid) {
        return new REST(context, uuid);
    }

    /**
     * Delegates to the two-argument factory, using the UUID that SHConfig.getUUID returns for this
     * context.
     */
    public static REST getInstance(Context context) {
        return getInstance(context, SHConfig.getUUID(context));
    }

    /**
     * Order matters only in that version must be set before any handler runs. All fields are
     * assigned here, and the service is the last one, once the HTTP client and base URL are ready.
     */
    public REST(Context context, UUID identifier) {
        bus = APIBus.getInstance();

        uuid = identifier;

        // get the app version
        try {
            // Looks up this app's own package with flags 0, so only basic PackageInfo fields such
            // as versionName are filled in.
            version = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;

            // String.replace removes every occurrence of the text, not just a trailing one. A name
            // such as "X-debug" becomes "X", and a name carrying two of these markers loses both.
            // The three replacements are independent, so their order does not change the result.
            version = version.replace("-debug", "");
            version = version.replace("-dev", "");
            version = version.replace("-stage", "");

        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is the only exception caught here. The error is logged with
            // its stack trace before the fallback value is set.
            SHLog.e(TAG, "couldn't find version name", e);
            // The server then receives the literal text "unknown" in the version slot of every
            // call made through this instance.
            version = "unknown";
        }

        // Relative endpoint paths resolve against this URL. Because it ends in "/", a path such as
        // "customers" becomes ".../apiV1/customers". A path starting with "/" would replace
        // "/apiV1/" entirely. The system property "norrolor.apiUrl" points it at another backend.
        String apiUrl = System.getProperty("norrolor.apiUrl", "https://api.homeware.example:443/apiV1/");

        // Added as an application interceptor, so it logs each request once as the app sends it,
        // not once per network attempt or redirect.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // request bodies carry passwords, so only request lines and status codes are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Only the logging interceptor is added. Timeouts, connection pooling and redirects keep
        // OkHttp's builder defaults.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor).build();

        // Gson converts successful response bodies into the declared return types of NorroLorAPI,
        // such as Customer or List<NestCam>. Error bodies are not converted and reach the handlers
        // as raw ResponseBody objects.
        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Retrofit builds the proxy from the annotations on NorroLorAPI. A malformed annotation on
        // any of its methods surfaces as an exception when that method is first called, not here.
        service = retrofit.create(NorroLorAPI.class);
    }

    /**
     * Sends the Nest authorization code from the request with the UUID and version. A 2xx reply
     * becomes NestAuthenticationEvent.OnLoaded carrying the parsed AccessToken. Analytics are
     * recorded under NOTIFICATION_UPDATE_CUSTOMER_AUTHORIZE_NEST.
     */
    @Subscribe
    public void onLoadingStart(final NestAuthenticationEvent.OnLoadingStart nestAuthenticationEvent) {
        SHLog.i(TAG, "received NestAuthentication event");
        // Recorded before the call is enqueued, so one report is logged per attempt whether or not
        // the request later fails.
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_AUTHORIZE_NEST);
        NestAuthenticationEvent.NestAuthOpts opts = nestAuthenticationEvent.getRequest();
        service.nestAuthentication(uuid.toString(), version, opts.getNestAuthCode()).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(final Response<AccessToken> response) {
                // isSuccess is true only for HTTP codes 200 to 299. A 401, for example, goes to
                // the else branch, and nothing in this branch checks response.body() for null
                // before posting it.
                if (response.isSuccess()) {
                    post(new NestAuthenticationEvent.OnLoaded(response.body()));
                } else {
                    // The code and error text are captured first, and the same string then feeds
                    // both the error event and the analytics report, because the body can be read
                    // only once.
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new NestAuthenticationEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_AUTHORIZE_NEST, errorBody, code));
                }
            }

            // Retrofit calls this when no HTTP response was obtained, for example when the host
            // cannot be reached. -1 stands in for a status code, so subscribers can tell these
            // cases apart from real HTTP errors.
            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new NestAuthenticationEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    // With no message to carry, the event class's shared FAILED constant is posted
                    // instead of a new OnLoadingError.
                    post(NestAuthenticationEvent.FAILED);
                }
                // The analytics text is the throwable's message, which may itself be null, or
                // FAILED's toString() when the throwable is null. The code is always -1 on this
                // path.
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_AUTHORIZE_NEST, t != null ? t.getMessage(): NestAuthenticationEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Mirrors the Nest authentication handler but calls nestDeauthentication. It reads the code
     * through the same getNestAuthCode accessor, this time from NestDeauthenticationEvent's own
     * NestAuthOpts, and posts NestDeauthenticationEvent results.
     */
    @Subscribe
    public void onLoadingStart(final NestDeauthenticationEvent.OnLoadingStart nestDeauthenticationEvent) {
        SHLog.i(TAG, "received NestDeauthentication event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_NEST);
        NestDeauthenticationEvent.NestAuthOpts opts = nestDeauthenticationEvent.getRequest();
        // The expected reply is still an AccessToken, and on success it is passed unchanged to the
        // OnLoaded event.
        service.nestDeauthentication(uuid.toString(), version, opts.getNestAuthCode()).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(final Response<AccessToken> response) {
                if (response.isSuccess()) {
                    post(new NestDeauthenticationEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Subscribers receive the raw error body text, not a parsed model, so any
                    // server error format must be decoded on their side.
                    post(new NestDeauthenticationEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_NEST, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Same split as the other handlers: a message yields OnLoadingError(message, -1),
                // otherwise the FAILED constant.
                if (t != null && t.getMessage() != null) {
                    post(new NestDeauthenticationEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(NestDeauthenticationEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_NEST, t != null ? t.getMessage(): NestDeauthenticationEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Revokes the Alexa link by sending the auth code from AlexaDeauthOpts. Results go out as
     * AlexaDeauthenticationEvent and analytics use the DEAUTHORIZE_ALEXA key.
     */
    @Subscribe
    public void onLoadingStart(final AlexaDeauthenticationEvent.OnLoadingStart event) {
        SHLog.i(TAG, "received AlexaDeauthenticationEvent event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_ALEXA);
        AlexaDeauthenticationEvent.AlexaDeauthOpts opts = event.getRequest();
        // The auth code comes from getAuthCode here, not getNestAuthCode as in the Nest handlers,
        // because the options type differs.
        service.alexaDeauthentication(uuid.toString(), version, opts.getAuthCode()).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(final Response<AccessToken> response) {
                if (response.isSuccess()) {
                    post(new AlexaDeauthenticationEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Posted before the analytics call, so subscribers see the error even if
                    // reporting to SHAnalytics throws.
                    post(new AlexaDeauthenticationEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_ALEXA, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // A throwable whose message is an empty string still counts as having a message
                // and produces OnLoadingError with that empty text.
                if (t != null && t.getMessage() != null) {
                    post(new AlexaDeauthenticationEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(AlexaDeauthenticationEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_ALEXA, t != null ? t.getMessage(): AlexaDeauthenticationEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Same shape as the Alexa handler, but for the IFTTT link. It calls iftttDeauthentication and
     * reports under the DEAUTHORIZE_IFTTT key.
     */
    @Subscribe
    public void onLoadingStart(final IFTTTDeauthenticationEvent.OnLoadingStart event) {
        SHLog.i(TAG, "received IFTTTDeauthenticationEvent event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_IFTTT);
        IFTTTDeauthenticationEvent.IFTTTDeauthOpts opts = event.getRequest();
        // The auth code is read from IFTTTDeauthOpts.getAuthCode and sent after the UUID and
        // version.
        service.iftttDeauthentication(uuid.toString(), version, opts.getAuthCode()).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(final Response<AccessToken> response) {
                if (response.isSuccess()) {
                    post(new IFTTTDeauthenticationEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Error events carry the status code, so a subscriber can react to a 404
                    // differently from a 500 without parsing the body.
                    post(new IFTTTDeauthenticationEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_IFTTT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Transport failures post -1 as the code, which no HTTP status can be.
                if (t != null && t.getMessage() != null) {
                    post(new IFTTTDeauthenticationEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(IFTTTDeauthenticationEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_DEAUTHORIZE_IFTTT, t != null ? t.getMessage(): IFTTTDeauthenticationEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Fetches the Nest cams for the id taken from the request. It posts the parsed list or an
     * error and, like the other Get… handlers, records nothing in SHAnalytics.
     */
    @Subscribe
    public void onLoadingStart(final GetNestCamsEvent.OnLoadingStart event) {
        SHLog.i(TAG, "received GetNestCams event");
        // The id comes from event.getRequest().getId(). What the id refers to is decided by the
        // event class and the API interface, not here.
        service.getNestCams(uuid.toString(), version, event.getRequest().getId()).enqueue(new Callback<List<NestCam>>() {
            @Override
            public void onResponse(final Response<List<NestCam>> response) {
                if (response.isSuccess()) {
                    post(new GetNestCamsEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    // Unlike most handlers, this one keeps the ResponseBody object and reads it
                    // inline while building the event. The body is still read exactly once.
                    final ResponseBody errorBody = response.errorBody();
                    post(new GetNestCamsEvent.OnLoadingError(getErrorBodySafe(errorBody), code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Here t is checked for null before its message is read, so a null throwable posts
                // GetNestCamsEvent.FAILED.
                if (t != null && t.getMessage() != null) {
                    post(new GetNestCamsEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetNestCamsEvent.FAILED);
                }
            }
        });
    }

    /**
     * Sends one of three field updates for a single Nest cam, chosen by getNestUpdateType. All
     * three cases call the same updateNestCams API method with the cam id, and they differ only in
     * the fourth argument. The success or error result is posted as UpdateNestCamsEvent.
     */
    @Subscribe
    public void onLoadingStart(final UpdateNestCamsEvent.OnLoadingStart event) {
        SHLog.i(TAG, "received UpdateNestCams event");
        // Reported before the switch, so an update type that matches no case is still counted as a
        // request even though nothing is sent.
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM);
        UpdateNestCamsEvent.UpdateNestCamsOpts opts = event.getRequest();
        // Only the values 1, 2 and 3 are handled. With no default branch, any other value enqueues
        // nothing and posts no event, so a subscriber waiting for a result would never hear back.
        switch ((event.getRequest().getNestUpdateType())) {
            case 1:
                // Case 1 always sends the fixed string "1" as the fourth argument, whatever the
                // cam object holds.
                service.updateNestCams(uuid.toString(), version, opts.getNestCam().getNestCamId(), "1").enqueue(new Callback<NestCam>() {
                    @Override
                    public void onResponse(final Response<NestCam> response) {
                        if (response.isSuccess()) {
                            post(new UpdateNestCamsEvent.OnLoaded(response.body()));
                        } else {
                            final int code = response.code();
                            final String errorBody = getErrorBodySafe(response.errorBody());
                            // Each case has its own copy of this callback, so a change to error
                            // handling must be made in all three.
                            post(new UpdateNestCamsEvent.OnLoadingError(errorBody, code));
                            SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM, errorBody, code));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        if (t != null && t.getMessage() != null) {
                            post(new UpdateNestCamsEvent.OnLoadingError(t.getMessage(), -1));
                        } else {
                            post(UpdateNestCamsEvent.FAILED);
                        }
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM, t != null ? t.getMessage(): UpdateNestCamsEvent.FAILED.toString(), -1));
                    }
                });
                break;

            case 2:
                // Case 2 sends the cam's isSelected() value as the fourth argument. Which
                // updateNestCams overload Retrofit binds to depends on that value's static type.
                service.updateNestCams(uuid.toString(), version, opts.getNestCam().getNestCamId(), opts.getNestCam().isSelected()).enqueue(new Callback<NestCam>() {
                    @Override
                    public void onResponse(final Response<NestCam> response) {
                        if (response.isSuccess()) {
                            post(new UpdateNestCamsEvent.OnLoaded(response.body()));
                        } else {
                            final int code = response.code();
                            final String errorBody = getErrorBodySafe(response.errorBody());
                            post(new UpdateNestCamsEvent.OnLoadingError(errorBody, code));
                            SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM, errorBody, code));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        if (t != null && t.getMessage() != null) {
                            post(new UpdateNestCamsEvent.OnLoadingError(t.getMessage(), -1));
                        } else {
                            post(UpdateNestCamsEvent.FAILED);
                        }
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM, t != null ? t.getMessage(): UpdateNestCamsEvent.FAILED.toString(), -1));
                    }
                });
                break;

            case 3:
                // Type 3 sends the camera's working brightness (the slider's) as the fourth argument.
                service.updateNestCams(uuid.toString(), version, opts.getNestCam().getNestCamId(), opts.getNestCam().getWorkingBrightness()).enqueue(new Callback<NestCam>() {
                    @Override
                    public void onResponse(final Response<NestCam> response) {
                        if (response.isSuccess()) {
                            post(new UpdateNestCamsEvent.OnLoaded(response.body()));
                        } else {
                            // Same handling as the other two cases: the error text is read once
                            // and shared by the event and the analytics report.
                            final int code = response.code();
                            final String errorBody = getErrorBodySafe(response.errorBody());
                            post(new UpdateNestCamsEvent.OnLoadingError(errorBody, code));
                            SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM, errorBody, code));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        if (t != null && t.getMessage() != null) {
                            post(new UpdateNestCamsEvent.OnLoadingError(t.getMessage(), -1));
                        } else {
                            post(UpdateNestCamsEvent.FAILED);
                        }
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_NEST_CAM, t != null ? t.getMessage(): UpdateNestCamsEvent.FAILED.toString(), -1));
                    }
                });
                break;
        }
    }

    /**
     * Asks the server to refresh the Nest cam list for the request's id. The full refreshed list
     * comes back as RefreshNestCamsEvent.OnLoaded. Unlike the plain Get handler, this one reports
     * to SHAnalytics.
     */
    @Subscribe
    public void onLoadingStart(final RefreshNestCamsEvent.OnLoadingStart event) {
        SHLog.i(TAG, "received RefreshNestCams event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_REFRESH_NEST_CAMS);
        // The reply is parsed as a List<NestCam>, the same type the Get handler receives, so
        // subscribers can handle both with the same code.
        service.refreshNestCams(uuid.toString(), version, event.getRequest().getId()).enqueue(new Callback<List<NestCam>>() {
            @Override
            public void onResponse(final Response<List<NestCam>> response) {
                if (response.isSuccess()) {
                    post(new RefreshNestCamsEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new RefreshNestCamsEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_REFRESH_NEST_CAMS, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // A null message, or a null throwable, falls through to
                // RefreshNestCamsEvent.FAILED.
                if (t != null && t.getMessage() != null) {
                    post(new RefreshNestCamsEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(RefreshNestCamsEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_REFRESH_NEST_CAMS, t != null ? t.getMessage(): RefreshNestCamsEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Deletes a Nest cam by its device id. The owned product's id is added as an extra argument
     * when the request carries one.
     */
    @Subscribe
    public void onLoadingStart(final DeleteNestCamEvent.OnLoadingStart event) {
        SHLog.i(TAG, "received DeleteNestCams event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_DELETE_NEST_CAM);
        DeleteNestCamEvent.DeleteNestCamOpts opts = event.getRequest();

        // Picks the API overload. With an owned product present, both ids are sent. Without one,
        // only getNestCamDeviceId is sent, through the shorter overload.
        if (opts.getOwnedProduct() != null) {
            // The reply is parsed as a plain String and posted unchanged in
            // DeleteNestCamEvent.OnLoaded.
            service.deleteNestCam(uuid.toString(), version, opts.getNestCam().getNestCamDeviceId(), opts.getOwnedProduct().getId()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(final Response<String> response) {
                    if (response.isSuccess()) {
                        post(new DeleteNestCamEvent.OnLoaded(response.body()));
                    } else {
                        final int code = response.code();
                        final String errorBody = getErrorBodySafe(response.errorBody());
                        post(new DeleteNestCamEvent.OnLoadingError(errorBody, code));
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_NEST_CAM, errorBody, code));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    if (t != null && t.getMessage() != null) {
                        post(new DeleteNestCamEvent.OnLoadingError(t.getMessage(), -1));
                    } else {
                        post(DeleteNestCamEvent.FAILED);
                    }
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_NEST_CAM, t != null ? t.getMessage(): DeleteNestCamEvent.FAILED.toString(), -1));
                }
            });
        } else {

            // This branch sends the device id alone. Its callback is identical to the one in the
            // other branch, so both post the same event types with the same analytics key.
            service.deleteNestCam(uuid.toString(), version, opts.getNestCam().getNestCamDeviceId()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(final Response<String> response) {
                    if (response.isSuccess()) {
                        post(new DeleteNestCamEvent.OnLoaded(response.body()));
                    } else {
                        final int code = response.code();
                        final String errorBody = getErrorBodySafe(response.errorBody());
                        post(new DeleteNestCamEvent.OnLoadingError(errorBody, code));
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_NEST_CAM, errorBody, code));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    if (t != null && t.getMessage() != null) {
                        post(new DeleteNestCamEvent.OnLoadingError(t.getMessage(), -1));
                    } else {
                        post(DeleteNestCamEvent.FAILED);
                    }
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_NEST_CAM, t != null ? t.getMessage(): DeleteNestCamEvent.FAILED.toString(), -1));
                }
            });

        }
    }

    /**
     * Registers a new account from the email, password and names in CreateCustomerOpts. The
     * created Customer arrives in CreateCustomerEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final CreateCustomerEvent.OnLoadingStart createCustomerEvent) {
        SHLog.i(TAG, "received createCustomer event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_CREATE_CUSTOMER);
        CreateCustomerEvent.CreateCustomerOpts opts = createCustomerEvent.getRequest();
        // Arguments bind by position, so email, password, first name and last name must stay in
        // the order NorroLorAPI.createCustomer declares.
        service.createCustomer(uuid.toString(), version, opts.getEmail(), opts.getPassword(), opts.getFirstName(), opts
                .getLastName()).enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(final Response<Customer> response) {
                if (response.isSuccess()) {
                    post(new CreateCustomerEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // A rejected sign-up, for example an email already in use, reaches subscribers
                    // only as the raw error text and its status code.
                    post(new CreateCustomerEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_CUSTOMER, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Only failures with a message produce OnLoadingError. A null throwable or a null
                // message posts CreateCustomerEvent.FAILED.
                if (t != null && t.getMessage() != null) {

                    post(new CreateCustomerEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(CreateCustomerEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_CUSTOMER, t != null ? t.getMessage(): CreateCustomerEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Updates the account: email, first name and last name come from opts.getCustomer(), while the
     * password comes from opts directly. The server's updated Customer is posted in
     * UpdateCustomerEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final UpdateCustomerEvent.OnLoadingStart updateCustomerEvent) {
        SHLog.i(TAG, "received updateCustomer event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_ACCOUNT);
        UpdateCustomerEvent.UpdateCustomerOpts opts = updateCustomerEvent.getRequest();
        // The password is a separate value on the options, not a field of the Customer object, so
        // changing names or email still sends whatever getPassword returns.
        service.updateCustomer(uuid.toString(), version, opts.getCustomer().getEmail(), opts.getPassword(), opts
                .getCustomer().getFirstName(), opts.getCustomer().getLastName()).enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(final Response<Customer> response) {
                if (response.isSuccess()) {
                    post(new UpdateCustomerEvent.OnLoaded(response
                            .body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Error text and code are kept together so the subscriber can show the
                    // server's own message.
                    post(new UpdateCustomerEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_ACCOUNT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new UpdateCustomerEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(UpdateCustomerEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_CUSTOMER_ACCOUNT, t != null ? t.getMessage(): UpdateCustomerEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * The request object is the email string itself, not an options wrapper. The server's Status
     * reply is posted in ForgotPasswordEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final ForgotPasswordEvent.OnLoadingStart forgotPasswordEvent) {
        SHLog.i(TAG, "received forgotEmail event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_FORGOT_PASSWORD);
        final String email = forgotPasswordEvent.getRequest();
        service.forgotPassword(uuid.toString(), version, email).enqueue(new Callback<Status>() {
            @Override
            public void onResponse(final Response<Status> response) {
                if (response.isSuccess()) {
                    post(new ForgotPasswordEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new ForgotPasswordEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_FORGOT_PASSWORD, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    // The only failure path in this class that prints a stack trace and logs the
                    // message. Other handlers post the error without logging it.
                    t.printStackTrace();
                    SHLog.i(TAG, "forgot password error");
                    SHLog.i(TAG, t.getMessage());
                    post(new ForgotPasswordEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    SHLog.i(TAG, "forgot password FAILEd");
                    // As elsewhere, a failure without a message posts the shared FAILED constant.
                    post(ForgotPasswordEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_FORGOT_PASSWORD, t != null ? t.getMessage() : ForgotPasswordEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Creates an owned product record from SKU, device id and serial number, using one of three
     * endpoints. Two callbacks are built first because the pending endpoint posts
     * CreatePendingOwnedProductEvent results while the other two post CreateOwnedProductEvent. All
     * three report under the same analytics key.
     */
    @Subscribe
    public void onLoadingStart(final CreateOwnedProductEvent.OnLoadingStart createOwnedProductEvent) {
        SHLog.i(TAG, "received createOwnedProduct event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_CREATE_OWNED_PRODUCT);
        CreateOwnedProductEvent.CreateOwnedProductOpts opts = createOwnedProductEvent.getRequest();
        // Used by both the get-or-create and the plain create calls, so subscribers cannot tell
        // from the event type which endpoint produced the result.
        final Callback<OwnedProduct> callback = new Callback<OwnedProduct>() {
            @Override
            public void onResponse(final Response<OwnedProduct> response) {
                if (response.isSuccess()) {
                    post(new CreateOwnedProductEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new CreateOwnedProductEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_OWNED_PRODUCT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new CreateOwnedProductEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(CreateOwnedProductEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_OWNED_PRODUCT, t != null ? t.getMessage(): CreateOwnedProductEvent.FAILED.toString(), -1));
            }
        };
        // Posts pending-specific events but still reports failures under
        // NOTIFICATION_CREATE_OWNED_PRODUCT, so analytics do not separate pending from normal
        // creation.
        final Callback<OwnedProduct> pendingCallback = new Callback<OwnedProduct>() {
            @Override
            public void onResponse(final Response<OwnedProduct> response) {
                if (response.isSuccess()) {
                    post(new CreatePendingOwnedProductEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new CreatePendingOwnedProductEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_OWNED_PRODUCT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new CreatePendingOwnedProductEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(CreatePendingOwnedProductEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_OWNED_PRODUCT, t != null ? t.getMessage(): CreatePendingOwnedProductEvent.FAILED.toString(), -1));
            }
        };


        // get() is tested first. If get() and pending() are both true, only
        // getOrCreateOwnedProduct is called and the result is posted as CreateOwnedProductEvent.
        // If both are false, the plain create endpoint is used.
        if (opts.get()) {
            service.getOrCreateOwnedProduct(uuid.toString(), version, opts.getSku(), opts.getDeviceId(), opts
                    .getSerialNumber()).enqueue(callback);
        } else if (opts.pending()) {
            // Same three arguments as the other branches, in the same order: SKU, device id,
            // serial number.
            service.createPendingOwnedProduct(uuid.toString(), version, opts.getSku(), opts.getDeviceId(), opts
                    .getSerialNumber()).enqueue(pendingCallback);
        } else {
            service.createOwnedProduct(uuid.toString(), version, opts.getSku(), opts.getDeviceId(), opts
                    .getSerialNumber()).enqueue(callback);
        }
    }


    /**
     * Opens a linking attempt on the server, identified only by the UUID, the version and a text
     * describing this phone. The returned LinkingAttempt is posted in
     * CreateLinkingAttemptEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final CreateLinkingAttemptEvent.OnLoadingStart createLinkingAttemptEvent) {
        SHLog.i(TAG, "received createLinkingAttempt event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_CREATE_LINKING_ATTEMPT);
        // opts is read but nothing from it is sent. The request carries only the phone description
        // built below.
        final CreateLinkingAttemptEvent.CreateLinkingAttemptOpts opts = createLinkingAttemptEvent.getRequest();
        final Callback<LinkingAttempt> callback = new Callback<LinkingAttempt>() {
            @Override
            public void onResponse(final Response<LinkingAttempt> response) {
                if (response.isSuccess()) {
                    post(new CreateLinkingAttemptEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new CreateLinkingAttemptEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_LINKING_ATTEMPT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new CreateLinkingAttemptEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(CreateLinkingAttemptEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_LINKING_ATTEMPT, t != null ? t.getMessage(): CreateLinkingAttemptEvent.FAILED.toString(), -1));
            }
        };
        // Its handling is the same as callback's, posting the same CreateLinkingAttemptEvent types
        // under the same analytics key.
        final Callback<LinkingAttempt> pendingCallback = new Callback<LinkingAttempt>() {
            @Override
            public void onResponse(final Response<LinkingAttempt> response) {
                if (response.isSuccess()) {
                    post(new CreateLinkingAttemptEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new CreateLinkingAttemptEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_LINKING_ATTEMPT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new CreateLinkingAttemptEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(CreateLinkingAttemptEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_LINKING_ATTEMPT, t != null ? t.getMessage(): CreateLinkingAttemptEvent.FAILED.toString(), -1));
            }
        };

        // Combines the device model and Android release. A model M on release R gives "M (R)".
        final String phone = Build.MODEL + " (" + Build.VERSION.RELEASE + ")";

        // Enqueued with the first callback, so results are posted as CreateLinkingAttemptEvent.
        service.createLinkingAttempt(uuid.toString(), version, phone).enqueue(callback);
    }

    /**
     * Reports the progress of a linking attempt: each step's flag paired with its timestamp, plus
     * the device id and the final result, all read from the request. The server's updated
     * LinkingAttempt is posted in UpdateLinkingAttemptEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final UpdateLinkingAttemptEvent.OnLoadingStart updateLinkingAttemptEvent) {
        SHLog.i(TAG, "received updateLinkingAttempt event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_LINKING_ATTEMPT);
        final UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts opts = updateLinkingAttemptEvent.getRequest();
        // This is the callback passed to enqueue, so its events and analytics key decide what
        // subscribers see.
        final Callback<LinkingAttempt> callback = new Callback<LinkingAttempt>() {
            @Override
            public void onResponse(final Response<LinkingAttempt> response) {
                if (response.isSuccess()) {
                    post(new UpdateLinkingAttemptEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new UpdateLinkingAttemptEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_LINKING_ATTEMPT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new UpdateLinkingAttemptEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(UpdateLinkingAttemptEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_LINKING_ATTEMPT, t != null ? t.getMessage(): UpdateLinkingAttemptEvent.FAILED.toString(), -1));
            }
        };
        // Built with the same handling as callback, so the result events and analytics are
        // identical whichever one is enqueued.
        final Callback<LinkingAttempt> pendingCallback = new Callback<LinkingAttempt>() {
            @Override
            public void onResponse(final Response<LinkingAttempt> response) {
                if (response.isSuccess()) {
                    post(new UpdateLinkingAttemptEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new UpdateLinkingAttemptEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_LINKING_ATTEMPT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new UpdateLinkingAttemptEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(UpdateLinkingAttemptEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_LINKING_ATTEMPT, t != null ? t.getMessage(): UpdateLinkingAttemptEvent.FAILED.toString(), -1));
            }
        };


        // Retrofit binds these arguments by position to the parameters of the interface method.
        // Many neighbours share a type, so swapping two of them still compiles but sends each
        // value under the other's name. Keep this order in step with
        // NorroLorAPI.updateLinkingAttempt.
        service.updateLinkingAttempt(uuid.toString(), version, opts.getLinkingAttemptId(), opts.getBluetoothConnectedAt(), opts.getBluetoothConnected(), opts.getDeviceId(), opts.getNetworksReceivedAt(), opts.getNetworksReceived(), opts.getTypedSpecialCharacter(), opts.getSentConfigureCommandAt(), opts.getSentConfigureCommand(), opts.getReceivedResponseAt(), opts.getReceivedResponse(), opts.getResult()).enqueue(callback);
    }



    /**
     * Registers an owned product with purchase details: the owned product id, purchase date in
     * seconds, email, retailer and serial number. The updated OwnedProduct is posted in
     * RegisterOwnedProductEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final RegisterOwnedProductEvent.OnLoadingStart registerOwnedProductEvent) {
        SHLog.i(TAG, "received createOwnedProduct event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_REGISTER_OWNED_PRODUCT);
        RegisterOwnedProductEvent.RegisterProductOpts opts = registerOwnedProductEvent.getRequest();
        // The date is passed as getDateOfPurchaseSecs returns it. Any conversion from a calendar
        // date to seconds happens before the event is posted.
        service.registerOwnedProduct(uuid.toString(), version, opts.getOwnedProductId(), opts.getDateOfPurchaseSecs(), opts.getEmail(), opts
                .getRetailer(), opts.getSerialNumber()).enqueue(new Callback<OwnedProduct>() {
            @Override
            public void onResponse(final Response<OwnedProduct> response) {
                if (response.isSuccess()) {
                    post(new RegisterOwnedProductEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Failures report under NOTIFICATION_REGISTER_OWNED_PRODUCT, separate from the
                    // creation key used when the product record is first made.
                    post(new RegisterOwnedProductEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_REGISTER_OWNED_PRODUCT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new RegisterOwnedProductEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(RegisterOwnedProductEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_REGISTER_OWNED_PRODUCT, t != null ? t.getMessage(): RegisterOwnedProductEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * The request is the owned product's identifier itself, sent after the UUID and version. The
     * server's reply, parsed as an OwnedProduct, is posted in DeleteOwnedProductEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final DeleteOwnedProductEvent.OnLoadingStart deleteOwnedProductEvent) {
        SHLog.i(TAG, "received deleteOwnedProduct event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_DELETE_OWNED_PRODUCT);
        service.deleteOwnedProduct(uuid.toString(), version, deleteOwnedProductEvent.getRequest()).enqueue(new Callback<OwnedProduct>() {
            @Override
            public void onResponse(final Response<OwnedProduct> response) {
                if (response.isSuccess()) {
                    post(new DeleteOwnedProductEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // The error event carries only text and code. The id that was being deleted is
                    // not attached, so a subscriber must remember it to match the failure.
                    post(new DeleteOwnedProductEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_OWNED_PRODUCT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new DeleteOwnedProductEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(DeleteOwnedProductEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_OWNED_PRODUCT, t != null ? t.getMessage(): DeleteOwnedProductEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Fetches every product of the numeric type in the request. The request is unboxed into an int
     * here, so the event must carry a non-null value.
     */
    @Subscribe
    public void onLoadingStart(final GetProductsByTypeEvent.OnLoadingStart getProductsByTypeEvent) {
        SHLog.i(TAG, "received getProductsByType event");
        final int productType = getProductsByTypeEvent.getRequest();
        service.getProductsByType(uuid.toString(), version, productType).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(final Response<List<Product>> response) {
                if (response.isSuccess()) {
                    post(new GetProductsByTypeEvent.OnLoaded(response.body()));
                } else {
                    // Non-2xx replies are logged twice, first the marker line and then the error
                    // body text, before the error event is posted.
                    SHLog.i(TAG, "Error in getProductsByType event");
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    SHLog.i(TAG, errorBody);
                    final int code = response.code();
                    post(new GetProductsByTypeEvent.OnLoadingError(errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Logs before posting. Unlike most handlers, this one does not check t for null
                // before reading its message.
                SHLog.i(TAG, "Failure in getProductsByType event");
                SHLog.i(TAG, t.getMessage());
                if (t.getMessage() != null) {
                    post(new GetProductsByTypeEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetProductsByTypeEvent.FAILED);
                }
            }
        });
    }

    /**
     * Looks up a single catalogue product by the SKU string in the request and posts it in
     * GetProductBySkuEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final GetProductBySkuEvent.OnLoadingStart getProductBySkuEvent) {
        SHLog.i(TAG, "received getProductBySku event");
        final String sku = getProductBySkuEvent.getRequest();
        service.getProductBySku(uuid.toString(), version, sku).enqueue(new Callback<Product>() {
            @Override
            public void onResponse(final Response<Product> response) {
                if (response.isSuccess()) {
                    post(new GetProductBySkuEvent.OnLoaded(response.body()));
                } else {
                    SHLog.i(TAG, "Error in getProductBySku event");
                    // The body text is logged as well as posted, so server error messages for SKU
                    // lookups appear in the log.
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    SHLog.i(TAG, errorBody);
                    final int code = response.code();
                    post(new GetProductBySkuEvent.OnLoadingError(errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Same structure as the product-type lookup: it logs first, then posts either the
                // message-bearing error or FAILED.
                SHLog.i(TAG, "Failure in getProductBySku event");
                SHLog.i(TAG, t.getMessage());
                if (t.getMessage() != null) {
                    post(new GetProductBySkuEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetProductBySkuEvent.FAILED);
                }
            }
        });
    }

    /**
     * Fetches all owned products for this UUID. No other argument is sent, so the result depends
     * only on the UUID and version.
     */
    @Subscribe
    public void onLoadingStart(final GetOwnedProductsEvent.OnLoadingStart getOwnedProductsEvent) {
        SHLog.i(TAG, "received getOwnedProductsEvent");
        service.getOwnedProducts(uuid.toString(), version).enqueue(new Callback<List<OwnedProduct>>() {
            @Override
            public void onResponse(final Response<List<OwnedProduct>> response) {
                if (response.isSuccess()) {
                    // The event is posted before the log line, so subscribers run before
                    // response.toString() is logged. The logged text comes from Retrofit's
                    // Response, not the parsed list.
                    post(new GetOwnedProductsEvent.OnLoaded(response.body()));
                    SHLog.i(TAG, "onResponse: " + response.toString());
                } else {
                    SHLog.i(TAG, "Error in getOwnedProducts event");
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    SHLog.i(TAG, errorBody);
                    final int code = response.code();
                    // The error event carries only text and code, since the request has no id to
                    // attach.
                    post(new GetOwnedProductsEvent.OnLoadingError(errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new GetOwnedProductsEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetOwnedProductsEvent.FAILED);
                }
            }
        });
    }

    /**
     * Fetches one owned product by the id in GetOwnedProductOpts. opts is captured by the
     * anonymous callback, which compiles because it is effectively final.
     */
    @Subscribe
    public void onLoadingStart(final GetOwnedProductEvent.OnLoadingStart getOwnedProductEvent) {
        SHLog.i(TAG, "received getOwnedProductEvent");
        GetOwnedProductEvent.GetOwnedProductOpts opts = getOwnedProductEvent.getRequest();
        service.getOwnedProduct(uuid.toString(), version, opts.getOwnedProductId()).enqueue(new Callback<OwnedProduct>() {
            @Override
            public void onResponse(final Response<OwnedProduct> response) {
                if (response.isSuccess()) {
                    post(new GetOwnedProductEvent.OnLoaded(response.body()));
                    SHLog.i(TAG, "onResponse: " + response.toString());
                } else {
                    SHLog.i(TAG, "Error in getOwnedProducts event");
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    SHLog.i(TAG, errorBody);
                    final int code = response.code();
                    // HTTP errors carry the requested id as a third argument, so subscribers can
                    // tell which product failed. A 404 for an id passed as P posts
                    // OnLoadingError(text, 404, P).
                    post(new GetOwnedProductEvent.OnLoadingError(errorBody, code, opts.getOwnedProductId()));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    // Transport failures use the two-argument form, so the requested id is not
                    // carried on this path.
                    post(new GetOwnedProductEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetOwnedProductEvent.FAILED);
                }
            }
        });
    }

    /**
     * Renames an owned product by sending its id and the new nickname. The updated OwnedProduct is
     * posted in UpdateOwnedProductEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final UpdateOwnedProductEvent.OnLoadingStart updateOwnedProductEvent) {
        SHLog.i(TAG, "received updateOwnedProductEvent");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_OWNED_PRODUCT);
        UpdateOwnedProductEvent.UpdateOwnedProductOpts opts = updateOwnedProductEvent.getRequest();
        service.updateOwnedProduct(uuid.toString(), version, opts.getOwnedProductId(), opts.getNickname()).enqueue(new Callback<OwnedProduct>() {
            @Override
            public void onResponse(final Response<OwnedProduct> response) {
                if (response.isSuccess()) {
                    post(new UpdateOwnedProductEvent.OnLoaded(response.body()));
                } else {
                    // The log marker text names another event, but the posted event is still
                    // UpdateOwnedProductEvent.OnLoadingError.
                    SHLog.i(TAG, "Error in getOwnedProducts event");
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    SHLog.i(TAG, errorBody);
                    final int code = response.code();
                    post(new UpdateOwnedProductEvent.OnLoadingError(errorBody, code));
                    // Unlike the owned-product reads, this update also records the failure in
                    // SHAnalytics.
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_OWNED_PRODUCT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new UpdateOwnedProductEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(UpdateOwnedProductEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_OWNED_PRODUCT, t != null ? t.getMessage(): UpdateOwnedProductEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Fetches the customer record for this UUID. It is the only call here whose second argument is
     * Build.MODEL, with version moved to third, and these must match the parameter order in
     * NorroLorAPI.getCustomer.
     */
    @Subscribe
    public void onLoadingStart(final GetCustomerEvent.OnLoadingStart getCustomerEvent) {
        SHLog.i(TAG, "received getCustomerEvent");
        service.getCustomer(uuid.toString(), Build.MODEL, version).enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(final Response<Customer> response) {
                if (response.isSuccess()) {
                    post(new GetCustomerEvent.OnLoaded(response.body
                            ()));
                } else {
                    final int code = response.code();
                    final ResponseBody errorBody = response.errorBody();
                    // The body is read inline while the error event is built. It is not logged or
                    // reported to analytics.
                    post(new GetCustomerEvent.OnLoadingError(getErrorBodySafe(errorBody), code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // A failure with a message posts OnLoadingError with code -1, otherwise
                // GetCustomerEvent.FAILED.
                if (t != null && t.getMessage() != null) {
                    post(new GetCustomerEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetCustomerEvent.FAILED);
                }
            }
        });
    }


    /**
     * The request is the device id string. The parsed Device is posted in GetDeviceEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final GetDeviceEvent.OnLoadingStart getDeviceEvent) {
        SHLog.i(TAG, "received getDeviceEvent");
        final String deviceId = getDeviceEvent.getRequest();
        service.getDevice(uuid.toString(), version, deviceId).enqueue(new Callback<Device>() {
            @Override
            public void onResponse(final Response<Device> response) {
                if (response.isSuccess()) {
                    post(new GetDeviceEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final ResponseBody errorBody = response.errorBody();
                    // As in the other read handlers, the raw error text and status code are all
                    // the subscriber gets.
                    post(new GetDeviceEvent.OnLoadingError(getErrorBodySafe(errorBody), code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new GetDeviceEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetDeviceEvent.FAILED);
                }
            }
        });
    }


    /**
     * Update a device. This method is shared between making a device default and changing the alarms/timers.
     */
    @Subscribe
    public void onLoadingStart(final UpdateDeviceEvent.OnLoadingStart updateDeviceEvent) {
        // Both branches below report under NOTIFICATION_UPDATE_DEVICE and post UpdateDeviceEvent
        // results, so subscribers cannot tell from the event which kind of update ran.
        SHLog.i(TAG, "received updateDeviceEvent");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_DEVICE);
        final UpdateDeviceEvent.UpdateDeviceOpts opts = updateDeviceEvent.getRequest();

        // Only the exact DeviceUpdateTypeDefault value takes the short path, which sends the
        // default flag as 1 or 0. Every other update type falls to the alarm and timer branch.
        if (opts.getDeviceUpdateType() == UpdateDeviceEvent.UpdateDeviceOpts.DeviceUpdateTypeDefault) {
            // isDefault is turned into an int before sending: true gives 1, false gives 0.
            service.updateDevice(uuid.toString(), version, opts.getDeviceId(), opts.isDefault() ? 1 : 0).enqueue(new Callback<Device>() {
                @Override
                public void onResponse(final Response<Device> response) {
                    if (response.isSuccess()) {
                        post(new UpdateDeviceEvent.OnLoaded(response.body()));
                    } else {
                        final int code = response.code();
                        final String errorBody = getErrorBodySafe(response.errorBody());
                        post(new UpdateDeviceEvent.OnLoadingError(errorBody, code));
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_DEVICE, errorBody, code));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    if (t != null && t.getMessage() != null) {
                        post(new UpdateDeviceEvent.OnLoadingError(t.getMessage(), -1));
                    } else {
                        post(UpdateDeviceEvent.FAILED);
                    }
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_DEVICE, t != null ? t.getMessage(): UpdateDeviceEvent.FAILED.toString(), -1));
                }
            });
        } else {

            // The boolean flags are sent as ints. isAlarmActive and isTimerActive each hold 1
            // or 0.
            int isAlarmActive = opts.isAlarmActive() ? 1 : 0;
            // Times are passed as the options' seconds values without any conversion here.
            int alarmTime = opts.getAlarmTime_secs();
            int repeatInterval = opts.getAlarmRepeatInterval();
            int isTimerActive = opts.isTimerActive() ? 1 : 0;
            int timerTimestamp = opts.getTimerExecutionTime_secs();

            // Arguments bind by position, so these five ints must stay in the order the interface
            // method declares. Swapping any two of them still compiles.
            service.updateDevice(uuid.toString(), version, opts.getDeviceId(), isAlarmActive, alarmTime, repeatInterval, isTimerActive, timerTimestamp).enqueue(new Callback<Device>() {
                @Override
                public void onResponse(final Response<Device> response) {
                    if (response.isSuccess()) {
                        post(new UpdateDeviceEvent.OnLoaded(response.body()));
                    } else {
                        final int code = response.code();
                        final String errorBody = getErrorBodySafe(response.errorBody());
                        post(new UpdateDeviceEvent.OnLoadingError(errorBody, code));
                        SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_DEVICE, errorBody, code));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    if (t != null && t.getMessage() != null) {
                        post(new UpdateDeviceEvent.OnLoadingError(t.getMessage(), -1));
                    } else {
                        post(UpdateDeviceEvent.FAILED);
                    }
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_DEVICE, t != null ? t.getMessage(): UpdateDeviceEvent.FAILED.toString(), -1));
                }
            });
        }
    }


    /**
     * Looks up a customer by the email in InfoOpts and posts the parsed Customer. Nothing is
     * reported to SHAnalytics.
     */
    @Subscribe
    public void onLoadingStart(final GetCustomerInfoEvent.OnLoadingStart infoEvent) {
        SHLog.i(TAG, "received customer info event");
        final GetCustomerInfoEvent.InfoOpts info = infoEvent.getRequest();
        service.customerInfo(uuid.toString(), version, info.getEmail()).enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(final Response<Customer> response) {
                if (response.isSuccess()) {
                    post(new GetCustomerInfoEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final ResponseBody errorBody = response.errorBody();
                    // The raw error text is passed on, so a subscriber can tell from the code, for
                    // example 404, that no customer matched.
                    post(new GetCustomerInfoEvent.OnLoadingError(getErrorBodySafe(errorBody), code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new GetCustomerInfoEvent.OnLoadingError(t.getMessage(),
                            -1));
                } else {
                    post(GetCustomerInfoEvent.FAILED);
                }
            }
        });
    }

    /**
     * Sends email and password with the UUID and version. On success the returned Customer is
     * posted in LoginEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final LoginEvent.OnLoadingStart loginEvent) {
        SHLog.i(TAG, "received login event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_LOGIN);
        final LoginEvent.LoginOpts login = loginEvent.getRequest();
        service.login(uuid.toString(), version, login.getEmail(), login.getPassword()).enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(final Response<Customer> response) {
                if (response.isSuccess()) {
                    post(new LoginEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // A refused login, for example a 401, arrives as OnLoadingError with the
                    // server's text and that code. It is also reported to analytics under
                    // NOTIFICATION_LOGIN.
                    post(new LoginEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_LOGIN, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Network failures use code -1, which keeps them apart from credential errors that
                // carry a real HTTP status.
                if (t != null && t.getMessage() != null) {
                    post(new LoginEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(LoginEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_LOGIN, t != null ? t.getMessage(): LoginEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Ends the session on the server. Only the UUID and version are sent, and the Status reply is
     * posted in LogoutEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final LogoutEvent.OnLoadingStart logoutEvent) {
        SHLog.i(TAG, "received logout event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_LOGOUT);
        service.logout(uuid.toString(), version).enqueue(new Callback<Status>() {
            @Override
            public void onResponse(final Response<Status> response) {
                if (response.isSuccess()) {
                    post(new LogoutEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Subscribers learn of a failed logout only through this event, because
                    // nothing here changes local state either way.
                    post(new LogoutEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_LOGOUT, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new LogoutEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(LogoutEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_LOGOUT, t != null ? t.getMessage(): LogoutEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * The request string, held as productId, is sent as the third argument. The reply is a list of
     * saved places, posted in GetSavedPlaceEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final GetSavedPlaceEvent.OnLoadingStart getSavedPlaceEvent) {
        SHLog.i(TAG, "received get saved place event");
        final String productId = getSavedPlaceEvent.getRequest();
        service.getSavedPlace(uuid.toString(), version, productId).enqueue(new Callback<List<SavedPlace>>() {
            @Override
            public void onResponse(final Response<List<SavedPlace>> response) {
                if (response.isSuccess()) {
                    post(new GetSavedPlaceEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final ResponseBody errorBody = response.errorBody();
                    // Like the other Get handlers, this one reads the body inline and does not
                    // report to analytics.
                    post(new GetSavedPlaceEvent.OnLoadingError(getErrorBodySafe(errorBody), code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new GetSavedPlaceEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(GetSavedPlaceEvent.FAILED);
                }
            }
        });
    }

    /**
     * Deletes one saved place, sending its id and the owned product's id in that order. The plain
     * String reply is posted in DeleteSavedPlaceEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final DeleteSavedPlaceEvent.OnLoadingStart deleteSavedPlaceEvent) {
        SHLog.i(TAG, "received delete saved place event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_DELETE_PLACE);
        DeleteSavedPlaceEvent.DeleteSavedPlaceOpts opts = deleteSavedPlaceEvent.getRequest();
        service.deleteSavedPlace(uuid.toString(), version, opts.getSavedPlaceId(), opts.getOwnedProductId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Response<String> response) {
                if (response.isSuccess()) {
                    post(new DeleteSavedPlaceEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // The error event carries only text and code, not the ids that were sent.
                    post(new DeleteSavedPlaceEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_PLACE, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new DeleteSavedPlaceEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(DeleteSavedPlaceEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_DELETE_PLACE, t != null ? t.getMessage(): DeleteSavedPlaceEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Changes a saved place's brightness and name. The server's updated SavedPlace is posted in
     * UpdateSavedPlaceEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final UpdateSavedPlaceEvent.OnLoadingStart updateSavedPlaceEvent) {
        SHLog.i(TAG, "received update saved place event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_PLACE);
        UpdateSavedPlaceEvent.UpdateSavedPlaceOpts opts = updateSavedPlaceEvent.getRequest();
        // Arguments bind by position: saved place id, brightness, then name.
        service.updateSavedPlace(uuid.toString(), version, opts.getSavedPlaceId(), opts.getBrightness(), opts.getName()).enqueue(new Callback<SavedPlace>() {
            @Override
            public void onResponse(final Response<SavedPlace> response) {
                if (response.isSuccess()) {
                    post(new UpdateSavedPlaceEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new UpdateSavedPlaceEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_PLACE, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new UpdateSavedPlaceEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(UpdateSavedPlaceEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_PLACE, t != null ? t.getMessage(): UpdateSavedPlaceEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Uploads a new saved place as multipart form data: two JPEG files, plus the owned product id,
     * colour temperature, brightness and name as text parts. The created SavedPlace comes back in
     * CreateSavedPlaceEvent.OnLoaded.
     */
    @Subscribe
    public void onLoadingStart(final CreateSavedPlaceEvent.OnLoadingStart createSavedPlaceEvent) {
        SHLog.i(TAG, "received createSavedPlace event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_CREATE_PLACE);
        CreateSavedPlaceEvent.CreateSavedPlaceOpts opts = createSavedPlaceEvent.getRequest();

        // These bodies stream the files from disk when the request is written, so the files must
        // still exist when the call actually runs, not only when this handler runs.
        RequestBody previewImg = RequestBody.create(MediaType.parse("image/jpeg"), opts.getPreviewImageFile());
        RequestBody thumbnailImg = RequestBody.create(MediaType.parse("image/jpeg"), opts.getThumbnailImageFile());
        // Text fields are sent as separate parts holding their plain string value.
        RequestBody ownedProductId = RequestBody.create(MediaType.parse("multipart/form-data"), opts.getOwnedProductId());
        // Integers become decimal text: a colour temperature of 2700 is sent as the part "2700",
        // and a brightness of 75 as "75".
        RequestBody colorTemp = RequestBody.create(MediaType.parse("multipart/form-data"), Integer.toString(opts.getColorTemperature()));
        RequestBody brightness = RequestBody.create(MediaType.parse("multipart/form-data"), Integer.toString(opts.getBrightness()));
        RequestBody name = RequestBody.create(MediaType.parse("multipart/form-data"), opts.getName());

        // The thumbnail comes before the preview in this argument list, the reverse of the order
        // the bodies are built in. Positional binding makes this order significant.
        service.createSavedPlace(uuid.toString(), version, ownedProductId, thumbnailImg, previewImg, colorTemp, brightness, name).enqueue(new Callback<SavedPlace>() {
            @Override
            public void onResponse(final Response<SavedPlace> response) {
                if (response.isSuccess()) {
                    post(new CreateSavedPlaceEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    post(new CreateSavedPlaceEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_PLACE, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t != null && t.getMessage() != null) {
                    post(new CreateSavedPlaceEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(CreateSavedPlaceEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_CREATE_PLACE, t != null ? t.getMessage(): CreateSavedPlaceEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Sets the brightness of a profile on a device, sending device id, profile id and brightness.
     * The reply is parsed as a SavedPlace, and requests and failures share the saved-place
     * update's analytics key.
     */
    @Subscribe
    public void onLoadingStart(final UpdatePresetEvent.OnLoadingStart updatePresetEvent) {
        SHLog.i(TAG, "received update preset event");
        SHAnalytics.reportNetworkRequest(SHAnalytics.NOTIFICATION_UPDATE_PLACE);
        UpdatePresetEvent.UpdatePresetOpts opts = updatePresetEvent.getRequest();
        // The result type is SavedPlace, so subscribers to UpdatePresetEvent receive that model.
        service.updatePreset(uuid.toString(), version, opts.getDeviceId(), opts.getProfileId(), opts.getBrightness()).enqueue(new Callback<SavedPlace>() {
            @Override
            public void onResponse(final Response<SavedPlace> response) {
                if (response.isSuccess()) {
                    post(new UpdatePresetEvent.OnLoaded(response.body()));
                } else {
                    final int code = response.code();
                    final String errorBody = getErrorBodySafe(response.errorBody());
                    // Because the key is shared with saved-place updates, analytics cannot
                    // separate preset failures from place failures.
                    post(new UpdatePresetEvent.OnLoadingError(errorBody, code));
                    SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_PLACE, errorBody, code));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // A failure with a message posts OnLoadingError with code -1, otherwise
                // UpdatePresetEvent.FAILED.
                if (t != null && t.getMessage() != null) {
                    post(new UpdatePresetEvent.OnLoadingError(t.getMessage(), -1));
                } else {
                    post(UpdatePresetEvent.FAILED);
                }
                SHAnalytics.connectionFailed(new RequestResponse(SHAnalytics.NOTIFICATION_UPDATE_PLACE, t.getMessage() != null ? t.getMessage() : UpdatePresetEvent.FAILED.toString(), -1));
            }
        });
    }

    /**
     * Every result event in this class passes through here. Any exception thrown by bus.post,
     * including one raised while a subscriber runs, is logged and dropped, so the Retrofit
     * callback always returns normally.
     */
    private void post(final Object event) {
        try {
            bus.post(event);
        } catch (Exception e) {
            // The event itself is not posted again. A subscriber that threw simply misses this
            // result.
            SHLog.e(TAG, "error posting API response", e);
        }
    }

    /**
     * Takes the errorBody of a non-2xx Response and returns its text.
     */
    private String getErrorBodySafe(ResponseBody body) {
        // A body can be read only once, so each handler reads it here once and passes the string
        // on. Returned unchanged when reading the body throws IOException, so error events always
        // carry a non-null message string.
        String errorRes = "RESPONSE BODY DECODING ERROR";
        try {
            // string() reads the whole body into memory and closes it. The charset comes from the
            // Content-Type header, or UTF-8 when none is given.
            errorRes = body.string();
        } catch (IOException e) {
            // Only the exception message is logged, without a stack trace. The fallback text set
            // above is then returned.
            SHLog.e(TAG, e.getMessage());
        }
        return errorRes;
    }
}
