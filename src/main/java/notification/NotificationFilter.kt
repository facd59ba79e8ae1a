package notification

import android.app.Activity

import org.json.JSONObject

/**
 * Decides whether a notification may be received or opened.
 */
interface NotificationFilter {
    /**
     * Both checks suspend, so they can only be called from a coroutine or another suspend
     * function.
     */
    suspend fun canOpenNotification(activity: Activity, notification: JSONObject): Boolean

    suspend fun canReceiveNotification(notification: JSONObject): Boolean
}
