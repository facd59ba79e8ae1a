/*
 * Builds a UserNotification from each JSON object of a list response, reading its fields by key in
 * constructor order.
 */
package app.notification;

import app.network.JsonListParser;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class NotificationParser extends JsonListParser<UserNotification> {
    @SneakyThrows
    @Override
    protected UserNotification parseItem(JSONObject jsonObject) {
        // Only notification_thread_ignored may be missing or null, and then it reads as false. Any
        // other absent key throws JSONException, which @SneakyThrows passes on unchecked.
        return new UserNotification(jsonObject.getInt("id"),
                jsonObject.getString("notify_time"),
                jsonObject.getString("notification"),
                jsonObject.getString("notification_header"),
                jsonObject.getString("url"),
                jsonObject.getString("url_title"),
                jsonObject.getString("section"),
                jsonObject.getString("id_comment"),
                jsonObject.getString("id_content"),
                jsonObject.getString("notification_type"),
                jsonObject.getBoolean("read"),
                jsonObject.getBoolean("notification_about_thread"),
                !jsonObject.isNull("notification_thread_ignored") && jsonObject.getBoolean("notification_thread_ignored"));
    }
}
