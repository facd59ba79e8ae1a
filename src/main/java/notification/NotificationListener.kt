package notification

import android.app.Activity

import delivery.ReceivedNotification

import org.json.JSONArray

/**
 * Callbacks for notifications that were received or opened.
 */
interface NotificationListener {
    suspend fun onNotificationReceived(notification: ReceivedNotification)

    /**
     * Opened callbacks get the activity, the data array and the action string.
     */
    suspend fun onNotificationOpened(activity: Activity, data: JSONArray, action: String)
}
