// Stand-in for Firebase Crashlytics' internal Logger, which can't be had here: it writes to the
// Android log under the tag "FirebaseCrashlytics".
package app.rollouts;

import android.util.Log;

public final class Logger {

    private static final String TAG = "FirebaseCrashlytics";
    private static final Logger LOGGER = new Logger();

    private Logger() {}

    public static Logger getLogger() {
        return LOGGER;
    }

    public void debug(String text) {
        // Unlike Crashlytics, logs without first checking the level.
        Log.d(TAG, text);
    }

    public void warn(String text) {
        Log.w(TAG, text);
    }
}
