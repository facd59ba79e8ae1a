// Stand-in for the OneSignal push service SDK, which can't be had here. It holds only the members
// that push.SessionManager calls and keeps what it was given, so a test can read it back; it
// delivers no notifications.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

public final class OneSignal {

    private static Context context;
    private static String externalId;

    private OneSignal() {}

    public static void initWithContext(Context context) {
        OneSignal.context = context;
    }

    /**
     * Only kept here; the OneSignal SDK also links this device's subscription to that user.
     */
    public static void login(String externalId) {
        OneSignal.externalId = externalId;
    }

    public static void logout() {
        externalId = null;
    }

    /**
     * No permission prompt can be shown here: the answer is whether the system lets the app
     * show notifications now, false before initWithContext.
     */
    public static boolean requestPermission() {
        if (context == null) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    public static String getExternalId() {
        return externalId;
    }
}
