// Stand-in for the Android host around the app under Robolectric (see the class comment).
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host around the app under Robolectric, not part of the app: it starts
 * the activities the app asks for and keeps their stack, hands results back, runs the main looper
 * on real time (replies come from other threads), and prints and draws the screen.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private String lastScreen = "";
    public boolean print;

    /** Grants the permissions the manifest asks for, as an install with the user's consent does. */
    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    }

    public Activity start(Intent intent, int requestCode) {
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & clearTask) == clearTask) {
            // As Android does: the activities of the task are finished before the new one starts.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                controller.get().finish();
                if (i == stack.size() - 1) {
                    controller.pause();
                }
                controller.stop().destroy();
            }
            stack.clear();
            requestCodes.clear();
        }
        ActivityController<? extends Activity> below = top();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        report();
        return controller.get();
    }

    public Activity current() {
        return top() == null ? null : top().get();
    }

    /** Runs the main looper for the given time, following the activities that start and finish. */
    public Activity run(long millis) {
        until(() -> false, millis);
        return current();
    }

    /** Runs the main looper until the condition holds; false when the time ran out first. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs until an activity of the given class is on top. */
    public <T extends Activity> T await(Class<T> type, long millis) {
        until(() -> type.isInstance(current()), millis);
        return type.isInstance(current()) ? type.cast(current()) : null;
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = current();
            // Robolectric hands the started activities back last first: start them in their order
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; top != null
                    && (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult next : started) {
                // An intent for another app (no component: a view, send or chooser) is not
                // followed; the test reads it with getNextStartedActivity.
                if (next.intent.getComponent() != null) {
                    start(next.intent, next.requestCode);
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    int requestCode = requestCodes.get(i);
                    stack.remove(i);
                    requestCodes.remove(i);
                    if (wasTop) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    ActivityController<? extends Activity> back = top();
                    if (wasTop && back != null) {
                        if (requestCode >= 0) {
                            ShadowActivity finished = shadowOf(controller.get());
                            shadowOf(back.get()).receiveResult(controller.getIntent(),
                                    finished.getResultCode(), finished.getResultIntent());
                        }
                        back.restart().resume();
                    }
                    changed = true;
                }
            }
        }
        report();
    }

    private void report() {
        if (print && current() != null) {
            String screen = describe();
            if (!screen.equals(lastScreen)) {
                System.out.println(screen);
                lastScreen = screen;
            }
        }
    }

    /** The activity on top and the texts it shows. */
    public String describe() {
        Activity activity = current();
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        for (String text : texts(activity.getWindow().getDecorView())) {
            out.append("\n  ").append(text);
        }
        return out.toString();
    }

    /** The texts of the visible text views under the view, hints of empty fields in brackets. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            } else if (view instanceof EditText && textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the screen on top into a PNG file (real pixels under native graphics). */
    public void screenshot(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
