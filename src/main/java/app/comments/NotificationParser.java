/*
 * Builds a Notification from a JSON object's id, msg, number_comments and needs_verification
 * values, passed positionally to the constructor. A missing or mistyped key raises JSONException,
 * which is rethrown unchecked.
 */
package app.comments;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser extends JsonListParser<Notification> {
	@Override
	protected Notification parseItem(JSONObject json) {
		try {
			return new Notification(
					json.getInt("id"),
					json.getString("msg"),
					json.getInt("number_comments"),
					json.getBoolean("needs_verification")
			);
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
