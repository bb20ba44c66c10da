/*
 * Static helpers shared across the app, almost all independent of each other: colour constants,
 * bitmap cropping, scaling and colour averaging, picking a battery icon from a voltage, and
 * parsing response bodies that carry an "ascii: " prefix or a JSON error object. Tutorial flags
 * are booleans in the private "norrolor_app" preferences file, and every tutorial helper reads or
 * writes that one file. rateThisApp uses those helpers so its prompt appears once. The dialog,
 * rating and navigation helpers cast the given Context to Activity, so callers must pass an
 * Activity there.
 */
package com.norrolor.norrolor.main;

import Tools.SHLog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;

import com.norrolor.norrolor.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Resources {

    private static final String TAG = "";

    /**
     * Color
     **/
    public static final int ORANGE = 0xFFFBB032;
    /**
     * ARGB colour ints: the top byte is alpha, so 0xFF is opaque and 0x80 gives about half opacity
     * over the same RGB as the opaque colour above.
     */
    public static final int ORANGE_TRANSPARENT = 0x80FBB032;
    /**
     * Fully transparent. An all-zero ARGB pixel is also the value the averaging methods below skip
     * as empty.
     */
    public static final int CLEAR = 0x00000000;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int PURPLE = 0xFFA87BB6;
    public static final int PURPLE_TRANSPARENT = 0x80A87BB6;
    public static final int DARK_GRAY = 0xFF646464;

    /**
     * Animation
     **/
    public static final int ANIMATION_TIME = 100;

    /**
     * Preference key names for the tutorial helpers. A per-device key is built as "<key>:
     * <deviceID>".
     */
    public static final String TUTORIAL_NEST_KEY = "nestTutorialCompleted";
    public static final String TUTORIAL_NEST_MISSING_KEY = "nest_cams_missing";
    public static final String TUTURIAL_RATE_APP = "rate_app";

    /**
     * Reads the primary locale from the context's current resource configuration.
     */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Only length is checked: null or fewer than 6 characters fails, and any 6-character string
     * passes.
     */
    public static boolean isValidPassword(String password) {
        if (password != null && password.length() >= 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a static int field by name through reflection, for example a drawable id from the
     * R.drawable class. For a static field the object passed to getInt is ignored. A missing field
     * or any other failure prints the stack trace and returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {
        int id;
        try {
            Field idField = c.getDeclaredField(variableName);
            id = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            id = -1;
        }
        return id;
    }

    public static boolean isEmailValid(String email) {
        String regex = "[^@]+@[A-Za-z0-9.-]+\\.[A-Za-z]+";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Scales by the smaller of the two ratios so both sides fit within maxImageSize and the aspect
     * ratio is kept. Example: 800x400 with max 200 gives ratio min(0.25, 0.5) = 0.25, so 200x100.
     * Smaller images are enlarged: 100x50 with max 200 gives ratio 2, so 200x100.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    /**
     * Centre-crops to a square whose side is the shorter dimension. Example: 400x300 keeps the
     * 300x300 block starting at x = 200 - 150 = 50, y = 0.
     */
    public static Bitmap createSquaredBitmap(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        } else {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    /**
     * Returns {avgR, avgG, avgB, luminance 0..100}. Only every second row is sampled, and pixels
     * equal to 0 (transparent black) are left out of both the sums and the count. The pixels are
     * read from an ARGB_4444 copy, so channel values carry reduced precision.
     */
    public static int[] getAverageColorAndLuminace(Bitmap bitmap) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_4444, false);
        int width = copy.getWidth();
        int height = copy.getHeight();
        // counts only the sampled, non-transparent pixels
        int size = 0;
        int pixelColor;
        int R, G, B, RSum, GSum, BSum;
        // getPixels returns rows of width ints, so pixel (x, y) is at index x + y * width.
        int[] pixels = new int[width * height];
        double lum = 0;
        copy.getPixels(pixels, 0, width, 0, 0, width, height);
        RSum = GSum = BSum = 0;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y += 2) {
                pixelColor = pixels[x + (y * copy.getWidth())];
                if (pixelColor != 0) {
                    size++;
                    RSum += R = (pixelColor >> 16) & 0xff;
                    GSum += G = (pixelColor >> 8) & 0xff;
                    BSum += B = pixelColor & 0xff;
                    double dR = R / 256.0;
                    double dG = G / 256.0;
                    double dB = B / 256.0;
                    // Perceived brightness of one pixel: sqrt(0.299 R² + 0.587 G² + 0.114 B²),
                    // with each channel scaled by 1/256. Opaque white gives 255/256 ≈ 0.996.
                    lum += Math.sqrt((.299 * (dR * dR)) + (.587 * (dG * dG)) + (.114 * (dB * dB)));
                }
            }
        }
        // Integer division truncates each channel average. The luminance mean is then scaled to a
        // percentage, so white rounds to 100.
        RSum /= size;
        GSum /= size;
        BSum /= size;
        lum /= size;
        lum *= 100;

        return new int[]{RSum, GSum, BSum, (int) Math.round(lum)};
    }

    /**
     * Averages R, G and B over every pixel, without the ARGB_4444 copy or row skipping used above.
     * size starts at the full pixel count and drops by one for each zero pixel, so transparent
     * black does not pull the average down.
     */
    public static int[] getAverageColorRGB(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int pixelColor;
        int R, G, B,
                RSum, GSum, BSum;
        int[] pixels = new int[size];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RSum = GSum = BSum = 0;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pixelColor = pixels[x + (y * bitmap.getWidth())];
                if (pixelColor == 0) {
                    size--;
                } else {
                    RSum += R = (pixelColor >> 16) & 0xff;
                    GSum += G = (pixelColor >> 8) & 0xff;
                    BSum += B = pixelColor & 0xff;
                }
            }
        }
        RSum /= size;
        GSum /= size;
        BSum /= size;

        return new int[]{RSum, GSum, BSum};
    }

    /**
     * Same per-pixel brightness formula as getAverageColorAndLuminace, but over every row. The
     * result is left on the 0..~1 scale instead of 0..100.
     */
    public static double getAverageLuminance(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int pixelColor;
        int R, G, B;
        int[] pixels = new int[size];
        double lum = 0;

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pixelColor = pixels[x + (y * bitmap.getWidth())];
                if (pixelColor == 0) {
                    size--;
                } else {
                    R = (pixelColor >> 16) & 0xff;
                    G = (pixelColor >> 8) & 0xff;
                    B = pixelColor & 0xff;
                    double dR = R / 256.0;
                    double dG = G / 256.0;
                    double dB = B / 256.0;
                    lum += Math.sqrt((.299 * Math.pow(dR, 2)) + (.587 * Math.pow(dG, 2))
                            + (.114 * Math.pow(dB, 2)));
                }
            }
        }

        return lum / size;
    }

    /**
     * Compares R, G and B against the first three entries of colors, so colors needs at least
     * three elements.
     */
    public boolean compareColors(int ReturnValue, int R, int G, int B, int[] colors) {
        if (R == colors[0] && G == colors[1] && B == colors[2]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The voltage is multiplied by 100 and truncated, then mapped to one of ten small battery
     * icons by fixed bands. Example: 3.75 gives 375, which falls in 373..375 and selects the 70
     * icon. Exactly 0 returns null, any other value below 355 (including negatives) shows the 10
     * icon, and 393 or above shows the 100 icon.
     */
    public static Drawable smallBatteryIcon(Context context, double voltage) {
        int batteryLevelInt = (int) (voltage * 100d);

        //this int value is used to decide what icon to apply to the battery icon as percentage
        if (batteryLevelInt == 0) {
            return null;
        } else if (batteryLevelInt < 355) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_10);
        } else if (batteryLevelInt >= 355 && batteryLevelInt < 360) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_20);
        } else if (batteryLevelInt >= 360 && batteryLevelInt < 363) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_30);
        } else if (batteryLevelInt >= 363 && batteryLevelInt < 366) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_40);
        } else if (batteryLevelInt >= 366 && batteryLevelInt < 370) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_50);
        } else if (batteryLevelInt >= 370 && batteryLevelInt < 373) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_60);
        } else if (batteryLevelInt >= 373 && batteryLevelInt < 376) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_70);
        } else if (batteryLevelInt >= 376 && batteryLevelInt < 380) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_80);
        } else if (batteryLevelInt >= 380 && batteryLevelInt < 393) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_90);
        } else if (batteryLevelInt >= 393) {
            return ContextCompat.getDrawable(context, R.drawable.battery_percent_small_100);
        } else {
            return null;
        }
    }

    /**
     * Removes every "ascii: " occurrence before parsing. Anything that is not a plain integer
     * afterwards, empty included, throws NumberFormatException.
     */
    public static int readBodyInt(String body) {
        int value;
        String cleanOutPut = body.replace("ascii: ", "");
        value = Integer.parseInt(cleanOutPut);

        return value;
    }

    /**
     * After the prefix is removed, only "1" and "true" give true. Any other text, including "TRUE"
     * or "", gives false. A null body throws on replace.
     */
    public static boolean readBodyBool(String body) {

        boolean value;

        String cleanOutPut = body.replace("ascii: ", "");

        switch (cleanOutPut) {
            case "0":
            case "false":
                value = false;
                break;
            case "1":
            case "true":
                value = true;
                break;
            default:
                value = false;
                break;
        }

        return value;
    }

    /**
     * Unlike readBodyInt, null and empty bodies read as 0. Non-numeric text still throws
     * NumberFormatException from parseFloat.
     */
    public static float readBodyFloat(String body) {

        float value;

        if (body == null) {
            value = 0;
        } else {
            String cleanOutPut = body.replace("ascii: ", "");
            if (cleanOutPut.isEmpty()) {
                cleanOutPut = "0";
            }
            value = Float.parseFloat(cleanOutPut);
        }


        return value;
    }

    /**
     * key selects which integer field of the JSON body to return, "code" or "status". Any other
     * key, unparsable JSON or a missing field returns 0, and the JSON cases also log the error.
     */
    public static int parseFailureResponse(String string, String key) {
        int toReturn = 0;

        switch (key) {
            case "code":
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    toReturn = jsonObject.getInt("code");
                } catch (JSONException e) {
                    SHLog.e("JSON", "parseFailureResponse: " + e.toString());
                }
                break;
            case "status":
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    toReturn = jsonObject.getInt("status");
                } catch (JSONException e) {
                    SHLog.e("JSON", "parseFailureResponse: " + e.toString());
                }
                break;
        }

        return toReturn;
    }

    /**
     * Wraps the given string, such as an app URI scheme, in a VIEW intent. It is meant to be
     * checked with canOpenApp before starting.
     */
    public static Intent OpenAppIntent(String appName) {
        Intent i;

        i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(appName));

        return i;
    }

    /**
     * MATCH_ALL asks the package manager to return every matching activity instead of applying the
     * default-only filter. The result is true when at least one activity can handle the intent.
     */
    @SuppressLint("InlinedApi")
    public static boolean canOpenApp(Context context, Intent i) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, PackageManager.MATCH_ALL);
        if (infos.size() > 0) {
            //應用程式存在
            return true;
        }
        return false;
    }

    /**
     * Builds the per-device key, e.g. "nestTutorialCompleted: cam1", so each device tracks its own
     * completion.
     */
    public static boolean isTutorialComplete(Context c, String tutorialKey, String deviceID) {
        String key = String.format("%s: %s", tutorialKey, deviceID);
        return isTutorialCompleted(c, key);
    }

    public static boolean isTutorialCompleted(Context context, String key) {
        // All tutorial flags share the "norrolor_app" preferences file. A missing key reads as
        // not completed.
        SharedPreferences tutorialPrefs = context.getSharedPreferences("norrolor_app", Context.MODE_PRIVATE);

        return tutorialPrefs.getBoolean(key, false);
    }

    public static void completeTutorial(Context c, String tutorialKey, String deviceID) {
        String key = String.format("%s: %s", tutorialKey, deviceID);
        completeTutorial(c, key);
    }

    /**
     * apply() writes to disk in the background, but later reads in this process already see the
     * new value.
     */
    public static void completeTutorial(Context context, String key) {
        SharedPreferences tutorialPrefs = context.getSharedPreferences("norrolor_app", Context.MODE_PRIVATE);
        tutorialPrefs.edit().putBoolean(key, true).apply();
    }

    /**
     * Writing false has the same effect as the missing-key default, so the tutorial is shown
     * again.
     */
    public static void resetTutorial(Context context, String key) {
        SharedPreferences tutorialPrefs = context.getSharedPreferences("norrolor_app", Context.MODE_PRIVATE);
        tutorialPrefs.edit().putBoolean(key, false).apply();
    }

    /**
     * Debounces taps by disabling the view for 250 ms.
     */
    public static void reEnableViewAfterDelay(final View view) {
        reEneableViewAfterDelay(view, 250);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread such
     * as the UI thread. The view is re-enabled there after duration milliseconds.
     */
    public static void reEneableViewAfterDelay(final View view, int duration) {
        view.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, duration);
    }

    /**
     * Index 0 of the trace is getMethod itself, so index 1 is the method that called it.
     */
    public static String getMethod() {
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        return ste[1].getMethodName();
    }

    /**
     * @param Value        - double - to be scaled
     * @param FromMinValue - double - current min
     * @param FromMaxValue - double - current max
     * @param ToMinValue   - double - mapped min
     * @param ToMaxValue   - double - mapped max
     * @return double - scaled value
     */
    public static double ScaleRange(double Value, double FromMinValue, double FromMaxValue,
                                    double ToMinValue, double ToMaxValue) {
        // Linear map from one range to another. Example: 5 in [0, 10] mapped to [0, 100] gives 5 *
        // 100 / 10 + 0 = 50. Values outside the source range map outside the target range, and a
        // source range of zero width divides by zero.
        return ((Value - FromMinValue) * (ToMaxValue - ToMinValue)) / (FromMaxValue - FromMinValue) + ToMinValue;
    }

    /**
     * Looks up a message string named "server_" plus the code, e.g. 404 becomes "server_404". If
     * that string cannot be resolved, a Resources.NotFoundException is caught and a generic
     * message is shown instead. Both dialogs are themed with SHAlert, and their OK buttons only
     * close them.
     */
    public static void errorAlertWithNotification(Context context, int erCode) {
        try {
            String stringName = "server_" + Integer.toString(erCode);
            int stringId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
            new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.SHAlert))
                    .setTitle(Integer.toString(erCode)).setMessage(stringId)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } catch (android.content.res.Resources.NotFoundException e) {
            SHLog.e("", "errorAlertWithNotification Code: " + erCode);
            new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.SHAlert)).setTitle("")
                    .setMessage("Something unexpected happened")
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    /**
     * Shown at most once: the rate-app flag is set right after the first dialog is displayed,
     * whatever the user picks. "Yes" opens a second dialog that offers the store page, and "Not
     * really" opens an email chooser addressed to support. context must be an Activity because
     * both button handlers cast it.
     */
    public static void rateThisApp(final Context context) {
        if (!isTutorialCompleted(context, TUTURIAL_RATE_APP)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.SHAlert))
                    .setTitle("")
                    .setMessage(context.getResources().getString(R.string.mirror_use))
                    .setNeutralButton(context.getResources().getString(R.string.dont_ask_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.SHAlert))
                                    .setTitle(context.getString(R.string.rate_app))
                                    .setMessage(context.getString(R.string.rate_app_text))
                                    .setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String devPackageName = context.getPackageName().replace(".dev", "");
                                            final String prodPackageName = context.getPackageName();

                                            String appName = Objects.equals("", "") ? prodPackageName : devPackageName;

                                            String buildString = String.format("%s%s", "market://details?id=", appName);

                                            final Uri marketUri = Uri.parse(buildString);

                                            // Try Google play
                                            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                                            // The store screen is kept out of history and opened
                                            // as its own document and task, so going back returns
                                            // to the app unchanged.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                            // If no app handles market: URIs, the same package is
                                            // opened as an http Play Store web page instead. That
                                            // second startActivity is not guarded, so it throws if
                                            // no browser can handle it.
                                            try {
                                                ((Activity) context).startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                // Market (Google play) app seems not installed, let's try to open a webbrowser
                                                String appNameForWeb = Objects.equals("", "") ? prodPackageName : devPackageName;

                                                String url = String.format("%s%s", "http://play.google.com/store/apps/details?id=", appNameForWeb);
                                                Intent intentBrowser = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(url));
                                                ((Activity) context).startActivity(intentBrowser);
                                            }

                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            builder.show();
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.not_really), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_SEND with text/plain offers mail and other share targets. The
                            // chooser makes the user pick one instead of using a default.
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.norrolor_support));
                            send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_trouble));
                            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                            ((Activity) context).startActivity(Intent.createChooser(send, "Send Email"));
                        }
                    });
            builder.show();

            // Marking the flag here rather than in the button handlers means backing out of the
            // dialog also stops it from appearing again.
            completeTutorial(context, TUTURIAL_RATE_APP);
        }
    }

    /**
     * CLEAR_TOP finishes any activities above an existing RootActivity in the task and brings it
     * forward. The current activity is then finished, and the transition override is applied after
     * startActivity and finish so it takes effect for this change.
     */
    public static void fallbackToRootActivity(Context context, Activity activity){
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
    }

    /**
     * The intent is started through the fragment, but context must be the hosting Activity because
     * it is cast in order to finish it and set the transition.
     */
    public static void fallbackToRootActivity(Context context, Fragment fragment){
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Activity activity = (Activity)context;
        fragment.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
    }

    /**
     * Same steps as the Activity overload, for support-library FragmentActivity callers.
     */
    public static void fallbackToRootActivity(Context context, FragmentActivity activity){
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
    }
}
