/*
 * Builds one UserInfo from a JSON object. notification_cnt and gif_autostart are optional and fall
 * back to 0 and false, while every other key is required.
 */
package app.account;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJsonParser extends JsonListParser<UserInfo> {
    @Override
    protected UserInfo parseItem(JSONObject jsonObject) {
        try {
            int notificationCount = 0;
            boolean gifAutostart = false;
            if (jsonObject.has("notification_cnt")) {
                notificationCount = jsonObject.getInt("notification_cnt");
            }
            if (jsonObject.has("gif_autostart")) {
                gifAutostart = jsonObject.getBoolean("gif_autostart");
            }
            // A missing or mistyped required key makes the getter throw JSONException.
            return new UserInfo(jsonObject.getLong("id_user"), jsonObject.getString("onesignal_external_user_id"), jsonObject.getString("token"), jsonObject.getString("login"), jsonObject.getString("avatar_url"), jsonObject.getString("gender"), jsonObject.getString("time_avatar_change"), jsonObject.getString("email"), gifAutostart, notificationCount, jsonObject.getBoolean("avatar"));
        } catch (JSONException e) {
            // The JSONException leaves parseItem as itself, neither wrapped nor declared.
            throw rethrowUnchecked(e);
        }
    }

    // Propagates a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception is thrown as is. The RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
