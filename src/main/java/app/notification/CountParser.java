/*
 * Turns each JSON object of a list response into the integer held under "cnt".
 */
package app.notification;

import app.network.JsonListParser;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CountParser extends JsonListParser<Integer> {
    @SneakyThrows
    @Override
    protected Integer parseItem(JSONObject jsonObject) {
        return jsonObject.getInt("cnt");
    }
}
