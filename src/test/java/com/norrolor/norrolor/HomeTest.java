/*
 * Robolectric tests that sign up a customer on the test backend, claim mirrors for it, launch
 * RootActivity and drive its product pager, the B3 details screen, registration and removal, then
 * check both the views and what the backend stored. The ownMirror, own and mirror helpers set up
 * backend and MQTT state before home() starts the app. After that, page, swipe and details move
 * through the pager, whose dot count is B1 plus one per owned product. customerId is shared by a
 * test's helpers and is filled on the first ownMirror call; each started MirrorDevice is kept so
 * dropMqtt can stop it.
 */
package com.norrolor.norrolor;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.norrolor.A_Series.A6;
import com.norrolor.norrolor.B_Series.B1;
import com.norrolor.norrolor.B_Series.B2Fragment;
import com.norrolor.norrolor.B_Series.B3;
import com.norrolor.norrolor.B_Series.B4;
import com.norrolor.norrolor.B_Series.DeleteProductConfirmationController;
import com.norrolor.norrolor.B_Series.RegistrationController;
import com.norrolor.norrolor.D_Series.D1;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductsEvent;
import com.norrolor.norrolor.net.rest_events.UpdateOwnedProductEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;
import standin.MirrorDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home pager, a mirror's live status over MQTT, details, registration and removal. */
public class HomeTest extends AppTest {
    /**
     * Static, so it keeps counting across tests; adding it to System.nanoTime() keeps device ids
     * distinct even if two calls read the same clock value.
     */
    private static long seq;
    private final List<MirrorDevice> mirrors = new ArrayList<>();
    /**
     * Null until the first ownMirror call in a test signs up; the later helpers read the backend's
     * owned products under this id.
     */
    private String customerId;

    @After
    public void dropMqtt() throws Exception {
        // Stopping each mirror ends its MQTT connection so it cannot publish into the next test.
        for (MirrorDevice m : mirrors) m.stop();
    }

    @Test
    public void pagerShowsB1AndAPagePerProductAndB1OpensA6AndD1() throws Exception {
        // Two nicknamed products, so home(2) waits for three dots: B1 plus one per product.
        own(ownMirror("SN1"), "Hall");
        own(ownMirror("SN2"), "Bath");
        RootActivity root = home(2);

        assertTrue(page(root) instanceof B1);
        assertTrue(swipe(root).contains("Hall"));
        assertTrue(swipe(root).contains("Bath"));
        assertTrue(swipe(root).contains("Add a product"));
        // B1's add button must open the A6 catalogue, and its user button must open D1.
        tap(page(root).getView().findViewById(R.id.btnAdd));
        assertNotNull(host.await(A6.class, 5000));
        // Holding the B1 instance lets the wait below tell a rebuilt page from the old one by
        // identity.
        Fragment b1 = page(root);
        host.current().onBackPressed();
        // Back on the pager, which reloads the products and rebuilds its pages.
        assertTrue(host.until(() -> page(root) != b1 && page(root).isResumed(), 5000));
        tap(page(root).getView().findViewById(R.id.btnUser));
        assertNotNull(host.await(D1.class, 5000));
    }

    @Test
    public void productPageFollowsTheMirrorOverMqtt() throws Exception {
        String deviceId = ownMirror("SN1");
        backend.device(deviceId).addProperty("isTimerActive", true);
        backend.device(deviceId).addProperty("timerExecutionTime_secs", System.currentTimeMillis() / 1000 + 600);
        MirrorDevice mirror = mirror(deviceId);
        // A second mirror on MQTT, so the last step can check that swiping to its page sends it
        // the same battery request.
        MirrorDevice second = mirror(ownMirror("SN2"));
        RootActivity root = home(2);
        swipe(root);
        // The timer was set to end 600 s from now, so the countdown on this page must read 9 or 10
        // whole minutes.
        View view = page(root).getView();
        TextView status = view.findViewById(R.id.device_status);
        TextView relink = view.findViewById(R.id.relink);

        // The page asked for the battery; the mirror's 3.72 V is the 60 % icon.
        assertTrue(host.until(() -> view.findViewById(R.id.battery_level).getBackground() != null, 8000));
        // The battery request reaches the mirror as its cmdDevice value.
        assertEquals("cmd=set;type=batteryVoltage;value=3", mirror.value("cmdDevice"));
        assertEquals(R.drawable.battery_percent_small_60,
                shadowOf(view.findViewById(R.id.battery_level).getBackground()).getCreatedFromResId());
        assertTrue(((TextView) view.findViewById(R.id.timer_text)).getText().toString().matches("(9|10):\\d\\d"));

        // With the mirror offline the page must say Offline and offer Relink; once it is back,
        // both texts are empty.
        mirror.goOffline();
        assertTrue(host.until(() -> status.getText().toString().equals("Offline"), 8000));
        assertEquals("Relink", relink.getText().toString());
        mirror.start();
        assertTrue(host.until(() -> status.getText().length() == 0 && relink.getText().length() == 0, 8000));

        // The next page's mirror is asked for its battery too.
        swipe(root);
        assertTrue(host.until(() -> "cmd=set;type=batteryVoltage;value=3".equals(second.value("cmdDevice")), 8000));
    }

    @Test
    public void aTimerPageStopsCountingWhileDetailsAreOpen() throws Exception {
        // The timer ends 600 s from now, so an unpaused page would still be counting down when it
        // is sampled.
        String deviceId = ownMirror("SN1");
        backend.device(deviceId).addProperty("isTimerActive", true);
        backend.device(deviceId).addProperty("timerExecutionTime_secs", System.currentTimeMillis() / 1000 + 600);
        RootActivity root = home(1);
        swipe(root);
        TextView timer = page(root).getView().findViewById(R.id.timer_text);
        // Opening B3 pauses the home, and the text is read only after that.
        details(root);
        String shown = timer.getText().toString();
        // 2.5 s covers more than two changes of the mm:ss seconds digits, so any ticking would
        // alter the text.
        host.run(2500);
        assertEquals(shown, timer.getText().toString());
    }

    /** A page rebuilt from saved state keeps its product; one whose product JSON is lost ignores taps. */
    @Test
    public void aRestoredPageKeepsItsProductAndOneWithoutIgnoresTaps() throws Exception {
        own(ownMirror("SN1"), "Hall");
        RootActivity root = home(1);
        swipe(root);
        // The live page's product serialised to JSON is what B2Fragment.newInstance takes as its
        // argument.
        String json = ((B2Fragment) page(root)).getOwnedProduct().toJson();
        // A bare FragmentActivity hosts the fragment, so recreate() exercises only the fragment's
        // own save-and-restore of that JSON.
        ActivityController<FragmentActivity> turned = Robolectric.buildActivity(FragmentActivity.class).setup();
        turned.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, B2Fragment.newInstance(json)).commitNow();
        turned.recreate();
        assertTrue(Host.texts(turned.get().getWindow().getDecorView()).contains("Hall"));

        // Built with empty product JSON; the picture and light taps must neither throw nor start
        // another screen.
        B2Fragment lost = B2Fragment.newInstance("");
        turned.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, lost).commitNow();
        tap(lost.getView().findViewById(R.id.product_image));
        tap(lost.getView().findViewById(R.id.light));
        host.run(300);
        assertTrue(lost.isResumed() && host.current() == root);   // no crash, nothing opened
    }

    @Test
    public void detailsRenameSetDefaultAndShowDeviceInfo() throws Exception {
        ownMirror("SN1");
        // Only the second mirror is started on MQTT; the details shown are for its page, two
        // swipes in.
        String second = ownMirror("SN2");
        mirror(second);
        RootActivity root = home(2);
        assertTrue(swipe(root).contains("Sensor Mirror Pro 8\" Round"));   // the nickname it starts with
        swipe(root);
        B3 b3 = details(root);

        EditText nickname = b3.findViewById(R.id.nickname);
        // The Done action saves the nickname, and the backend is polled until it holds the new
        // value.
        type(nickname, "Hall mirror");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.until(() -> "Hall mirror".equals(nickname(second)), 5000));

        // Tapping the default row must set isDefaultDevice on the backend device record.
        tap(b3.findViewById(R.id.set_default_mirror_layout));
        assertTrue(host.until(() -> backend.device(second).get("isDefaultDevice").getAsBoolean(), 5000));

        View header = b3.findViewById(R.id.header);
        long t = SystemClock.uptimeMillis();   // held for 2.1 s
        // A down and an up 2100 ms apart make a long press on the header, which reveals the device
        // id and last known IP.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(Host.texts(b3.findViewById(R.id.device_info)).toString().contains(second));
        assertTrue(Host.texts(b3.findViewById(R.id.device_info)).contains("Last known IP: 127.0.0.1"));

        // Back returns to the pager, whose page must reload and show the new nickname.
        b3.onBackPressed();
        assertNotNull(host.await(RootActivity.class, 5000));
        assertTrue(host.until(() -> Host.texts(page(root).getView()).contains("Hall mirror"), 8000));
    }

    @Test
    public void registerWithDateRetailerAndSerial() throws Exception {
        // Claimed without a serial number, so the registration form is where the serial gets
        // typed.
        ownMirror(null);
        RootActivity root = home(1);
        swipe(root);
        B3 b3 = details(root);
        tap(b3.findViewById(R.id.register_your_mirror));
        RegistrationController reg = host.await(RegistrationController.class, 5000);
        View register = reg.findViewById(R.id.register);

        type((EditText) reg.findViewById(R.id.serialNumber), "SN-42");
        tap(reg.findViewById(R.id.dropdown));
        // The retailer list is filled asynchronously; row 1 is picked once more than one row
        // exists.
        AdapterView<?> retailers = reg.findViewById(R.id.listView);
        assertTrue(host.until(() -> retailers.getChildCount() > 1, 3000));
        retailers.performItemClick(retailers.getChildAt(1), 1, 1);
        host.run(100);
        assertFalse(register.isShown());   // a retailer but no date yet

        tap(reg.findViewById(R.id.date_of_purchase));
        // The calendar dialog may not exist yet, so the search and the tap repeat until tapDayOne
        // reports an item click.
        assertTrue(host.until(() -> {
            DialogFragment calendar = (DialogFragment) reg.getSupportFragmentManager().findFragmentByTag("calendar");
            return calendar != null && calendar.getDialog() != null
                    && tapDayOne(calendar.getDialog().getWindow().getDecorView());
        }, 3000));
        assertTrue(host.until(register::isShown, 3000));
        // The calendar closes itself 300 ms after the pick, as a user sees before tapping on.
        assertTrue(host.until(() -> reg.getSupportFragmentManager().findFragmentByTag("calendar") == null, 3000));
        tap(register);

        assertNotNull(host.await(RootActivity.class, 8000));
        // The backend record must hold the picked retailer, the typed serial, and an ISO-style
        // date that has a T before the time.
        JsonObject stored = backend.ownedProducts(customerId).get(0);
        assertEquals("Amazon", stored.get("retailer").getAsString());
        assertEquals("SN-42", stored.get("serialNumber").getAsString());
        assertTrue(stored.get("dateOfPurchase").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*"));
        // Once the page reloads its product with a registration number, the details label switches
        // from an offer to "Registration info".
        assertTrue(host.until(() -> ((B2Fragment) page(root)).getOwnedProduct().getRegistrationNumber() != null, 8000));
        TextView offer = details(root).findViewById(R.id.register_your_mirror);
        assertEquals("Registration info", offer.getText().toString());
    }

    @Test
    public void registrationInfoShowsDateNumberAndSerial() throws Exception {
        ownMirror("SN1");
        JsonObject op = backend.ownedProducts(customerId).get(0);
        // The product is registered directly on the backend with the purchase time in seconds, so
        // B4 only displays it.
        JsonObject registered = call("ownedProduct/register", "ownedProductId=" + op.get("_id").getAsString()
                + "&dateOfPurchase_secs=1700049600&email=x@example.com&retailer=Amazon&serialNumber=SN1");
        RootActivity root = home(1);
        swipe(root);
        tap(details(root).findViewById(R.id.register_your_mirror));
        B4 b4 = host.await(B4.class, 5000);

        // The expected text uses the device's default locale, LONG style, for the same day as the
        // registered seconds, parsed in the default time zone.
        String date = DateFormat.getDateInstance(DateFormat.LONG)
                .format(new SimpleDateFormat("yyyy-MM-dd").parse("2023-11-15"));
        assertEquals(date, ((TextView) b4.findViewById(R.id.date_view)).getText().toString());
        // The number must be the one the register call returned, not one made up on the device.
        assertEquals(registered.get("registrationNumber").getAsString(),
                ((TextView) b4.findViewById(R.id.registration_number)).getText().toString());
        assertEquals("SN1", ((TextView) b4.findViewById(R.id.serial_number)).getText().toString());
    }

    @Test
    public void removeReleasesTheMirrorAndDropsItsPage() throws Exception {
        String deviceId = ownMirror("SN1");
        RootActivity root = home(1);
        swipe(root);
        tap(details(root).findViewById(R.id.remove));
        DeleteProductConfirmationController confirm = host.await(DeleteProductConfirmationController.class, 5000);
        // Confirming must delete the owned product and clear the device's ownerId on the backend.
        tap(confirm.findViewById(R.id.delete));

        assertNotNull(host.await(RootActivity.class, 8000));
        assertTrue(backend.ownedProducts(customerId).isEmpty());
        assertFalse(backend.device(deviceId).has("ownerId"));
        LinearLayout dots = root.findViewById(R.id.pageControl);
        // With no products left, only B1's dot remains.
        assertTrue(host.until(() -> dots.getChildCount() == 1, 8000));
    }

    @Test
    public void aProductGoneFromTheBackendLeavesThePagerWhenItsPageIsShown() throws Exception {
        own(ownMirror("SN1"), "Bath");
        ownMirror("SN2");
        own(ownMirror("SN3"), "Hall");
        RootActivity root = home(3);
        // The middle product, which has no nickname, is deleted behind the app's back.
        call("ownedProduct/delete", "ownedProductId=" + backend.ownedProducts(customerId).get(1).get("_id").getAsString());
        swipe(root);
        swipe(root);   // to the gone product's page, past Bath's

        // The page's reload is answered with code 3001, and that page goes; the others stay.
        LinearLayout dots = root.findViewById(R.id.pageControl);
        // Three dots are B1 plus the two products left.
        assertTrue(host.until(() -> dots.getChildCount() == 3, 5000));
        // Checking again after 2 s shows the count settled at three and was not just passing
        // through it.
        host.run(2000);
        assertEquals(3, dots.getChildCount());
        assertTrue(swipe(root).contains("Bath"));
        assertTrue(swipe(root).contains("Hall"));
    }

    @Test
    public void failedProductRequestsPostTheServersMessage() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        // An Otto subscriber on APIBus collects the server messages from failed update and list
        // requests.
        APIBus.getInstance().register(new Object() {
            @Subscribe public void on(UpdateOwnedProductEvent.OnLoadingError e) { errors.add(e.getErrorMessage()); }
            @Subscribe public void on(GetOwnedProductsEvent.OnLoadingError e) { errors.add(e.getErrorMessage()); }
        });
        ownMirror("SN1");
        RootActivity root = home(1);
        swipe(root);
        B3 b3 = details(root);
        // Deleting the product after B3 has opened makes the nickname update fail with the
        // server's "no owned product" message.
        call("ownedProduct/delete", "ownedProductId=" + backend.ownedProducts(customerId).get(0).get("_id").getAsString());
        EditText nickname = b3.findViewById(R.id.nickname);
        type(nickname, "Hall mirror");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.until(() -> errors.size() == 1 && errors.get(0).contains("no owned product"), 5000));

        call("logout", null);   // signed out elsewhere: the pager's reload is refused
        b3.onBackPressed();
        assertTrue(host.until(() -> errors.size() == 2 && errors.get(1).contains("not logged in"), 5000));
    }

    @Test
    public void aHomeStartedWithoutTheCustomerBuildsItsPagesOnceTheProductsArrive() throws Exception {
        ownMirror("SN1");
        // As when the system brings the home screen back in a new process: no customer is held.
        RootActivity root = (RootActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), RootActivity.class), -1);
        LinearLayout dots = root.findViewById(R.id.pageControl);
        // Two dots: B1 plus the one product.
        assertTrue(host.until(() -> dots.getChildCount() == 2, 10000));
        // The customer's reply, the first back, was handled without throwing (REST logs what throws).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SH REST API")) assertNull(item.throwable);
    }

    @Test
    public void aMirrorAddedWhileAwayIsShownAndRefreshed() throws Exception {
        ownMirror("SN1");
        RootActivity root = home(1);
        swipe(root);
        B3 b3 = details(root);
        // Thread-safe list, since bus events may be posted off the main thread while the test
        // reads it.
        List<String> refreshed = new CopyOnWriteArrayList<>();
        APIBus.getInstance().register(new Object() {
            @Subscribe public void on(GetOwnedProductEvent.OnLoadingStart e) { refreshed.add(e.getRequest().getOwnedProductId()); }
        });
        // A second product is created while B3 covers the home; on back the pager must jump to
        // that product's page.
        String second = ownMirror("SN2");   // as a link from another screen leaves it
        b3.onBackPressed();
        assertTrue(host.until(() -> page(root) instanceof B2Fragment
                && second.equals(((B2Fragment) page(root)).getOwnedProduct().getDeviceId()), 5000));
        host.run(1000);
        // Index 1 is the second product created, so the refresh must have asked for that owned
        // product's id.
        assertTrue(refreshed.contains(backend.ownedProducts(customerId).get(1).get("_id").getAsString()));
    }

    @Test
    public void aJumpToAnExistingDeviceRefreshesTheMirrorItShowsAlone() throws Exception {
        ownMirror("SN1");
        ownMirror("SN2");
        String third = ownMirror("SN3");
        RootActivity root = home(3);
        swipe(root);
        // The home pauses while the first mirror's page is shown; the stored device id must move
        // the pager to the third.
        B3 b3 = details(root);   // the home pauses on the first mirror's page
        List<String> refreshed = new ArrayList<>();
        APIBus.getInstance().register(new Object() {
            @Subscribe public void on(GetOwnedProductEvent.OnLoadingStart e) { refreshed.add(e.getRequest().getOwnedProductId()); }
        });
        User.getInstance().setExistingDeviceID(third);   // as the password screen leaves it
        b3.onBackPressed();
        assertTrue(host.until(() -> page(root) instanceof B2Fragment
                && third.equals(((B2Fragment) page(root)).getOwnedProduct().getDeviceId()), 5000));
        host.run(1000);
        List<JsonObject> owned = backend.ownedProducts(customerId);
        // Only the product jumped to is refreshed; the second product, which is skipped over, must
        // not be.
        assertTrue(refreshed.contains(owned.get(2).get("_id").getAsString()));
        assertFalse(refreshed.contains(owned.get(1).get("_id").getAsString()));
    }

    @Test
    public void anOwnedProductWithItsRefillTypeIsRead() throws Exception {
        ownMirror("SN1");
        JsonObject json = backend.ownedProducts(customerId).get(0);
        // The backend JSON is given a refill type, which OwnedProduct.fromJson must read back
        // unchanged.
        json.addProperty("refillProductType", Product.ProductType.SOAP);
        assertEquals(Product.ProductType.SOAP, OwnedProduct.fromJson(json.toString()).getRefillProductType());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs up (once per test) and claims a new mirror on the backend; returns its device id. */
    private String ownMirror(String serial) throws Exception {
        // The broker helper is called first, before anything claims a mirror.
        broker();
        if (customerId == null) {
            // nanoTime makes each sign-up address unique, so tests never collide on an existing
            // account.
            customerId = signUp("home" + System.nanoTime() + "@example.com", "secret1").get("_id").getAsString();
        }
        // Eight hex digits of the constant followed by sixteen of nanoTime plus seq give a
        // 24-character hex id.
        String deviceId = String.format("%08x%016x", 0xfeed, System.nanoTime() + ++seq);
        call("ownedProduct/create", "productSku=ST3007&deviceId=" + deviceId
                + (serial == null ? "" : "&serialNumber=" + serial));
        return deviceId;
    }

    private void own(String deviceId, String nickname) throws Exception {
        // Sends an update for every owned product with this device id; if none matches, nothing is
        // sent.
        for (JsonObject op : backend.ownedProducts(customerId)) {
            if (op.get("deviceId").getAsString().equals(deviceId)) {
                call("ownedProduct/update", "ownedProductId=" + op.get("_id").getAsString() + "&nickname=" + nickname);
            }
        }
    }

    /**
     * Returns null when no product has this device id or when that product has no nickname yet.
     */
    private String nickname(String deviceId) {
        for (JsonObject op : backend.ownedProducts(customerId)) {
            if (op.get("deviceId").getAsString().equals(deviceId) && op.has("nickname")) {
                return op.get("nickname").getAsString();
            }
        }
        return null;
    }

    private MirrorDevice mirror(String deviceId) throws Exception {
        // Connects to the broker as an ST3007 with this device id and uses the backend for the
        // device's data.
        MirrorDevice m = new MirrorDevice(broker().url(), "ST3007", deviceId, backend);
        mirrors.add(m);
        m.start();
        return m;
    }

    /** Launches the app with the signed-up customer and waits for the pager with its dots. */
    private RootActivity home(int products) {
        RootActivity root = home();
        LinearLayout dots = root.findViewById(R.id.pageControl);
        // B1 takes one dot, so n products give n + 1 dots once the pager is built.
        assertTrue(host.until(() -> dots.getChildCount() == products + 1, 10000));
        return root;
    }

    /** The page the pager shows: its adapter's item at the current position. */
    private static Fragment page(RootActivity root) {
        try {
            ViewPager pager = root.findViewById(R.id.pager);
            // Reads the RootActivity's private pagerAdapter through the field helper's reflection
            // and returns its item at the pager's current position.
            return ((FragmentStatePagerAdapter) field(root, "pagerAdapter")).getItem(pager.getCurrentItem());
        } catch (Exception e) {
            // Wrapped unchecked so the lambdas passed to host.until can call page().
            throw new IllegalStateException(e);
        }
    }

    /** Moves the pager one page on, as a swipe does; returns the texts of the new page. */
    private List<String> swipe(RootActivity root) {
        ViewPager pager = root.findViewById(R.id.pager);
        // A finished swipe: Robolectric draws no frames, so a smooth scroll would never settle.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        // 300 ms lets the new page resume and load before its texts are read.
        host.run(300);
        return Host.texts(page(root).getView());
    }

    /** Taps the product picture on the shown page and waits for B3. */
    private B3 details(RootActivity root) {
        // Tapping the product picture is how a page opens its B3 details.
        tap(page(root).getView().findViewById(R.id.product_image));
        return host.await(B3.class, 5000);
    }

    /** Taps the first "1" in the month grid on screen: the 1st of the shown month. */
    private static boolean tapDayOne(View view) {
        // Only an on-screen grid is searched, so a month grid laid out off screen is skipped.
        if (view instanceof GridView && view.getGlobalVisibleRect(new Rect())) {
            GridView days = (GridView) view;
            for (int i = 0; i < days.getChildCount(); i++) {
                // The cells are read as TextViews. Trailing days of the month before, such as 28
                // to 31, come first but none reads "1", and the next month's 1 comes after this
                // month's, so the first "1" is this month's 1st.
                if (((TextView) days.getChildAt(i)).getText().toString().equals("1")) {
                    // The result is performItemClick's, which is true only if the grid had an item
                    // click listener to call.
                    return days.performItemClick(days.getChildAt(i), i, i);
                }
            }
        }
        // Otherwise the search goes depth first through child views and stops at the first tap
        // that succeeds.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapDayOne(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
