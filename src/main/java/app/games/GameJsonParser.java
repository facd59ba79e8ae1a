/*
 * Turns one JSON object into a Game as the parseItem step of JsonListParser. Keys read with
 * getString, getInt, getLong, getDouble or getBoolean are required, and a missing one throws
 * JSONException.
 */
package app.games;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GameJsonParser extends JsonListParser<Game> {
	@Override
	protected Game parseItem(JSONObject json) throws JSONException {
		// These three URLs are optional; if a key is absent the value becomes an empty string.
		String urlThumb = json.has("url_thumb") ? json.getString("url_thumb") : "";
		String urlImage = json.has("url_image") ? json.getString("url_image") : "";
		String urlShare = json.has("url_share") ? json.getString("url_share") : "";

		// Arguments follow the Game constructor's order by position. The three user flags use
		// has(...) &&, so an absent key gives false, while "new" is required.
		return new Game(
				json.getString("title"),
				json.getString("description"),
				json.getString("game_code"),
				urlImage,
				json.getString("url"),
				urlShare,
				json.getString("update_time"),
				json.getString("url_code"),
				urlThumb,
				json.getLong("sequence"),
				json.getLong("id"),
				json.getInt("number_rates"),
				json.getInt("cnt_votes_up"),
				json.has("user_vote_up") && json.getBoolean("user_vote_up"),
				json.getInt("cnt_votes_down"),
				json.has("user_vote_down") && json.getBoolean("user_vote_down"),
				json.getInt("number_comments"),
				json.getInt("number_favorites"),
				json.getInt("number_fb"),
				json.getInt("width"),
				json.getInt("height"),
				json.getBoolean("new"),
				json.getDouble("avg_rating"),
				json.has("is_faved") && json.getBoolean("is_faved")
		);
    }
}
