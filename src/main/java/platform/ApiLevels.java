/*
 * Static checks of whether the device runs at least KitKat (API 19) or Oreo (API 26). The class
 * has no instances.
 */
package platform;

import android.os.Build;

/**
 * Checks of the running platform's SDK level.
 */
public final class ApiLevels {

  private ApiLevels() {}

  public static boolean isAtLeastKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static boolean isAtLeastO() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}
