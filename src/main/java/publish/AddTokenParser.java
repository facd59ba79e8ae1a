/*
 * Builds an AddTokenItem from the "token" string of the JSON object given to parseItem; getString
 * throws JSONException when that field is missing.
 */
package publish;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTokenParser extends JsonListParser<AddTokenItem> {
    @Override
    protected AddTokenItem parseItem(JSONObject json) throws JSONException {
        return new AddTokenItem(json.getString("token"));
    }
}
