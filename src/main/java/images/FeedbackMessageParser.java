/*
 * Builds one FeedbackMessage from one JSON object for the JsonListParser base, failing on any
 * missing or mistyped key.
 */
package images;

import app.network.JsonListParser;

import org.json.JSONObject;

public class FeedbackMessageParser extends JsonListParser<FeedbackMessage> {

	@Override
	protected FeedbackMessage parseItem(JSONObject json) {
		// A checked JSONException from any getter is thrown on unchanged, not wrapped.
		try {
			return new FeedbackMessage(json.getString("msg"), 
										json.getInt("cnt_votes_up"),
										json.getInt("cnt_votes_down"),
										json.getBoolean("vote_up"),
										json.getBoolean("vote_down"));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any throwable unchanged, including checked ones.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
