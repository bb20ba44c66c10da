package com.norrolor.norrolor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.norrolor.Communication.SHBluetoothManager;
import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.D_Series.D1;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.main.SHConfig;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.segment.analytics.Analytics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import standin.Backend;
import standin.Broker;
import standin.Host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests: one backend stand-in on loopback for the run, the host that drives the
 * screens, and the process-wide state that a new App of the next test must not find.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;
    private static Broker broker;
    protected final Host host = new Host();

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = Backend.start(0);
        }
        System.setProperty("norrolor.apiUrl", backend.baseUrl());
    }

    /** The MQTT broker on loopback, the one the backend gives devices as publicMqttUrl. */
    protected static Broker broker() throws Exception {
        if (broker == null) {
            broker = Broker.start();
            backend.setMqttUrl(broker.url());
        }
        return broker;
    }

    /** Signs a new customer up on the backend as this install (its uuid), as A1 would. */
    protected static JsonObject signUp(String email, String password) throws IOException {
        return call("customer/create", "email=" + email + "&password=" + password
                + "&firstName=Ada&lastName=Lovelace");
    }

    /** This install's uuid, the app's session key on the backend. */
    protected static String uuid() {
        return SHConfig.getUUID(RuntimeEnvironment.getApplication()).toString();
    }

    /** Calls the backend as this install: a form POST, or a GET when the form is null. */
    protected static JsonObject call(String path, String form) throws IOException {
        return callAs(uuid(), path, form);
    }

    /** Calls the backend as the install with the given uuid, another phone for example. */
    protected static JsonObject callAs(String uuid, String path, String form) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        http.setRequestProperty("uuid", uuid);
        http.setRequestProperty("version", "test");
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = http.getResponseCode() < 300 ? http.getInputStream() : http.getErrorStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        return new JsonParser().parse(body).getAsJsonObject();
    }

    @After
    public void resetProcess() throws Exception {
        ((Map<?, ?>) field(APIBus.getInstance(), "handlersByType")).clear();
        ((List<?>) field(Analytics.class, "INSTANCES")).clear();
        setStatic(SHConfig.class, "uuid", null);
        setStatic(User.class, "instance", null);
        SHMQTTManager.sharedManager(RuntimeEnvironment.getApplication()).disconnectAllDevices();
        setStatic(SHMQTTManager.class, "instance", null);
        setStatic(SHBluetoothManager.class, "instance", null);
    }

    /** Starts the app as this install and waits for the home pager built from its products. */
    protected RootActivity home() {
        host.launch();
        RootActivity root = host.await(RootActivity.class, 10000);
        assertNotNull(root);
        ViewGroup pager = root.findViewById(R.id.pager);
        assertTrue(host.until(() -> root.findViewById(R.id.btnUser) != null && User.getInstance().getCustomer() != null
                && User.getInstance().getOwnedProducts() != null && pager.getChildCount() > 0, 5000));
        return root;
    }

    /** Opens D1 through B1's user button on the home pager. */
    protected D1 accountHome() {
        tap(home().findViewById(R.id.btnUser));
        D1 d1 = host.await(D1.class, 3000);
        assertNotNull(d1);
        return d1;
    }

    /** A finger down and up on the view's centre. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected void swipeLeft(View view) {
        drag(view, -view.getWidth() * 0.8f, 0, view.getWidth() * 0.9f, view.getHeight() / 2f);
    }

    /** A finger down at (x, y), moved by (dx, dy) in ten steps over 300 ms, and up. */
    protected void drag(View view, float dx, float dy, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        host.run(600);
    }

    protected static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    protected static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
