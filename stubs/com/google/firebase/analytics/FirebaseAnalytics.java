// Stand-in for Firebase Analytics, which can't be had here. It holds only the members that App
// calls; nothing is recorded or sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Empty here; Firebase Analytics logs a screen view for it.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
    }
}
