/*
 * Static helpers shared by the app's screens: login gating, cache deletion, date formatting,
 * connectivity checks, orientation locking and input validation. Login gating depends on whether
 * the default shared preferences hold a "login" key. The two exit paths, logout and
 * restartToStart, both wipe preferences with a synchronous commit, delete the cache directory,
 * clear the session and open StartActivity. logout also locks the current orientation first, and
 * it sends a logout request only when a Wi-Fi or mobile network is connected. Clearing preferences
 * removes the "login" key, so the login checks in this class then report logged out.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.account.LoginAlertFragment;
import app.network.ApiRepository;
import push.SessionManager;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.taltalia.android.R;
import pl.taltalia.android.start.StartActivity;

public class AppUtils {

    /**
     * Returns true when a "login" preference exists. Otherwise it shows the login alert with no
     * message, tagged "login_alert", and returns false so the caller can stop.
     */
    public static boolean requireLogin(AppCompatActivity activity) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).contains("login")) {
            return true;
        } else {
            FragmentManager manager = activity.getSupportFragmentManager();
            LoginAlertFragment.newInstance(null).show(manager, "login_alert");
            return false;
        }
    }

    /**
     * Same check as requireLogin, but passes the given message to the login alert shown when the
     * key is missing.
     */
    public static boolean requireLoginWithMessage(AppCompatActivity activity, String message) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).contains("login")) {
            return true;
        } else {
            FragmentManager manager = activity.getSupportFragmentManager();
            LoginAlertFragment.newInstance(message).show(manager, "login_alert");
            return false;
        }
    }

    /**
     * Deletes the cache directory itself as well as its contents, because deleteRecursive also
     * removes the directory it is given. Any exception is caught and ignored.
     */
    public static void clearCache (Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch(Exception e){}
    }

    /**
     * Works depth-first, deleting children before their parent. The first child that fails to
     * delete makes the method return false at once, which leaves later siblings and the parent in
     * place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    private static void clearSessionData() {
        SessionManager.clear();
    }

    /**
     * Expects a year-month-day date joined by '-', then a space and a time, optionally with a
     * six-digit fraction. For example, "2020-03-05 14:22:01.123456" loses ".123456" and its day
     * "05" becomes "5". Month 3 picks the third entry of month_names, giving "5 <month> 2020,
     * 14:22:01".
     */
    public static String formatDate(String dateString, Context context) {
        String cleanString = dateString.replaceAll("\\.[0-9]{6}", "");
        String [] rawDate = cleanString.split(" ")[0].split("-");
        return rawDate[2].replaceFirst("^0*", "") + " " +
                getMonthName(Integer.parseInt(rawDate[1]), context) + " " +
                rawDate[0] + ", " + cleanString.split(" ")[1];
    }

    /**
     * The month is 1-based, hence the month - 1 index into the string array.
     */
    private static String getMonthName(int month, Context context) {
        return context.getResources().getStringArray(R.array.month_names)[month - 1];
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains("login");
    }

    /**
     * Counts only Wi-Fi and mobile networks. A connected network of any other type yields false,
     * as does having no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isWifi = false;
        boolean isMobile = false;

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }
            if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobile = true;
            }
        }
        return isMobile | isWifi;
    }

    /**
     * Reads the current rotation and display size, then pins the activity to the matching
     * orientation so it stops rotating. logout calls this before starting StartActivity.
     */
    public static void lockCurrentOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        setOrientationForRotation(activity, rotation, width, height);
    }

    /**
     * Always returns true. Preferences are cleared and StartActivity is launched before the
     * request is sent, and the session is cleared last. The callbacks receive the logout response
     * only when the request is sent.
     */
    public static boolean logout(Activity activity, ApiRepository apiRepository,
                                Map<String, String> params, ApiRepository.ListCallback listCallback,
                                ApiRepository.ErrorCallback errorCallback) {

        lockCurrentOrientation(activity);
        // commit() writes synchronously, so the "login" key is already gone when StartActivity
        // starts and isLoggedIn reports false.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .clear()
                .commit();
        AppUtils.clearCache(activity);
        Intent intent = new Intent(activity, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Without a Wi-Fi or mobile connection no logout request goes out, while local data is
        // still wiped.
        if(isNetworkAvailable(activity)) {
            apiRepository.fetch("User", "Logout", params,
                    listCallback, errorCallback);
        }
        AppUtils.clearSessionData();
        return true;
    }

    /**
     * Performs the same wipe as logout, without locking orientation or making a server call.
     */
    public static void restartToStart(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .clear()
                .commit();
        clearCache(context);
        clearSessionData();
        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity, which this method accepts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Combines rotation with the current width and height so the requested orientation matches
     * what is on screen. For example, ROTATION_90 at 1920x1080 gives LANDSCAPE, and ROTATION_90 at
     * 1080x1920 gives REVERSE_PORTRAIT. ROTATION_0 falls to the default branch.
     */
    private static void setOrientationForRotation(Activity activity, int rotation, int width, int height) {
        switch(rotation) {
            case Surface.ROTATION_270:
                if (width > height) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (width < height) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_90:
                if (width > height) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            default:
                if (width < height) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+";

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email.trim());

        return matcher.matches();
    }

    /**
     * The trimmed name must start with a letter followed by 4–24 letters, digits or underscores,
     * so 5–25 characters in total. "ab_12" passes, while "1abcd" and "abcd" fail.
     */
    public static boolean isValidUsername(String username) {
        Pattern pattern;
        Matcher matcher;

        final String USERNAME_PATTERN = "^[a-zA-Z][a-zA-Z0-9_]{4,24}$";

        pattern = Pattern.compile(USERNAME_PATTERN);
        matcher = pattern.matcher(username.trim());

        return matcher.matches();
    }

    /**
     * Accepts lengths 6 through 2048 inclusive. Unlike the validators above, the string is not
     * trimmed.
     */
    public static boolean isValidTextLength(String textContent) {
        return textContent.length() < 2049 && textContent.length() > 5;
    }

}
