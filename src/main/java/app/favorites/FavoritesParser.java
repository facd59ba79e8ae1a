/*
 * Turns each JSON object of a favourites reply into an ActionResult by reading its
 * "number_favorites" integer; a missing key makes getInt throw JSONException.
 */
package app.favorites;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesParser extends JsonListParser<ActionResult> {
    @Override
    protected ActionResult parseItem(JSONObject json) throws JSONException {
        return new ActionResult(json.getInt("number_favorites"));
    }
}
