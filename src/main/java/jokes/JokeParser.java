/*
 * Builds a JokeItem from one joke's JSON object by overriding parseItem of JsonListParser.
 */
package jokes;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class JokeParser extends JsonListParser<JokeItem> {
    @Override
    protected JokeItem parseItem(JSONObject json) throws JSONException {
        // The three user flags fall back to false when their key is absent. Every other key is
        // required, and a missing one makes getString, getLong or getInt throw JSONException.
        return new JokeItem(
                json.getString("text"),
                json.getLong("id"),
                json.getString("url"),
                json.getInt("cnt_votes_up"),
                json.has("user_vote_up") && json.getBoolean("user_vote_up"),
                json.getInt("cnt_votes_down"),
                json.has("user_vote_down") && json.getBoolean("user_vote_down"),
                json.getInt("number_comments"),
                json.getInt("number_favorites"),
                json.has("is_faved") && json.getBoolean("is_faved")
        );
    }
}
