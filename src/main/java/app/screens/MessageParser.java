/*
 * Turns each JSON item in a list response into a Message, taken from its "msg" field. A missing or
 * non-string field surfaces as a JSONException thrown without being declared.
 */
package app.screens;

import app.network.JsonListParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends JsonListParser<Message> {

    @Override
    protected Message parseItem(JSONObject jsonItem) {
        try {
            return new Message(jsonItem.getString("msg"));
        } catch (JSONException e) {
            // Keeps parseItem's override signature free of a throws clause.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
