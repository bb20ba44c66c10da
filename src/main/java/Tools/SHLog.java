package Tools;

import android.util.Log;

/**
 * The app's logging entry point. Every call goes straight to android.util.Log with the same tag
 * and message.
 */
public class SHLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the message together with the throwable's stack trace.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
