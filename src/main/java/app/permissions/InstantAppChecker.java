/*
 * Reports whether the app runs as an instant app. The answer is cached together with the
 * application context it was computed for, and the method is synchronized so that the two static
 * fields change together.
 */
package app.permissions;

import android.content.Context;

import platform.ApiLevels;

public class InstantAppChecker {
  private static Context appContext;
  private static Boolean cachedInstantApp;

  public static synchronized boolean isInstantApp(Context context) {
    Context applicationContext = context.getApplicationContext();

    // A half-set cache is cleared. The cached answer is reused only for the same application
    // context; any other context triggers a fresh check.
    if (appContext == null || cachedInstantApp == null) {
      appContext = null;
      cachedInstantApp = null;
    } else if (appContext == applicationContext) {
      return cachedInstantApp.booleanValue();
    }

    if (ApiLevels.isAtLeastO()) {
      cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
    }
    else {
      // Older platforms: detect the instant apps runtime class
      try {
        // Before Android O there is no PackageManager API for this, so the presence of the instant
        // apps runtime class decides it.
        context
            .getClassLoader()
            .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        cachedInstantApp = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        cachedInstantApp = Boolean.FALSE;
      }
    }

    appContext = applicationContext;
    return cachedInstantApp.booleanValue();
  }
}
