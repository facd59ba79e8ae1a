/*
 * Turns one JSON object from a comment list into a Comment by passing each key to the matching
 * constructor argument. Required keys use the throwing getters, so a missing or mistyped key
 * aborts the item. Null or absent picture_width and picture_height become 0, picture_url_preview
 * becomes null, and premium becomes false.
 */
package app.comments;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser extends JsonListParser<Comment> {
	@Override
	protected Comment parseItem(JSONObject json) {
		try {
			return new Comment(
					json.getString("comment"),
					json.getString("time_comment"),
					json.getLong("id"),
					json.getInt("up"),
					json.getInt("down"),
					json.getBoolean("is_parent"),
					json.getBoolean("is_child"),
					json.getString("parent_thread"),
					json.getString("login"),
					json.getBoolean("user_deleted"),
					json.getBoolean("avatar"),
					json.getString("avatar_url"),
					json.getInt("children_cnt"),
					json.getString("parent_user_login"),
					json.getInt("id_user"),
					json.getBoolean("with_picture"),
					json.getString("picture_url"),
					json.isNull("picture_width") ? 0 : json.getInt("picture_width"),
					json.isNull("picture_height") ? 0 : json.getInt("picture_height"),
					json.isNull("picture_url_preview") ? null : json.getString("picture_url_preview"),
					!json.isNull("premium") && json.getBoolean("premium")
			);
		} catch (JSONException e) {
			// Rethrows the JSONException unchecked so parseItem need not declare it. The throw
			// keyword tells the compiler this branch never returns.
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast a no-op, so the original exception is thrown unchanged.
		throw (T) thrown;
	}
}
