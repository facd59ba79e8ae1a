/*
 * Gives Java callers static entry points, through @JvmStatic, into the OneSignal SDK. init must
 * run before the other calls. It passes the application context, so no Activity is held by the
 * SDK.
 */
package push

import android.content.Context
import com.onesignal.OneSignal

/**
 * Ties the push service to the signed-in user: the service is started once with the
 * application, the user's external id is attached after login and removed at logout.
 */
object SessionManager {

    @JvmStatic
    fun init(context: Context) {
        OneSignal.initWithContext(context.applicationContext)
    }

    /**
     * Asks for permission to show notifications and returns whether they may be shown.
     */
    @JvmStatic
    fun requestNotificationPermission(): Boolean = OneSignal.requestPermission()

    @JvmStatic
    fun setExternalId(externalId: String) {
        OneSignal.login(externalId)
    }

    /**
     * Detaches the push subscription from the user who logged out.
     */
    @JvmStatic
    fun clear() {
        OneSignal.logout()
    }
}
