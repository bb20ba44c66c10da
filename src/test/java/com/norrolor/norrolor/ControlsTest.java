package com.norrolor.norrolor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrolor.norrolor.B_Series.B2Fragment;
import com.norrolor.norrolor.E_Series.ClockController;
import com.norrolor.norrolor.E_Series.LightController;
import com.norrolor.norrolor.E_Series.PlaceView;
import com.norrolor.norrolor.E_Series.SensorController;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.models.SavedPlace;
import com.norrolor.norrolor.ui.LightSlider;
import com.norrolor.norrolor.ui.SHViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CameraStandin;
import standin.MirrorDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 19-23: the light, clock and sensor screens of a mirror, reached from its B2 page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandin.class)
public class ControlsTest extends AppTest {
    /**
     * Set by mirrorPage and left null otherwise, which stopMirror checks for.
     */
    private MirrorDevice mirror;
    /**
     * The id under which the last mirrorPage registered the product; device() and profile() look
     * up the backend's record by it.
     */
    private String deviceId;

    /** Signs up, owns an ST3007 whose device side is up, starts the app and swipes to its B2 page. */
    private View mirrorPage(String email) throws Exception {
        // Without the authorisation step.
        return mirrorPage(email, false);
    }

    /** The same, with Nest authorised for the customer first when asked. */
    private View mirrorPage(String email, boolean nest) throws Exception {
        // System.nanoTime as lowercase hex, left-padded with zeros to 24 digits: 255 would give 22
        // zeros then "ff". Each call yields a new id, so tests sharing the run's one backend never
        // share a device record.
        deviceId = String.format("%024x", System.nanoTime());
        // signUp acts as this install's uuid, so every later call(...) here acts as the new
        // customer.
        signUp(email, "secret1");
        // The product exists before the app starts, so the pager that home() waits for already has
        // its page.
        call("ownedProduct/create", "productSku=ST3007&deviceId=" + deviceId + "&serialNumber=SN1");
        if (nest) call("customer/authorize/nest", "code=abc");
        mirror = new MirrorDevice(broker().url(), "ST3007", deviceId, backend);
        mirror.start();
        RootActivity root = home();
        SHViewPager pager = (SHViewPager) root.findViewById(R.id.pager);
        // A page only counts once the pager has been laid out with a width; see page().
        assertTrue(host.until(() -> page(root, pager) != null, 5000));
        // One swipe from the first page is expected to land on B2; the loop below fails after 5 s
        // if it does not.
        swipeLeft(pager);
        // Robolectric draws no frames, so the settling scroll that a frame's computeScroll runs is run here.
        assertTrue(host.until(() -> {
            pager.computeScroll();
            // page() matches a fragment only when its left edge equals scrollX exactly, so this
            // holds only after the scroll has fully settled on B2.
            return page(root, pager) instanceof B2Fragment;
        }, 5000));
        return page(root, pager).getView();
    }

    /** The fragment whose page fills the pager now. */
    private static Fragment page(RootActivity root, SHViewPager pager) {
        // getFragments can hold fragments outside the pager; the parent check below skips those.
        for (Fragment f : root.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            // Pages sit side by side, so the page in view is the one whose left equals the pager's
            // scrollX. The width check excludes an unlaid pager, where the first page's left and
            // the scroll would both be 0.
            if (v != null && v.getParent() == pager && v.getLeft() == pager.getScrollX() && pager.getWidth() > 0) return f;
        }
        // Null mid-scroll or before layout, which keeps the callers' polling going.
        return null;
    }

    /** Taps one of B2's control buttons and waits for its screen. */
    private <T extends Activity> T open(View page, int button, Class<T> screen) {
        tap(page.findViewById(button));
        // await gives null on timeout; the assertion then reports the screen's class name.
        T activity = host.await(screen, 5000);
        assertNotNull(screen.getSimpleName(), activity);
        return activity;
    }

    /** The grid's tile at the position, scrolled into view. */
    private View tile(GridView grid, int position) {
        assertTrue("tile " + position, host.until(() -> {
            // Only scrolls when the item is outside the visible range; setSelection brings it into
            // view.
            if (position < grid.getFirstVisiblePosition() || position > grid.getLastVisiblePosition()) {
                grid.setSelection(position);
            }
            // Children are indexed from the first visible position: if that is 3, item 5 is child
            // 2. Both checks are repeated on every poll because layout runs between polls.
            return grid.getChildAt(position - grid.getFirstVisiblePosition()) != null
                    && position <= grid.getLastVisiblePosition();
        }, 3000));
        // Read again with the same index rule, since the grid may have laid out again after the
        // last poll.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** A finger down and up on a grid's item, as a tap on its tile. */
    private void tapItem(GridView grid, int position) {
        View tile = tile(grid, position);
        long t = SystemClock.uptimeMillis();
        // A child's left and top are relative to the grid, so this centre is in the grid's
        // coordinates, which grid.dispatchTouchEvent expects.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        // Sent to the grid, not the tile, so the grid's own item-click handling sees the tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** Drags the slider's thumb from one fraction of its width to another, pausing between. */
    private void drag(SeekBar bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Fractions of the bar's width: on a 1000 px bar, 0.5 to 0.8 touches at 500, then 650,
        // then 800.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, bar.getWidth() * (from + to) / 2, y, 0));
        // A 200 ms pause between the halfway move and the final one.
        host.run(200);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        // The release at the end point is what the tests rely on for storing a place's brightness.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    /** Holds a finger on a grid's tile until the place's details open, then lifts it. */
    private void longPressItem(GridView grid, int position, View details) {
        View tile = tile(grid, position);
        long t = SystemClock.uptimeMillis();
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down with no UP until the details are shown, which is how the long
        // press is detected.
        assertTrue(host.until(details::isShown, 5000));
        // The UP carries the current uptime, so the gesture lasts as long as the finger was really
        // held.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.run(100);
    }

    /** Leaves the screen for another one and comes back to it, the screen kept as it was. */
    private void leaveAndReturn(Activity screen) {
        // A plain Activity started over the screen sends it through pause and stop.
        screen.startActivity(new Intent(screen, Activity.class));
        host.run(100);
        // Finishing the cover returns to the screen; the check then requires the very same
        // instance, not a recreated one.
        host.current().finish();
        assertTrue(host.until(() -> host.current() == screen, 3000));
    }

    private JsonObject device() {
        return backend.device(deviceId);
    }

    @After
    public void stopMirror() throws Exception {
        // mirror stays null in tests that never call mirrorPage, such as the
        // calibrated-colour-temperature one. JUnit runs this before AppTest's resetProcess, since
        // a subclass's @After methods come first.
        if (mirror != null) mirror.stop();
    }

    // ---------------------------------------------------------------- 19 light

    @Test
    public void presetSliderAndAutoBrightnessReachTheMirrorAndItsValuesMoveTheScreen() throws Exception {
        View page = mirrorPage("light@example.com");
        LightController light = open(page, R.id.light, LightController.class);
        GridView grid = (GridView) light.findViewById(R.id.place_grid_view);
        // More than two tiles means the tile at index 2, tapped next, exists.
        assertTrue(host.until(() -> grid.getChildCount() > 2, 5000));

        tapItem(grid, 2);   // Restaurant: 3200 K at 53
        assertTrue(host.until(() -> "3200".equals(mirror.value("colorTemperature"))
                && "53".equals(mirror.value("brightness")), 5000));

        SeekBar slider = (SeekBar) light.findViewById(R.id.seekBar);
        drag(slider, 0.5f, 0.8f);
        // Read after the release, so it is the final position.
        int progress = slider.getProgress();
        assertTrue("slider at " + progress, progress > 50);
        // Worked case: progress 80 gives 53 + 30 * 47 / 50 = 53 + 28 (integer division of 1410 by
        // 50) = 81.
        String brightness = String.valueOf(53 + (progress - 50) * (100 - 53) / 50);   // upper half: 53..100
        assertTrue(host.until(() -> brightness.equals(mirror.value("brightness")), 5000));
        // The same value must also reach the backend's stored profile, not just the mirror.
        assertTrue(host.until(() -> brightness.equals(profile("2")), 5000));   // Restaurant is profile 2

        RadioButton auto = (RadioButton) light.findViewById(R.id.auto_brightness);
        // The tap goes to the container around the radio, not to the radio itself.
        tap(light.findViewById(R.id.auto_brightness_container));
        assertTrue(host.until(() -> "1".equals(mirror.value("autoBrightness")), 5000));
        // Expects the preset's 53 even though the drag above had set brightness higher.
        assertEquals("53", mirror.value("desiredBrightness"));
        assertTrue(auto.isChecked());

        leaveAndReturn(light);   // the screen still follows the mirror
        // From here values come from the device side and must move the screen.
        mirror.publish("autoBrightness", "0");
        assertTrue(host.until(() -> !auto.isChecked(), 5000));
        mirror.publish("colorTemperature", "2700");   // Candlelit
        // Item 3 is expected to become selected purely from the device's colour temperature.
        assertTrue(host.until(() -> ((SavedPlace) grid.getAdapter().getItem(3)).selected, 5000));
        host.run(1000);   // the slider ignores the device's brightness for 1 s after a release
        mirror.publish("brightness", "10");
        // 10 lies below the preset's 53, and is expected to put the slider at 0.
        assertTrue(host.until(() -> slider.getProgress() == 0, 5000));

        // Two taps leave auto brightness off again, so the preset tap below sets brightness
        // directly.
        tap(light.findViewById(R.id.auto_brightness_container));   // auto on and off again in the app
        tap(light.findViewById(R.id.auto_brightness_container));
        tapItem(grid, 0);   // Sunlight: its calibrated 80, not 0
        assertTrue(host.until(() -> "80".equals(mirror.value("brightness")), 5000));
    }

    /** The mirror names a new broker URL: the app moves there and keeps the light screen's topics. */
    @Test
    public void aNewBrokerUrlFromTheMirrorMovesTheAppThere() throws Exception {
        LightController light = open(mirrorPage("moved@example.com"), R.id.light, LightController.class);
        RadioButton auto = (RadioButton) light.findViewById(R.id.auto_brightness);
        AtomicInteger connections = new AtomicInteger();
        // Closing the relay server at the end makes its accept throw, which ends the accept
        // thread.
        try (ServerSocket moved = relay(connections)) {
            // The new URL points at the relay's port, which forwards to the same broker; a counted
            // connection proves the app moved.
            mirror.publish("publicUrl", "mqtt://localhost:" + moved.getLocalPort());
            assertTrue(host.until(() -> connections.get() > 0, 5000));
            // Arriving through the relay shows the screen's subscription was made again after the
            // move.
            mirror.publish("autoBrightness", "1");
            assertTrue(host.until(auto::isChecked, 5000));
        }
    }

    /** The broker at another address: each connection made there is relayed to it. */
    private static ServerSocket relay(AtomicInteger connections) throws Exception {
        // Port 0 lets the system pick a free port; backlog 5, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The broker is already running here, so this only reads its port.
        int port = broker().port();
        daemon(() -> {
            try {
                while (true) {
                    // Each app connection gets its own new socket to the real broker.
                    Socket app = server.accept(), to = new Socket("127.0.0.1", port);
                    connections.incrementAndGet();
                    // One pipe per direction; each closes both sockets when its direction ends,
                    // which also stops the other pipe.
                    daemon(() -> pipe(app, to));
                    daemon(() -> pipe(to, app));
                }
            } catch (IOException closed) {
            }
        });
        return server;
    }

    private static void pipe(Socket from, Socket to) {
        // Try-with-resources on existing variables closes both sockets whether the copy ends
        // normally or fails.
        try (from; to) {
            // transferTo copies until end of stream, that is until the sender closes.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
        }
    }

    private static void daemon(Runnable run) {
        Thread t = new Thread(run);
        // Daemon threads, so accept and reads still blocked at the end of the run do not keep the
        // JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private String profile(String id) {
        // Finds the entry with the given profileId in the device record's calLUXProfiles and
        // returns its brightness as a string.
        for (JsonElement p : device().getAsJsonArray("calLUXProfiles")) {
            if (id.equals(p.getAsJsonObject().get("profileId").getAsString())) return p.getAsJsonObject().get("brightness").getAsString();
        }
        // Null never equals the expected string, so a caller's until keeps polling.
        return null;
    }

    // ---------------------------------------------------------------- 20 place from a photo

    @Test
    public void placeFromAPhotoIsSavedServedBackRenamedAndDeleted() throws Exception {
        View page = mirrorPage("photo@example.com");
        // The customer's _id, the key under which the backend keeps places and cams.
        String customer = backend.customerByEmail("photo@example.com").get("_id").getAsString();
        LightController light = open(page, R.id.light, LightController.class);
        GridView grid = (GridView) light.findViewById(R.id.place_grid_view);
        assertTrue(host.until(() -> grid.getChildCount() > 2, 5000));

        // Index 5 is the add tile here, with five presets before it.
        tapItem(grid, 5);   // "+"
        ViewGroup container = (ViewGroup) light.findViewById(R.id.container);
        // The last child added to the container is taken as the camera preview.
        SurfaceView preview = (SurfaceView) container.getChildAt(container.getChildCount() - 1);
        // Blue is 206 of red's 255, about 0.81; the check below expects a temperature between 2800
        // and 3200 K.
        CameraStandin.scene = Color.rgb(255, 180, 206);   // blue 4/5 of red: about 3000 K
        // The camera shadow fills the preview surface with the scene colour.
        CameraStandin.showSurface(preview);
        tap(light.findViewById(R.id.capture));
        View save = light.findViewById(R.id.save);
        assertTrue(host.until(save::isShown, 5000));
        type((EditText) light.findViewById(R.id.enter_place_name), "Kitchen");
        tap(save);

        assertTrue(host.until(() -> backend.places(customer).size() == 1, 5000));
        JsonObject place = backend.places(customer).get(0);
        assertEquals("Kitchen", place.get("name").getAsString());
        int kelvin = place.get("colorTemperature").getAsInt();
        assertTrue(kelvin + " K", kelvin > 2800 && kelvin < 3200);
        assertTrue(host.until(() -> String.valueOf(kelvin).equals(mirror.value("colorTemperature")), 5000));
        // Fetches the image from the URL the backend stored for the place.
        Bitmap served = BitmapFactory.decodeStream(new URL(place.get("previewImageUrl").getAsString()).openStream());
        int pixel = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
        // Blue may differ from the scene's 206 by at most 11, and red must stay above 240.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.blue(pixel) - 206) < 12 && Color.red(pixel) > 240);

        // the new place is the current one: the slider stores its brightness on release
        assertTrue(host.until(() -> ((SavedPlace) grid.getAdapter().getItem(6)).getId() != null, 5000));
        // From the middle down to a tenth of the width, so brightness must fall.
        drag((SeekBar) light.findViewById(R.id.seekBar), 0.5f, 0.1f);
        int brightness = place.get("brightness").getAsInt();
        assertTrue(host.until(() -> backend.places(customer).get(0).get("brightness").getAsInt() < brightness, 5000));

        View details = light.findViewById(R.id.place_details);
        // Opens the existing place for editing; the save below then renames it.
        longPressItem(grid, 6, details);
        type((EditText) light.findViewById(R.id.enter_place_name), "Kitchen table");
        tap(save);
        assertTrue(host.until(() -> "Kitchen table".equals(backend.places(customer).get(0).get("name").getAsString()), 5000));

        // Saving closes the details; a long press before that would not open them anew.
        assertTrue(host.until(() -> !details.isShown(), 5000));
        longPressItem(grid, 6, details);
        assertEquals(2, sliderListeners(light));   // one per slider, however often a place opens
        View delete = light.findViewById(R.id.delete_one);
        tap(delete);   // asks to confirm
        assertTrue(host.until(delete::isEnabled, 5000));
        tap(delete);
        assertTrue(host.until(() -> backend.places(customer).isEmpty(), 5000));
    }

    /** The layout listeners that the light sliders keep on the screen's view tree. */
    private static int sliderListeners(Activity activity) throws Exception {
        // Reflection into the platform's ViewTreeObserver, whose global layout listeners live in a
        // list field of that array object.
        Object array = field(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        int n = 0;
        // A prefix match also counts nested and anonymous classes of LightSlider, whose names
        // start with it followed by "$".
        for (Object l : (List<?>) field(array, "mData")) if (l.getClass().getName().startsWith(LightSlider.class.getName())) n++;
        return n;
    }

    // ---------------------------------------------------------------- 23 sensor

    @Test
    public void sensorDelayIsPublishedAndTheDevicesDelayChecksItsRadio() throws Exception {
        View page = mirrorPage("sensor@example.com");
        // Published before the screen opens, so the screen must pick up the value already on the
        // mirror; 300 s is five minutes.
        mirror.publish("delay", "300");
        SensorController sensor = open(page, R.id.sensor, SensorController.class);
        RadioButton fiveMinutes = (RadioButton) sensor.findViewById(R.id.five_minutes_radio);
        assertTrue(host.until(fiveMinutes::isChecked, 5000));

        tap(sensor.findViewById(R.id.thirty_seconds));
        assertTrue(host.until(() -> "30".equals(mirror.value("delay")), 5000));
        assertTrue(((RadioButton) sensor.findViewById(R.id.thirty_seconds_radio)).isChecked());
        assertFalse(fiveMinutes.isChecked());
    }

    // ---------------------------------------------------------------- 21 nest cams

    @Test
    public void nestCamsFollowThePresetsAndAreSelectedStreamedDimmedAndDeleted() throws Exception {
        View page = mirrorPage("nest@example.com", true);
        String customer = backend.customerByEmail("nest@example.com").get("_id").getAsString();
        LightController light = open(page, R.id.light, LightController.class);
        GridView grid = (GridView) light.findViewById(R.id.place_grid_view);
        // Eight items: five presets, two cams, then the add tile.
        assertTrue(host.until(() -> grid.getAdapter().getCount() == 8, 5000));
        assertEquals("Living Room", item(grid, 5).getName());
        assertEquals("Front Door", item(grid, 6).getName());
        assertEquals(SavedPlace.placeTypeAdd, item(grid, 7).placeType);
        // the tutorial popup points at the first cam's tile, below it
        int[] at = new int[2];
        // Fills at with the tile's position on screen; at[1] is its top.
        tile(grid, 5).getLocationOnScreen(at);
        assertTrue(host.until(() -> {
            // The popup lives in the platform fragment manager, not the support one used for the
            // pages.
            java.util.List<android.app.Fragment> popup = light.getFragmentManager().getFragments();
            // The popup's container must start at or below the tile's bottom edge.
            return !popup.isEmpty() && popup.get(0).getView() != null
                    && popup.get(0).getView().findViewById(R.id.container).getY() >= at[1] + tile(grid, 5).getHeight();
        }, 3000));

        // a cell rebound to a place with its own photo keeps it when the cam's preview arrives
        PlaceView cell = new PlaceView(light), other = new PlaceView(light);
        // A place built locally, not from the grid, with its own 8 by 8 photo.
        SavedPlace desk = new SavedPlace(light, 7);
        desk.setName("Desk");
        desk.setPhoto(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The cell is bound to the cam first, then rebound to the desk before the cam's preview
        // can arrive.
        cell.attachPlace(item(grid, 5));
        cell.attachPlace(desk);
        // other is bound to the cam only, to signal when the cam's preview has loaded.
        other.attachPlace(item(grid, 5));
        ImageView image = cell.findViewById(R.id.light_gridview_image), loaded = other.findViewById(R.id.light_gridview_image);
        assertTrue(host.until(() -> loaded.getDrawable() != null, 5000));
        // Extra time, so that a late load for the cell's first binding would have landed.
        host.run(300);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() == desk.getPhoto());

        tapItem(grid, 5);
        // Selecting the cam tile must mark it selected on the backend.
        assertTrue(host.until(() -> cam(customer, "Living Room").get("selected").getAsBoolean(), 5000));
        assertTrue(host.until(() -> "4500".equals(mirror.value("colorTemperature")), 5000));

        View details = light.findViewById(R.id.place_details);
        longPressItem(grid, 5, details);   // a paused cam is asked to stream, then refreshed until it does
        // Up to 15 s, as the cam is refreshed repeatedly until it streams.
        assertTrue(host.until(() -> item(grid, 5).isNestStreaming(), 15000));
        assertTrue(cam(customer, "Living Room").get("isStreaming").getAsBoolean());

        drag((SeekBar) light.findViewById(R.id.seekBar), 0.5f, 0.1f);
        // The drag down must lower the cam's stored brightness below 60.
        assertTrue(host.until(() -> cam(customer, "Living Room").get("brightness").getAsInt() < 60, 5000));

        View delete = light.findViewById(R.id.delete_one);
        assertTrue(delete.isShown());
        tap(delete);   // asks to confirm
        assertTrue(host.until(delete::isEnabled, 5000));
        tap(delete);
        assertTrue(host.until(() -> cam(customer, "Living Room") == null, 5000));
        assertTrue(host.until(() -> grid.getAdapter().getCount() == 7, 5000));
        // Removing the first cam moves the second to index 5.
        assertEquals("Front Door", item(grid, 5).getName());
    }

    @Test
    public void aCamKeepsItsPlacesCalibratedColorTemperature() {
        // A place whose colour temperature and calibrated one differ, so the assertion can tell
        // which one the cam keeps.
        SavedPlace place = SavedPlace.fromJson("{\"colorTemperature\":4500,\"calColorTemperature\":4300}");
        // Delta 0: exactly 4300.
        assertEquals(4300, place.toNestCam().getCalColorTemperature(), 0);
    }

    private static SavedPlace item(GridView grid, int position) {
        return (SavedPlace) grid.getAdapter().getItem(position);
    }

    private JsonObject cam(String customer, String name) {
        // First cam with the name, or null when none, which the deletion check waits for.
        for (JsonObject c : backend.cams(customer)) if (name.equals(c.get("name").getAsString())) return c;
        return null;
    }

    // ---------------------------------------------------------------- 22 clock

    @Test
    public void alarmAndTimerAreSetAndCancelled() throws Exception {
        View page = mirrorPage("clock@example.com");
        ClockController clock = open(page, R.id.clock, ClockController.class);

        java.util.Calendar past = java.util.Calendar.getInstance();
        // One minute ago, so a one-off alarm at this hour and minute falls on the next day.
        past.add(java.util.Calendar.MINUTE, -1);   // a one-off alarm earlier in the day: tomorrow's
        int hour = past.get(java.util.Calendar.HOUR_OF_DAY), minute = past.get(java.util.Calendar.MINUTE);
        ((TimePicker) clock.findViewById(R.id.alarm_picker)).setHour(hour);
        ((TimePicker) clock.findViewById(R.id.alarm_picker)).setMinute(minute);
        tap(clock.findViewById(R.id.set_alarm));
        // Waits past the point where an alarm already gone by today would have fired, before
        // checking it is still set.
        host.run(3000);   // past the second after which a time gone by today fired
        assertTrue(clock.findViewById(R.id.cancel_alarm).isShown());
        tap(clock.findViewById(R.id.repeat_section));
        host.run(200);
        tap(clock.findViewById(R.id.weekdays_layout));
        // The weekdays choice is expected to store repeat interval 2.
        assertTrue(host.until(() -> device().get("alarmRepeatInterval").getAsInt() == 2, 5000));
        assertTrue(device().get("isAlarmActive").getAsBoolean());
        // Stored in seconds; times 1000 for Calendar's milliseconds.
        long alarm = device().get("alarmTime_secs").getAsLong() * 1000;
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm);
        // Only hour and minute are compared, as the day is tomorrow's.
        assertEquals(hour, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(java.util.Calendar.MINUTE));

        tap(clock.findViewById(R.id.repeat_menu));
        // Lets the repeat menu close before cancelling.
        host.run(700);
        tap(clock.findViewById(R.id.cancel_alarm));
        assertTrue(host.until(() -> !device().get("isAlarmActive").getAsBoolean(), 5000));
        assertTrue(host.until(() -> "0".equals(mirror.value("alarm")), 5000));

        tap(clock.findViewById(R.id.timer_tab));
        host.run(100);
        ((NumberPicker) clock.findViewById(R.id.timer_picker)).setValue(1);   // 10 minutes
        tap(clock.findViewById(R.id.set_timer));
        assertTrue(host.until(() -> device().get("isTimerActive").getAsBoolean(), 5000));
        // Seconds left: a ten-minute timer is 600, and the range 591 to 600 allows up to 9 s
        // between setting and reading.
        long left = device().get("timerExecutionTime_secs").getAsLong() - System.currentTimeMillis() / 1000;
        assertTrue("timer in " + left + " s", left > 590 && left <= 600);
        tap(clock.findViewById(R.id.cancel_timer));
        assertTrue(host.until(() -> !device().get("isTimerActive").getAsBoolean(), 5000));
        assertTrue(host.until(() -> "0".equals(mirror.value("timer")), 5000));
    }
}
