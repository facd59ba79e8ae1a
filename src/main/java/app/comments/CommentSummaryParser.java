/*
 * Maps a JSON object with the keys id_comment, up, down and msg to a CommentSummary. Any missing
 * or mistyped key raises a JSONException, which is rethrown unchecked and aborts the item.
 */
package app.comments;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentSummaryParser extends JsonListParser<CommentSummary> {
	@Override
	protected CommentSummary parseItem(JSONObject json) {
		try {
			return new CommentSummary(
					json.getLong("id_comment"),
					json.getInt("up"),
					json.getInt("down"),
					json.getString("msg")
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
