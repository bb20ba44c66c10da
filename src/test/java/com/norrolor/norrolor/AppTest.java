package com.norrolor.norrolor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norrolor.norrolor.net.APIBus;
import com.segment.analytics.Analytics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standin.Backend;
import standin.Host;

/**
 * Base of the tests: one backend stand-in on loopback for the run, the host that drives the
 * screens, and the process-wide state that a new App of the next test must not find.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;
    protected final Host host = new Host();

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = Backend.start(0);
        }
        System.setProperty("norrolor.apiUrl", backend.baseUrl());
    }

    @After
    public void resetProcess() throws Exception {
        ((Map<?, ?>) field(APIBus.getInstance(), "handlersByType")).clear();
        ((List<?>) field(Analytics.class, "INSTANCES")).clear();
        setStatic(com.norrolor.norrolor.main.SHConfig.class, "uuid", null);
        setStatic(com.norrolor.norrolor.models.User.class, "instance", null);
    }

    /** A finger down and up on the view's centre. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    private static Object field(Object owner, String name) throws Exception {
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
