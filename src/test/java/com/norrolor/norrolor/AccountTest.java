/*
 * Runs each account task end to end through the app's screens under Robolectric: start, email
 * lookup, sign-up, login, forgotten password, account edit and logout. Tests prepare customers on
 * the backend with the inherited signUp and call helpers, then drive A1, D7, D1 and D1's
 * controllers by typing and tapping. Afterwards they check the screen, the backend's record for
 * this install's uuid, and the customer held by the User singleton. Replies and animations come
 * later than the taps, so each check waits through host.until or host.await with a timeout instead
 * of asserting at once.
 */
package com.norrolor.norrolor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.norrolor.A_Series.A1;
import com.norrolor.norrolor.A_Series.A6;
import com.norrolor.norrolor.D_Series.D1;
import com.norrolor.norrolor.D_Series.D7;
import com.norrolor.norrolor.D_Series.DComponents.AccountController;
import com.norrolor.norrolor.D_Series.DComponents.LogoutConfirmController;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.ForgotPasswordEvent;
import com.norrolor.norrolor.net.rest_events.Status;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account jobs, from the app's start through its screens, against the backend stand-in. */
public class AccountTest extends AppTest {
    /**
     * Bumped by newEmail; together with the nanosecond clock it keeps every address made in one
     * run distinct.
     */
    private static int count;

    private static String newEmail() {
        return "user" + (++count) + "." + System.nanoTime() + "@example.com";
    }

    /** A customer known to the backend while this install is a guest. */
    private static String knownEmail() throws Exception {
        // Signing up and logging out again leaves the backend knowing the address while this
        // install has no bound customer.
        String email = newEmail();
        signUp(email, "secret1");
        call("logout", null);
        return email;
    }

    /** Starts the app as a guest and opens A1's form. */
    private A1 form() {
        host.launch();
        A1 a1 = host.await(A1.class, 10000);
        assertNotNull(a1);
        // Gives A1 300 ms before the sign-up tap, which opens the email field the tests type into.
        host.run(300);
        tap(a1.findViewById(R.id.signup));
        host.until(() -> a1.findViewById(R.id.email).isShown(), 2000);
        return a1;
    }

    /** Starts the app with a signed-up customer and opens D1 through B1's user button. */
    private D1 accountHome(String email) throws Exception {
        signUp(email, "secret1");
        return accountHome();
    }

    private boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String hint(Activity a, int id) {
        EditText field = (EditText) a.findViewById(id);
        // Returns the hint only while the field is empty, and null otherwise; the app shows its
        // validation and server messages as hints, so this reads the message a field is showing.
        return field.getText().length() == 0 && field.getHint() != null ? field.getHint().toString() : null;
    }

    // 1. Start
    @Test
    public void startOfABoundInstallGoesHome() throws Exception {
        // A bound install skips A1: the launch lands on RootActivity with the signed-up customer
        // loaded into User.
        String email = newEmail();
        signUp(email, "secret1");
        host.launch();
        assertNotNull(host.await(RootActivity.class, 10000));
        assertEquals(email, User.getInstance().getCustomer().getEmail());
    }

    // 2. Email lookup
    @Test
    public void typedEmailTurnsTheFormToLoginOrSignUp() throws Exception {
        String email = knownEmail();
        A1 a1 = form();
        TextView greeting = (TextView) a1.findViewById(R.id.greeting);

        // Typing a known email makes A1 look it up, greet the customer by first name and switch to
        // the login button.
        type((EditText) a1.findViewById(R.id.email), email);
        assertTrue(host.until(() -> "Hi Ada!".equals(greeting.getText().toString()), 5000));
        assertTrue(visible(a1, R.id.login));
        assertFalse(visible(a1, R.id.signup));
        type((EditText) a1.findViewById(R.id.password), "secret1");
        assertTrue(visible(a1, R.id.loginGreen));

        // The login layout also moves the greeting up; this is checked now and again after the
        // form flips to sign-up and back.
        greetingSlidIn(a1);

        // An unknown address turns the form back to sign-up and hides the green login button.
        // Retyping the known one brings login back, and the password typed earlier still counts.
        type((EditText) a1.findViewById(R.id.email), newEmail());
        assertTrue(host.until(() -> visible(a1, R.id.signup) && !visible(a1, R.id.login), 5000));
        assertFalse(visible(a1, R.id.loginGreen));
        type((EditText) a1.findViewById(R.id.email), email);
        assertTrue(host.until(() -> visible(a1, R.id.loginGreen), 5000));
        greetingSlidIn(a1);
    }

    /** Once the login layout is in, the greeting sits 14 px below the form's top, not twice that. */
    private void greetingSlidIn(A1 a1) {
        View greeting = a1.findViewById(R.id.greeting);
        // A fully opaque forgot-password link marks the end of the layout change, and the extra
        // 100 ms lets the greeting's own move finish.
        assertTrue(host.until(() -> a1.findViewById(R.id.forgot_password).getAlpha() == 1, 2000));
        host.run(100);
        // getTop is relative to the direct parent, so adding the parent's top gives the greeting's
        // offset within the form.
        assertEquals(14, greeting.getTop() + ((View) greeting.getParent()).getTop());
    }

    /**
     * Recreating A1, as a rotation would, must leave a single form showing only its sign-up text,
     * and that form must still run the lookup.
     */
    @Test
    public void aTurnedFormIsOneFormThatStillLooksUpTheEmail() throws Exception {
        String email = knownEmail();
        form().recreate();
        host.run(500);
        A1 a1 = (A1) host.current();
        assertEquals(Arrays.asList("Sign up"), Host.texts(a1.getWindow().getDecorView()));   // one form
        tap(a1.findViewById(R.id.signup));
        type((EditText) a1.findViewById(R.id.email), email);
        TextView greeting = (TextView) a1.findViewById(R.id.greeting);
        assertTrue(host.until(() -> "Hi Ada!".equals(greeting.getText().toString()), 5000));
    }

    // 3. Sign up
    @Test
    public void signUpCreatesTheCustomerAndOpensA6OverHome() {
        // Filling all four fields shows the green sign-up button. Tapping it creates the customer
        // on the backend, binds the customer to this install's uuid, stores it in User and opens
        // A6.
        A1 a1 = form();
        String email = newEmail();
        type((EditText) a1.findViewById(R.id.email), email);
        type((EditText) a1.findViewById(R.id.password), "secret1");
        type((EditText) a1.findViewById(R.id.first_name), "Grace");
        type((EditText) a1.findViewById(R.id.last_name), "Hopper");
        assertTrue(host.until(() -> visible(a1, R.id.signupGreen), 5000));

        tap(a1.findViewById(R.id.signupGreen));
        A6 a6 = host.await(A6.class, 10000);
        assertNotNull(a6);
        JsonObject created = backend.customerByEmail(email);
        assertEquals("Grace", created.get("firstName").getAsString());
        assertEquals(created.get("_id"), backend.boundCustomer(uuid()).get("_id"));
        assertEquals(email, User.getInstance().getCustomer().getEmail());
        // Finishing A6 must reveal RootActivity beneath it.
        a6.finish();
        assertTrue(host.until(() -> host.current() instanceof RootActivity, 2000));
    }

    @Test
    public void signUpRefusesAShortPasswordAndTurnsATakenEmailToLogin() throws Exception {
        A1 a1 = form();
        String email = newEmail();
        type((EditText) a1.findViewById(R.id.email), email);
        // Five characters fail the password check: the field shows the invalid_password hint once
        // the next field is typed into, and the green button stays hidden with all four fields
        // filled.
        type((EditText) a1.findViewById(R.id.password), "abcde");
        type((EditText) a1.findViewById(R.id.first_name), "Grace");
        assertEquals(a1.getString(R.string.invalid_password), hint(a1, R.id.password));
        type((EditText) a1.findViewById(R.id.last_name), "Hopper");
        host.run(300);
        assertFalse(visible(a1, R.id.signupGreen));

        // The email is taken elsewhere after the lookup: the app's create gets 4002.
        type((EditText) a1.findViewById(R.id.password), "secret1");
        assertTrue(host.until(() -> visible(a1, R.id.signupGreen), 5000));
        // Signing the same address up on the backend makes the app's create fail; the form then
        // greets by the first name typed and switches to login without leaving A1.
        signUp(email, "other12");
        tap(a1.findViewById(R.id.signupGreen));
        TextView greeting = (TextView) a1.findViewById(R.id.greeting);
        assertTrue(host.until(() -> "Hi Grace!".equals(greeting.getText().toString()), 5000));
        assertTrue(visible(a1, R.id.loginGreen));
        assertTrue(host.current() instanceof A1);
    }

    // 4. Log in
    @Test
    public void loginWithTheRightPasswordGoesHomeAfterAWrongOne() throws Exception {
        // A wrong password keeps the form and shows the server_4006 text as the password hint; the
        // right one then logs in and binds the install to that customer.
        String email = knownEmail();
        A1 a1 = form();
        type((EditText) a1.findViewById(R.id.email), email);
        type((EditText) a1.findViewById(R.id.password), "wrong12");
        assertTrue(host.until(() -> visible(a1, R.id.loginGreen), 5000));

        tap(a1.findViewById(R.id.loginGreen));
        assertTrue(host.until(() -> a1.getString(R.string.server_4006).equals(hint(a1, R.id.password)), 5000));

        type((EditText) a1.findViewById(R.id.password), "secret1");
        assertTrue(visible(a1, R.id.loginGreen));
        tap(a1.findViewById(R.id.loginGreen));
        assertNotNull(host.await(RootActivity.class, 10000));
        assertEquals(email, backend.boundCustomer(uuid()).get("email").getAsString());
    }

    @Test
    public void loginWithAnEmailNoLongerKnownShowsThe4005Hint() throws Exception {
        String email = knownEmail();
        A1 a1 = form();
        type((EditText) a1.findViewById(R.id.email), email);
        type((EditText) a1.findViewById(R.id.password), "secret1");
        assertTrue(host.until(() -> visible(a1, R.id.loginGreen), 5000));
        // The account moves to another address elsewhere before the tap.
        call("login", "email=" + email + "&password=secret1");
        call("customer/updateCustomer", "email=moved." + email);
        call("logout", null);

        tap(a1.findViewById(R.id.loginGreen));
        // The refusal shows the server_4005 text as the email hint, and A1 stays in front.
        assertTrue(host.until(() -> a1.getString(R.string.server_4005).equals(hint(a1, R.id.email)), 5000));
        assertTrue(host.current() instanceof A1);
    }

    // 5. Forgot password
    @Test
    public void forgotPasswordShowsThe404TextThenSucceedsAndCloses() throws Exception {
        // The forgot-password link opens D7 with the typed email. An unknown address shows the
        // server_4005 text, and the known one shows the success text, after which D7 closes back
        // to the same A1.
        String email = knownEmail();
        A1 a1 = form();
        type((EditText) a1.findViewById(R.id.email), email);
        assertTrue(host.until(() -> a1.findViewById(R.id.forgot_password).getAlpha() == 1, 5000));
        tap(a1.findViewById(R.id.forgot_password));
        D7 d7 = host.await(D7.class, 5000);
        assertNotNull(d7);
        EditText field = (EditText) d7.findViewById(R.id.email);
        assertEquals(email, field.getText().toString());

        field.setText("nobody." + email);
        // Done on the field sends the request, as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View screen = d7.getWindow().getDecorView();
        assertTrue(host.until(() -> Host.texts(screen).contains(d7.getString(R.string.server_4005)), 5000));

        field.setText(email);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.until(() -> Host.texts(screen).contains(d7.getString(R.string.forgot_password_success)), 5000));
        assertTrue(host.until(() -> host.current() == a1, 6000));
    }

    @Test
    public void forgotPasswordOpensWithoutAnEmailAndTakesASuccessBeforeItsSpinner() {
        // Started straight from an intent that carries no email, so the field opens empty.
        D7 d7 = (D7) host.start(new Intent(RuntimeEnvironment.getApplication(), D7.class), -1);
        assertEquals("", ((EditText) d7.findViewById(R.id.email)).getText().toString());
        // The reply to the request of an earlier D7, closed before it came, reaches this one.
        APIBus.getInstance().post(new ForgotPasswordEvent.OnLoaded(new Status()));
        // The success text shows, and D7 closes itself even though this instance sent no request.
        assertTrue(host.until(() -> Host.texts(d7.getWindow().getDecorView()).contains(d7.getString(R.string.forgot_password_success)), 2000));
        assertTrue(host.until(d7::isDestroyed, 5000));
    }

    // 6. Edit account
    private AccountController account(D1 d1) {
        // Taps D1's account row and returns the opened AccountController, failing the test if it
        // does not appear within five seconds.
        tap(d1.findViewById(R.id.account));
        AccountController account = host.await(AccountController.class, 5000);
        assertNotNull(account);
        return account;
    }

    @Test
    public void accountEditRefusesABadEmailThenReachesTheBackend() throws Exception {
        String email = newEmail();
        D1 d1 = accountHome(email);
        tap(d1.findViewById(R.id.account));
        AccountController account = host.await(AccountController.class, 5000);
        assertNotNull(account);
        EditText emailField = (EditText) account.findViewById(R.id.email);

        // Done on a malformed address leaves the field empty with the email hint showing, and the
        // update button stays hidden.
        emailField.setText("not-an-email");
        emailField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(account.getString(R.string.email), hint(account, R.id.email));
        assertFalse(visible(account, R.id.update));

        String changed = "new." + email;
        emailField.setText(changed);
        ((EditText) account.findViewById(R.id.first_name)).setText("Augusta");
        ((EditText) account.findViewById(R.id.last_name)).setText("King");
        // Done on a valid address with both names changed shows update; the tap sends all three
        // fields, and the screen returns to D1.
        emailField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(visible(account, R.id.update));
        tap(account.findViewById(R.id.update));

        assertTrue(host.until(() -> host.current() == d1, 10000));
        JsonObject stored = backend.boundCustomer(uuid());
        assertEquals(changed, stored.get("email").getAsString());
        assertEquals("Augusta", stored.get("firstName").getAsString());
        assertEquals("King", stored.get("lastName").getAsString());
        // The in-app customer must match what the backend stored.
        assertEquals(changed, User.getInstance().getCustomer().getEmail());
        assertEquals("King", User.getInstance().getCustomer().getLastName());
    }

    @Test
    public void accountEditKeepsThePasswordBehindItsMaskThenSendsANewPasswordAlone() throws Exception {
        String email = newEmail();
        D1 d1 = accountHome(email);
        AccountController account = account(d1);
        ((EditText) account.findViewById(R.id.first_name)).setText("Augusta");
        ((EditText) account.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(visible(account, R.id.update));
        tap(account.findViewById(R.id.update));
        assertTrue(host.until(() -> host.current() == d1, 10000));
        assertEquals("Augusta", backend.boundCustomer(uuid()).get("firstName").getAsString());

        AccountController masked = account(d1);   // the mask left as it is
        EditText last = (EditText) masked.findViewById(R.id.last_name);
        last.setText("King");
        last.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        tap(masked.findViewById(R.id.update));
        assertTrue(host.until(() -> "King".equals(backend.boundCustomer(uuid()).get("lastName").getAsString()), 10000));
        // Logging in with the original password still works, so the masked field was not taken as
        // a new password.
        assertEquals(email, call("login", "email=" + email + "&password=secret1").get("email").getAsString());

        AccountController again = account(d1);
        EditText password = (EditText) again.findViewById(R.id.password);
        // A typed password is sent on its own and replaces the old one, as the login with the new
        // password proves.
        password.setText("secret2");
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(visible(again, R.id.update));
        tap(again.findViewById(R.id.update));
        assertTrue(host.until(() -> host.current() == d1, 10000));
        assertEquals(email, call("login", "email=" + email + "&password=secret2").get("email").getAsString());
    }

    // 7. Log out
    @Test
    public void logoutUnbindsTheInstallAndTheNextStartLandsOnA1() throws Exception {
        D1 d1 = accountHome(newEmail());
        // Kept from before logout, since uuid() afterwards returns the new id.
        String uuid = uuid();
        tap(d1.findViewById(R.id.logout));
        LogoutConfirmController confirm = host.await(LogoutConfirmController.class, 5000);
        assertNotNull(confirm);

        // Confirming logout unbinds the install on the backend, clears the in-app customer, clears
        // the task down to A1 and gives the install a new uuid.
        tap(confirm.findViewById(R.id.logout));
        assertNotNull(host.await(A1.class, 10000));
        assertTrue(d1.isDestroyed());   // the task was cleared: A1 alone
        assertNull(backend.boundCustomer(uuid));
        assertNull(User.getInstance().getCustomer());
        assertFalse(uuid.equals(uuid()));   // a new install id from here on

        // A relaunch after logout starts again at A1.
        host.launch();
        assertNotNull(host.await(A1.class, 10000));
    }
}
