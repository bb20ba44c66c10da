/*
 * Robolectric tests of adding and linking a mirror over Bluetooth. Each test starts at a sign-up
 * and the home screen, and goes through the A6 catalogue, LinkModeController,
 * NetworkSelectionController and NetworkPasswordController, then back to RootActivity. A BleMirror
 * object advertises, records the commands it hears and can go online through the broker. The
 * helpers addProduct, linkScreen, networks and password build on each other, so each test starts
 * at the step it needs. Results are checked on screen, in the mirror's heard commands and in the
 * linking attempts and owned products on the backend.
 */
package com.norrolor.norrolor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.norrolor.A_Series.A6;
import com.norrolor.norrolor.A_Series.MirrorConfiguring.LinkModeController;
import com.norrolor.norrolor.A_Series.MirrorConfiguring.NetworkPasswordController;
import com.norrolor.norrolor.A_Series.MirrorConfiguring.NetworkSelectionController;
import com.norrolor.norrolor.Communication.SHNotification;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.GetDeviceEvent;
import com.norrolor.norrolor.ui.ErrorView;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BleMirror;
import standin.Host;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding and linking a mirror over Bluetooth with the mirror stand-in. */
public class LinkTest extends AppTest {

    @Before
    public void bluetoothOn() throws Exception {
        // The shadow adapter reports Bluetooth on for every test, so the link screens find it
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    // 14
    @Test
    public void addButtonListsTheMirrorsAndOpensTheLinkScreenForThePickedOne() throws Exception {
        // addProduct signs up, opens home and taps add, and returns once the catalogue list has
        // rows.
        A6 a6 = addProduct("pick@example.com");
        ListView list = (ListView) a6.findViewById(R.id.listview);
        // The catalogue's four rows in order. networks() relies on this order to map a sku to its
        // row.
        assertEquals(Arrays.asList("Pro 8\" Round", "Pro Wide-View", "8\" round", "wide view"), Host.texts(list));

        list.performItemClick(list.getChildAt(1), 1, 1);
        LinkModeController link = host.await(LinkModeController.class, 5000);
        // Row 1 must hand its product to the link screen as the productJSON extra, and that
        // product is ST3008.
        assertEquals("ST3008", Product.fromJson(link.getIntent().getStringExtra("productJSON")).getSku());
    }

    // 15
    @Test
    public void linkFindsTheMirrorSyncsAndOpensItsNetworks() throws Exception {
        // The network is given as name, key type, signal in dBm and password; ST3007 makes
        // networks() pick catalogue row 0.
        BleMirror mirror = new BleMirror("ST3007", "SN-15", "dev15").network("Home", 3, -45, "hunter22");
        NetworkSelectionController networks = networks("link@example.com", mirror);

        // A sync command and a read-networks command, in that order, before the network list
        // opens.
        assertEquals(Arrays.asList("<CMD&SYNC>", "<CMD&RWN>"), mirror.heard());
        JsonObject device = new com.google.gson.JsonParser().parse(networks.getIntent().getStringExtra("device")).getAsJsonObject();
        assertEquals("dev15", device.get("_id").getAsString());
        assertEquals("SN-15", device.get("serialNumber").getAsString());
        // Exactly one linking attempt must be recorded for the device, and its result says no
        // network was picked.
        assertTrue(attemptEnds("dev15", "User didn't select Wi-Fi network"));
        List<JsonObject> attempts = backend.linkingAttempts("dev15");
        assertEquals(1, attempts.size());
        assertTrue(attempts.get(0).has("bluetoothConnectedAt"));
        // The attempt must store the -45 dBm, type 3 network as WPA2 at 100% signal.
        assertTrue(attempts.get(0).get("networksReceived").toString().contains("Home (type: WPA2, signal: 100%)"));
    }

    @Test
    public void linkGoesOnOnceTheLocationPermissionItAskedForIsGranted() throws Exception {
        BleMirror mirror = new BleMirror("ST3008", "SN-15c", "dev15c").network("Home", 3, -45, "hunter22");
        LinkModeController link = linkScreen("where@example.com", mirror, 1);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both location permissions are denied first, so tapping link must ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        tap(link.findViewById(R.id.link));
        assertTrue(host.until(() -> shadowOf(link).getLastRequestedPermission() != null, 5000));

        ShadowActivity.PermissionsRequest asked = shadowOf(link).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // new int[2] holds two zeros, and 0 is PackageManager.PERMISSION_GRANTED.
        link.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);   // both granted
        assertNotNull(host.await(NetworkSelectionController.class, 8000));
    }

    @Test
    public void aMirrorOfAnotherAccountShowsTheAnotherAccountMessage() throws Exception {
        // Another client signs up and claims dev15b first, so this customer's link attempt finds
        // the mirror owned elsewhere.
        assertTrue(callAs("other-phone", "customer/create", "email=owner@example.com&password=secret1").has("_id"));
        assertTrue(callAs("other-phone", "ownedProduct/create", "productSku=ST3008&deviceId=dev15b&serialNumber=SN-15b").has("_id"));
        BleMirror mirror = new BleMirror("ST3008", "SN-15b", "dev15b");

        LinkModeController link = linkScreen("notmine@example.com", mirror, 1);
        tap(link.findViewById(R.id.link));
        String message = link.getString(R.string.another_account);
        assertTrue(host.until(() -> Host.texts(link.getWindow().getDecorView()).contains(message), 8000));
        // The link screen must stay open, showing the message instead of moving on.
        assertTrue(link == host.current());
        assertTrue(attemptEnds("dev15b", "Mirror was already connected to another user's account."));
    }

    // 16
    @Test
    public void networkListShowsStrengthsRefreshesOnPullAndOpensThePasswordScreen() throws Exception {
        // Far at -90 dBm and Near at -40 dBm; the list must put the stronger one first.
        BleMirror mirror = new BleMirror("ST3011", "SN-16", "dev16")
                .network("Far", 3, -90, "x12345678").network("Near", 3, -40, "y12345678");
        NetworkSelectionController screen = networks("nets@example.com", mirror);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Near", "Far"), Host.texts(list));
        // -40 dBm maps to the wifi_3 icon and -90 dBm to wifi_1.
        assertIcon(list.getChildAt(0), R.drawable.wifi_3);
        assertIcon(list.getChildAt(1), R.drawable.wifi_1);

        // An open network, key type 0 with no password, at -70 dBm; it must sort between the other
        // two and show wifi_2.
        mirror.network("Cafe", 0, -70, null);
        pullDown(screen.findViewById(R.id.swiperefresh));
        assertTrue(host.until(() -> list.getCount() == 3, 5000));
        host.run(200);
        assertEquals(Arrays.asList("Near", "Cafe", "Far"), Host.texts(list));
        assertIcon(list.getChildAt(1), R.drawable.wifi_2);
        // The pull sends a second read-networks command, the third command the mirror hears.
        assertEquals("<CMD&RWN>", mirror.heard().get(2));

        // Row 2 is Far after the re-sort, so the password screen must name it.
        list.performItemClick(list.getChildAt(2), 2, 2);
        NetworkPasswordController password = host.await(NetworkPasswordController.class, 5000);
        assertTrue(Host.texts(password.findViewById(R.id.main_main_view)).contains("Far"));
    }

    // 17 (and RootActivity.java:241)
    @Test
    public void provisioningCreatesTheOwnedProductAndHomeShowsTheNewMirror() throws Exception {
        // The Wi-Fi name's Ñ spans two of the app's 20-byte writes.
        BleMirror mirror = new BleMirror("ST3007", "SN-17", "dev17").network("Casa Ñandú", 3, -45, "hunter22")
                .server(broker().url(), backend);
        // Network row 0 is the mirror's only network.
        EditText field = password("prov@example.com", mirror, 0);
        type(field, "hunter22");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        RootActivity root = host.await(RootActivity.class, 10000);
        assertNotNull(root);
        // The third command carries SSID, key type, password and a timezone, with the multi-byte
        // name received intact.
        assertTrue(mirror.heard().get(2).startsWith("<CMD&CWN&SSID&Casa Ñandú&KEYTYPE&3&PASSWORD&hunter22&TIMEZONE&"));
        String customer = backend.customerByEmail("prov@example.com").get("_id").getAsString();
        List<JsonObject> owned = backend.ownedProducts(customer);
        // Provisioning must have created exactly one owned product with the mirror's device id and
        // serial.
        assertEquals(1, owned.size());
        assertEquals("dev17", owned.get(0).get("deviceId").getAsString());
        assertEquals("SN-17", owned.get(0).get("serialNumber").getAsString());
        assertTrue(host.until(mirror::isOnline, 3000));
        assertTrue(attemptEnds("dev17", "Success"));
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        assertTrue(host.until(() -> pager.getCurrentItem() % 2 == 1, 5000));   // B1, mirror, B1, mirror
        assertEquals("dev17", User.getInstance().getExistingDeviceID());        // for a home not yet made
        // The "You are connected!" tip on the mirror's page shows its message whole on the screen.
        assertTrue(host.until(() -> shown(root, R.id.message) != null, 5000));
        TextView tip = (TextView) shown(root, R.id.message);
        assertEquals(root.getString(R.string.tips), tip.getText().toString());
        // The tip is fully on screen only when its visible rectangle is as wide and as tall as the
        // view itself.
        Rect seen = new Rect();
        assertTrue(tip.getGlobalVisibleRect(seen));
        assertTrue(tip.getWidth() > 0 && seen.width() == tip.getWidth() && seen.height() == tip.getHeight());
    }

    /** Done pressed twice for a mirror already owned: the mirror gets both commands whole. */
    @Test
    public void aSecondDoneWhileTheCommandGoesOutSendsBothWhole() throws Exception {
        // Claimed on the backend before the link, so provisioning meets a mirror this customer
        // already owns.
        BleMirror mirror = new BleMirror("ST3007", "SN-17d", "dev17d").network("Home", 3, -45, "hunter22")
                .server(broker().url(), backend);
        signUp("twice@example.com", "secret1");
        call("ownedProduct/create", "productSku=ST3007&deviceId=dev17d&serialNumber=SN-17d");
        EditText field = password("twice@example.com", mirror, 0);   // its sign-up is refused; still signed in
        type(field, "hunter22");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertNotNull(host.await(RootActivity.class, 10000));
        assertTrue(mirror.heard().get(2).startsWith("<CMD&CWN&SSID&Home&KEYTYPE&3&PASSWORD&hunter22&TIMEZONE&"));
        // The fourth command equals the third, so neither send was cut short or mixed with the
        // other.
        assertEquals(mirror.heard().get(2), mirror.heard().get(3));
    }

    /**
     * Link tapped twice and no mirror answers within 30 s: the error offers Try again and no scan
     * is left running. Banners with no root, or with a pointer but no point, leave the screen
     * running; one aimed at a point faces it.
     */
    @Test
    public void noMirrorShowsTryAgainLeavesNoScanAndBannersShowWithOrWithoutRootAndPoint() throws Exception {
        // No mirror is made to advertise here, so the scan can find nothing.
        ListView list = (ListView) addProduct("nomirror@example.com").findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        LinkModeController link = host.await(LinkModeController.class, 5000);
        tap(link.findViewById(R.id.link));
        tap(link.findViewById(R.id.link));
        // The screen is kept on while it searches.
        assertTrue(host.until(() -> (link.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0, 5000));
        // 31 s of main-looper time passes the 30 s the screen waits for a mirror.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(host.until(() -> shown(link, R.id.retry_button) != null, 3000));
        // No BLE scan may still be active once the error is shown, even though link was tapped
        // twice.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        RelativeLayout main = (RelativeLayout) link.findViewById(R.id.main_view);
        // A banner with no root view, and one with a pointer but no point, must leave the link
        // screen running.
        ErrorView.instantiate(link, "No root", "", null);
        ErrorView.instantiate(link, "No point", "", main).showPointer();
        ErrorView aimed = ErrorView.instantiate(link, "Aimed", "", main);
        aimed.setPoint(new Point(100, 150));   // below the banner's middle: the box goes above it
        aimed.showPointer();
        host.run(500);
        assertTrue(link == host.current());
        // The box sits above the aimed point at y 150.
        assertTrue(aimed.getView().findViewById(R.id.container).getY() < 150);
    }

    /** A home made after the link (e.g. beneath A6 after sign-up) opens on the linked mirror's page. */
    @Test
    public void aHomeStartedAfterALinkOpensOnTheLinkedMirrorsPage() throws Exception {
        signUp("later@example.com", "secret1");
        // The product is claimed and the device id stored before home() builds the pager.
        call("ownedProduct/create", "productSku=ST3008&deviceId=dev17c&serialNumber=SN-17c");
        User.getInstance().setExistingDeviceID("dev17c");   // as the password screen leaves it
        ViewPager pager = (ViewPager) home().findViewById(R.id.pager);
        host.run(500);
        // An odd position is a mirror page, since B1 and mirror pages alternate.
        assertEquals(1, pager.getCurrentItem() % 2);
        // The stored id is cleared once used, so later homes open normally.
        assertEquals("", User.getInstance().getExistingDeviceID());
    }

    @Test
    public void aWrongPasswordShowsIncorrectPasswordAndTryAgain() throws Exception {
        // ST3014 falls to catalogue row 3 in networks().
        BleMirror mirror = new BleMirror("ST3014", "SN-17b", "dev17b").network("Home", 3, -45, "hunter22")
                .server(broker().url(), backend);
        EditText field = password("wrong@example.com", mirror, 0);
        NetworkPasswordController screen = (NetworkPasswordController) host.current();
        // A password that differs from the mirror's network, so provisioning is refused.
        type(field, "hunter23");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        String incorrect = screen.getString(R.string.incorrect_password);
        assertTrue(host.until(() -> Host.texts(screen.getWindow().getDecorView()).contains(incorrect), 5000));
        View tryAgain = screen.findViewById(R.id.try_again);
        assertTrue(tryAgain.isShown());
        assertFalse(mirror.isOnline());
        assertTrue(attemptEnds("dev17b", "Incorrect password"));
        tap(tryAgain);
        host.run(100);
        // Try again empties the password field and hides itself.
        assertEquals("", field.getText().toString());
        assertFalse(tryAgain.isShown());

        // A failure of a kind the app does not know: try again only hides the link.
        provisioningFails(0, -2);
        assertTrue(host.until(tryAgain::isShown, 2000));
        tap(tryAgain);
        host.run(100);
        assertFalse(tryAgain.isShown());

        // Turned, the old screen no longer hears the mirror.
        screen.recreate();
        host.run(300);
        provisioningFails(-2, -1);
        host.run(1000);
        assertTrue(attemptEnds("dev17b", "Incorrect password"));
    }

    /** The mirror's answer to the Wi-Fi command with these failure codes, as the app's Bluetooth side posts it. */
    private static void provisioningFails(int component1, int component2) {
        // The map has the same keys the Bluetooth side posts: status false, the raw response text
        // and both component codes.
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", false);
        answer.put("message", "RSP&CWN&a&" + component1 + "&b&" + component2);
        answer.put("component1", component1);
        answer.put("component2", component2);
        // Posting on APIBus reaches every screen registered on the bus, as a real mirror response
        // would.
        APIBus.getInstance().post(new SHNotification.ProvisioningResult(answer));
    }

    @Test
    public void aFailedClaimOtherThanAnotherAccountShowsTheGeneralError() throws Exception {
        BleMirror mirror = new BleMirror("ST3007", "SN-17d", "dev17d").network("Home", 3, -45, "hunter22");
        EditText field = password("gone@example.com", mirror, 0);
        // Logging out makes the claim fail with 401, which is not the another-account case.
        call("logout", null);   // the session ends before the mirror is claimed: 401
        type(field, "hunter22");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the general error text.
        assertEquals("Something unexpected happened", message.getText().toString());
    }

    // 18
    @Test
    public void relinkPollsUntilTheMirrorIsBackOnlineThenReturns() throws Exception {
        signUp("relink@example.com", "secret1");
        call("ownedProduct/create", "productSku=ST3007&deviceId=dev18&serialNumber=SN-18");
        BleMirror mirror = new BleMirror("ST3007", "SN-18", "dev18").server(broker().url(), backend);
        // Coming online and then going offline leaves the backend seeing the mirror offline, so
        // its page offers Relink.
        mirror.comeOnline();
        mirror.goOffline();
        RootActivity root = home();
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        // One swipe left reaches the mirror's page at an odd position.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem() % 2);
        String relinkText = root.getString(R.string.relink);
        assertTrue(host.until(() -> Host.texts(root.getWindow().getDecorView()).contains(relinkText), 5000));

        // Left with back, the screen stops asking for the device.
        tap(shown(root, R.id.relink));
        // Back from the link screen must stop its polling: no device request may start in the next
        // 2.5 s.
        host.await(LinkModeController.class, 5000).onBackPressed();
        assertNotNull(host.await(RootActivity.class, 5000));
        int[] asked = {0};
        APIBus.getInstance().register(new Object() {
            @Subscribe public void asked(GetDeviceEvent.OnLoadingStart event) { asked[0]++; }
        });
        host.run(2500);
        assertEquals(0, asked[0]);

        assertTrue(host.until(() -> shown(root, R.id.relink) != null, 5000));
        tap(shown(root, R.id.relink));
        LinkModeController link = host.await(LinkModeController.class, 5000);
        assertNotNull(link);
        host.run(2500);
        // A second visit polls, and stays while the mirror is offline.
        assertTrue(asked[0] > 0);
        assertTrue(link == host.current());   // still offline: it keeps asking
        // Once the mirror is online again the poll sees it, and the link screen finishes back to
        // the home.
        mirror.comeOnline();
        assertNotNull(host.await(RootActivity.class, 5000));
        assertTrue(link.isFinishing());
    }

    // ------------------------------------------------------------------ the way there

    private A6 addProduct(String email) throws IOException {
        signUp(email, "secret1");
        RootActivity root = home();
        // The add button is looked up only among visible views, so a hidden copy elsewhere in the
        // window is not tapped.
        tap(shown(root, R.id.btnAdd));
        A6 a6 = host.await(A6.class, 5000);
        ListView list = (ListView) a6.findViewById(R.id.listview);
        // Waits until the catalogue has rows both in its adapter and laid out, so callers can
        // click getChildAt(row); the A6 is returned whether or not the wait succeeds.
        host.until(() -> list.getCount() > 0 && list.getChildCount() > 0, 5000);
        return a6;
    }

    /** The link screen for the catalogue's mirror at this row, with the mirror powered up. */
    private LinkModeController linkScreen(String email, BleMirror mirror, int row) throws IOException {
        ListView list = (ListView) addProduct(email).findViewById(R.id.listview);
        // The mirror advertises before its row is picked, so tapping link can find it.
        mirror.advertise();
        list.performItemClick(list.getChildAt(row), row, row);
        return host.await(LinkModeController.class, 5000);
    }

    private NetworkSelectionController networks(String email, BleMirror mirror) throws IOException {
        // ST3007 is row 0, ST3008 row 1, ST3011 row 2, and any other sku, such as ST3014, row 3.
        int row = mirror.sku.equals("ST3007") ? 0 : mirror.sku.equals("ST3008") ? 1 : mirror.sku.equals("ST3011") ? 2 : 3;
        tap(linkScreen(email, mirror, row).findViewById(R.id.link));
        NetworkSelectionController screen = host.await(NetworkSelectionController.class, 8000);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // The network rows must be laid out, and 200 ms more lets the list settle its order.
        host.until(() -> list.getChildCount() > 0, 5000);
        host.run(200);
        return screen;
    }

    private EditText password(String email, BleMirror mirror, int network) throws IOException {
        ListView list = (ListView) networks(email, mirror).findViewById(R.id.listview);
        // Picks the network at this row and returns the password field of the screen it opens.
        list.performItemClick(list.getChildAt(network), network, network);
        return (EditText) host.await(NetworkPasswordController.class, 5000).findViewById(R.id.password);
    }

    private static void assertIcon(View row, int drawable) {
        ImageView icon = (ImageView) row.findViewById(R.id.RSSIimage);
        // Each getDrawable call makes a new Drawable, so two icons from the same resource are
        // compared by ConstantState.
        assertEquals(row.getContext().getDrawable(drawable).getConstantState(), icon.getDrawable().getConstantState());
    }

    /**
     * Pulls the list down. The widget starts its refresh at the end of its spinner animation, which
     * Robolectric does not finish here, so the listener it would call is called then.
     */
    private void pullDown(View view) throws Exception {
        drag(view, 0, view.getHeight() * 0.7f, view.getWidth() / 2f, 10);
        // The listener is only invoked once the layout reports refreshing, which shows the drag
        // really began a refresh.
        assertTrue(((SwipeRefreshLayout) view).isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) field(view, "mListener")).onRefresh();
    }

    private static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        // A view that is not shown is pruned with its whole subtree, so a match under a hidden
        // parent gives null.
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The app sends each step of a linking attempt on its own: waits for the one that ends it. */
    private boolean attemptEnds(String deviceId, String result) {
        // Requiring exactly one attempt fails the wait if a stray second attempt was recorded,
        // even when the first has the expected result.
        return host.until(() -> backend.linkingAttempts(deviceId).size() == 1
                && result.equals(backend.linkingAttempts(deviceId).get(0).get("result").getAsString()), 5000);
    }
}
