/*
 * Drives the account home screen D1 end to end under Robolectric against a test backend. Each test
 * signs a customer up, opens D1 through the inherited helpers, taps its rows, and then checks both
 * the screen and the customer record the backend holds for this install. The helpers here build a
 * customer owning a mirror, read the three link rows' labels, look for a string on screen, and
 * play the sign-in service's redirect into the web view. The rating tests go through the mirror's
 * light screen, where picking a place and coming back home brings up the rating dialogs.
 */
package com.norrolor.norrolor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.norrolor.D_Series.D1;
import com.norrolor.norrolor.E_Series.LightController;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.models.AccessToken;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account home (D1, from B1's user button): Nest, IFTTT and Alexa, sharing, and the rating prompt. */
public class AccountHomeTest extends AppTest {

    /** Signs a customer up with a mirror (ST3007) of its own. */
    private static void signUpWithMirror(String email) throws Exception {
        signUp(email, "secret1");
        // deviceId is the nanosecond clock written as 24 zero-padded lowercase hex digits, which
        // gives each run a fresh id; for example, 1234567890 becomes sixteen zeros followed by
        // 499602d2.
        call("ownedProduct/create", "productSku=ST3007&deviceId=" + String.format("%024x", System.nanoTime())
                + "&serialNumber=SN1");
    }

    /**
     * Labels of the Nest, IFTTT and Alexa rows, in that order, so a test can compare the whole
     * list against the linked or the unlinked wording.
     */
    private static List<String> labels(D1 d1) {
        return Arrays.asList(((TextView) d1.findViewById(R.id.nestLabel)).getText().toString(),
                ((TextView) d1.findViewById(R.id.iftttLabel)).getText().toString(),
                ((TextView) d1.findViewById(R.id.alexaLabel)).getText().toString());
    }

    private static boolean shows(D1 d1, int text) {
        // True when the texts that Host gathers from D1's window include the given string
        // resource, which is looked up through D1 itself.
        return Host.texts(d1.getWindow().getDecorView()).contains(d1.getString(text));
    }

    /** The sign-in service's part: it sends the browser to the redirect URL. */
    private static void redirect(WebView web, String query) {
        // The assertion requires D1's web view client to take this callback URL over rather than
        // load it; the query carries the code, state or error the way the sign-in service would.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://service.example/apiV1/nest/callback?" + query));
    }

    /**
     * Walks a Nest link twice: a redirect whose state does not match the login URL stores nothing,
     * and the matching state stores a nest token and opens the light screen for the customer's
     * mirror.
     */
    @Test
    public void linkNestStoresTheTokenAndOpensTheLightScreen() throws Exception {
        signUpWithMirror("nest.link@example.com");
        D1 d1 = accountHome();
        assertEquals("Link with Nest", labels(d1).get(0));
        WebView web = d1.findViewById(R.id.webView);
        tap(d1.findViewById(R.id.link));
        assertTrue(host.until(web::isShown, 2000));
        // The state the app put into the login URL is kept here for the later redirect, which must
        // carry it back.
        Uri login = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("home.nest.com", login.getHost());
        // The login form's own navigation is the web view's to load.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://home.nest.com/login/oauth2"));

        // A wrong state must show the link error and leave the in-app customer and the backend
        // without any token.
        redirect(web, "code=c0de&state=not-the-one-sent");
        assertTrue(host.until(() -> shows(d1, R.string.link_with_nest_error), 2000));
        assertNull(User.getInstance().getCustomer().getNestAuthorizationCode());
        JsonObject customer = backend.boundCustomer(uuid());
        assertEquals(0, customer.getAsJsonArray("oauthTokens").size());

        redirect(web, "code=c0de&state=" + login.getQueryParameter("state"));
        // With the right state, the app sends the code on and moves to LightController; the wait
        // allows five seconds for that round trip.
        LightController light = host.await(LightController.class, 5000);
        assertNotNull(light);
        customer = backend.boundCustomer(uuid());
        JsonObject token = customer.getAsJsonArray("oauthTokens").get(0).getAsJsonObject();
        assertEquals("nest", token.get("service").getAsString());
        // The mirror's _id is read from the backend and must appear in the JSON the light screen
        // was started with, which ties the screen to this customer's product.
        String mirror = backend.ownedProducts(customer.get("_id").getAsString()).get(0).get("_id").getAsString();
        assertTrue(light.getIntent().getStringExtra("ownedProductJSON").contains(mirror));
    }

    /**
     * A model check with no screens: upserting a token for a service already held replaces that
     * token rather than adding a second one, so the lookup by service yields the new value.
     */
    @Test
    public void aRefreshedNestTokenReplacesTheHeldOne() {
        Customer customer = Customer.fromJson("{\"oauthTokens\":[{\"service\":\"nest\",\"token\":\"old\"}]}");
        customer.upsertOAuthTokens(AccessToken.fromJson("{\"service\":\"nest\",\"token\":\"new\"}"));
        assertEquals("new", customer.oAuthTokenForService("nest").getToken());
    }

    @Test
    public void unlinkNestIftttAndAlexaThenTheRowsAskToConnect() throws Exception {
        signUp("linked.user@example.com", "secret1");  // the data file seeds its IFTTT and Alexa tokens
        // Linking Nest on the backend directly means D1 opens with all three services linked, as
        // the first label check shows.
        call("customer/authorize/nest", "code=n3st");
        D1 d1 = accountHome();
        assertEquals(Arrays.asList("Unlink Nest", "Unlink IFTTT", "Unlink Alexa"), labels(d1));

        // One tap per row unlinks each service; the wait is on the whole label list, for up to
        // five seconds, rather than on each tap.
        tap(d1.findViewById(R.id.link));
        tap(d1.findViewById(R.id.ifttt));
        tap(d1.findViewById(R.id.alexa));
        List<String> linkable = Arrays.asList("Link with Nest", "Connect IFTTT", "Connect Alexa");
        assertTrue(host.until(() -> labels(d1).equals(linkable), 5000));
        JsonObject customer = backend.boundCustomer(uuid());
        // Both token lists on the backend must be empty after the three unlinks.
        assertEquals(0, customer.getAsJsonArray("oauthTokens").size());
        assertEquals(0, customer.getAsJsonArray("externalOauthTokens").size());

        View ifttt = d1.findViewById(R.id.ifttt);
        View alexa = d1.findViewById(R.id.alexa);
        // Each row is tapped only once it is enabled again; an unlinked IFTTT or Alexa row then
        // shows its connect message, and the labels stay the same.
        assertTrue(host.until(ifttt::isEnabled, 2000));
        tap(ifttt);
        assertTrue(host.until(() -> shows(d1, R.string.connect_ifttt_message), 2000));
        assertTrue(host.until(alexa::isEnabled, 2000));
        tap(alexa);
        assertTrue(host.until(() -> shows(d1, R.string.connect_alexa_message), 2000));
        assertEquals(linkable, labels(d1));

        // Linking again, the user turns Nest's consent down: the earlier link's code is not sent.
        tap(d1.findViewById(R.id.link));
        WebView web = d1.findViewById(R.id.webView);
        assertTrue(host.until(web::isShown, 2000));
        // The redirect carries the current state but an error instead of a code, so the link error
        // must appear.
        redirect(web, "error=access_denied&state=" + Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state"));
        assertTrue(host.until(() -> shows(d1, R.string.link_with_nest_error), 2000));
    }

    /**
     * Share starts an ACTION_SEND with the share text as plain text, and D1 stays in front.
     */
    @Test
    public void shareSendsTheShareText() throws Exception {
        signUp("share@example.com", "secret1");
        D1 d1 = accountHome();
        tap(d1.findViewById(R.id.share));
        // peek looks without consuming, so getNextStartedActivity below still returns the same
        // intent.
        assertTrue(host.until(() -> Intent.ACTION_SEND.equals(shadowOf(d1).peekNextStartedActivity().getAction()), 2000));

        Intent send = shadowOf(d1).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(d1.getString(R.string.messenger_share_msg), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(host.current() instanceof D1);
    }

    /** Opens the mirror's light screen from its page, picks a place and closes it again. */
    private void pickAPlace(RootActivity root) {
        ViewPager pager = root.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);  // a finished swipe to the mirror's page
        tap(root.findViewById(R.id.light));
        LightController light = host.await(LightController.class, 3000);
        assertNotNull(light);
        GridView places = light.findViewById(R.id.place_grid_view);
        assertTrue(host.until(() -> places.getChildCount() > 0, 3000));
        View tile = places.getChildAt(0);
        // The down and up events land at the centre of the first place tile; for example, a tile
        // spanning 0 to 200 px across is touched at x 100.
        long now = SystemClock.uptimeMillis();
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        places.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        places.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Picking a place sets result code 4000 on the light screen, and cancel then closes it.
        assertTrue(host.until(() -> shadowOf(light).getResultCode() == 4000, 2000));
        tap(light.findViewById(R.id.cancel));
        assertNotNull(host.await(RootActivity.class, 3000));
    }

    /**
     * Returns the latest dialog after asserting that it is showing the given message text; the
     * test fails otherwise.
     */
    private static AlertDialog shownDialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    /**
     * Taps the button and waits for the dialog to close, so the next shownDialog call sees the
     * dialog that follows.
     */
    private void press(AlertDialog dialog, int button) {
        tap(dialog.getButton(button));
        assertTrue(host.until(() -> !dialog.isShowing(), 2000));
    }

    /**
     * The positive button on the mirror prompt leads to the rating prompt, whose positive button
     * opens the store page for the app's package. A second pick shows no new dialog, so the prompt
     * is asked only once.
     */
    @Test
    public void rateThisAppAsksOnceAndLeadsToTheStorePage() throws Exception {
        signUpWithMirror("rate.store@example.com");
        RootActivity root = home();
        pickAPlace(root);
        press(shownDialog(R.string.mirror_use), DialogInterface.BUTTON_POSITIVE);
        press(shownDialog(R.string.rate_app_text), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norrolor.norrolor", store.getDataString());

        // The number of dialogs shown so far; a second pick must not add to it.
        int shown = ShadowDialog.getShownDialogs().size();
        pickAPlace(root);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The negative button on the mirror prompt opens a chooser that wraps an ACTION_SEND to the
     * support address, with the support subject.
     */
    @Test
    public void rateThisAppNotReallyOffersTheSupportEmail() throws Exception {
        signUpWithMirror("rate.support@example.com");
        RootActivity root = home();
        pickAPlace(root);
        press(shownDialog(R.string.mirror_use), DialogInterface.BUTTON_NEGATIVE);

        Intent chooser = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@vendor.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(root.getString(R.string.norrolor_support), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateThisAppDontAskAgainLeadsNowhere() throws Exception {
        signUpWithMirror("rate.never@example.com");
        RootActivity root = home();
        pickAPlace(root);
        // Clears the intents started so far, so the null check below concerns only what the
        // neutral button starts.
        shadowOf(root).clearNextStartedActivities();
        press(shownDialog(R.string.mirror_use), DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(root).getNextStartedActivity());
        assertTrue(host.current() instanceof RootActivity);
    }
}
