package jokes;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class JokeParser extends JsonListParser<JokeItem> {
    @Override
    protected JokeItem parseItem(JSONObject json) throws JSONException {
        return new JokeItem(json.getString("text"));
    }
}
