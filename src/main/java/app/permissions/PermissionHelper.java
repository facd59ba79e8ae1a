/*
 * Thin wrapper over a Context and its PackageManager for permission checks and package lookups.
 * The two caller checks work on the Binder calling uid, so they identify the remote process only
 * while an incoming IPC call is being handled.
 */
package app.permissions;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import platform.ApiLevels;

public class PermissionHelper {
  protected final Context context;

  public PermissionHelper(Context context) {
    this.context = context;
  }

  public int checkSelfPermission(final String permission) {
    // Granted if either the current IPC caller or this process holds the permission. Returns
    // PERMISSION_GRANTED or PERMISSION_DENIED.
    return context.checkCallingOrSelfPermission(permission);
  }

  public int checkPackagePermission(final String permission, String packageName) {
    return context.getPackageManager().checkPermission(permission, packageName);
  }

  public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(packageName, flags);
  }

  public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
    return context
        .getPackageManager()
        .getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
  }

  public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(packageName, flags);
  }

  public boolean isCallerInstantApp() {
    // A call from this app's own uid uses the cached self check in InstantAppChecker.
    if (Binder.getCallingUid() == android.os.Process.myUid()) {
      return InstantAppChecker.isInstantApp(context);
    }
    // On Android O and later, the caller's uid is resolved to a package name. An unknown uid gives
    // null and falls through to false, and below O another caller is always reported as not an
    // instant app.
    if (ApiLevels.isAtLeastO()) {
      String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (packageName != null) {
        return context.getPackageManager().isInstantApp(packageName);
      }
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean isPackageOwnedByUid(int callingUid, String callingPackage) {
    // checkPackage throws SecurityException when the package does not belong to the uid, which
    // maps to false.
    if (ApiLevels.isAtLeastKitKat()) {
      try {
        AppOpsManager appOpsManager =
            (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
          // A NullPointerException is not caught by the SecurityException handler, so it reaches
          // the caller.
          throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        }
        appOpsManager.checkPackage(callingUid, callingPackage);
        return true;
      } catch (SecurityException e) {
        return false;
      }
    } else {
      // Pre-KitKat path: true only if callingPackage appears among the uid's packages. A null
      // package or a null list gives false.
      String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
      if (callingPackage != null && packages != null) {
        for (int i = 0; i < packages.length; i++) {
          if (callingPackage.equals(packages[i])) {
            return true;
          }
        }
      }
      return false;
    }
  }
}
