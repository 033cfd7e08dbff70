package app.common;

import android.util.Log;

public final class Logger {

    public static final Logger instance = new Logger();

    public void log(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        instance.log(tag, message, throwable);
    }

}
