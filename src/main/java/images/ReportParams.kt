/*
 * Builds the request map for a content report: user id and token from preferences, image id and
 * report text.
 */
package images

import android.content.SharedPreferences

class ReportParams(preferences: SharedPreferences, image: ImageItem, message: String?) : HashMap<String?, String?>()
{
    init {
        put("id_user", preferences.getString("userId", ""))
        put("token", preferences.getString("token", ""))
        put("id_content", image.id.toString())
        put("report_text", message)
    }
}
