/*
 * Supplies the per-item step for JsonListParser. parseItem maps one JSON object's keys onto the
 * ImageItem constructor. Most keys are read with getInt, getString, getBoolean or getDouble, which
 * throw JSONException when a key is missing or has the wrong type. A few optional keys fall back
 * to defaults instead.
 */
package images;

import java.util.ArrayList;
import java.util.List;

import app.network.JsonListParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsowanie strony obrazków
 */

public class ImageJsonParser extends JsonListParser<ImageItem> {

    @Override
    protected ImageItem parseItem(JSONObject jsonObject) throws JSONException {
        List<ImageChunk> imageChunks = null;
        // "chunks" is read only when chunked is true, and each entry needs sequence_number,
        // url_image, width and height. Otherwise imageChunks stays null.
        boolean chunked = jsonObject.getBoolean("chunked");
        if(chunked) {
            JSONArray chunks = jsonObject.getJSONArray("chunks");
            imageChunks = new ArrayList<>();
            for(int i=0; i<chunks.length(); i++){
                JSONObject chunk = chunks.getJSONObject(i);
                ImageChunk imageChunk = new ImageChunk(chunk.getInt("sequence_number"),
                        chunk.getString("url_image"),
                        chunk.getInt("width"),
                        chunk.getInt("height"));
                imageChunks.add(imageChunk);
            }
        }
        // url_thumb and vote_mask are optional and become empty strings when absent. For
        // vote_mask, an empty string makes the list row show the real vote counts.
        String thumbUrl = "";
        if(jsonObject.has("url_thumb")){
            thumbUrl = jsonObject.getString("url_thumb");
        }

        String voteMask = "";
        if(jsonObject.has("vote_mask")){
            voteMask = jsonObject.getString("vote_mask");
        }

        // Arguments follow the constructor's order exactly. user_vote_up, user_vote_down and
        // is_faved default to false when absent, because has() short-circuits before getBoolean
        // runs. For example, an object without user_vote_up yields votedUp false instead of an
        // exception.
        return new ImageItem(jsonObject.getInt("id"),
                jsonObject.getInt("width"),
                jsonObject.getInt("height"),
                jsonObject.getInt("sequence"),
                jsonObject.getInt("number_rates"),
                jsonObject.getInt("cnt_votes_up"),
                jsonObject.has("user_vote_up") && jsonObject.getBoolean("user_vote_up"),
                jsonObject.getInt("cnt_votes_down"),
                jsonObject.has("user_vote_down") && jsonObject.getBoolean("user_vote_down"),
                jsonObject.getInt("number_comments"),
                jsonObject.getInt("number_favorites"),
                jsonObject.getInt("number_fb"),
                jsonObject.getDouble("avg_rating"),
                jsonObject.getString("title"),
                jsonObject.getString("url_image"),
                jsonObject.getString("url"),
                jsonObject.getString("gif_url_static"),
                jsonObject.getBoolean("gif"),
                chunked,
                imageChunks,
                jsonObject.getString("update_time"),
                thumbUrl,
                jsonObject.getBoolean("is_video"),
                jsonObject.getString("video_url_static"),
                jsonObject.has("is_faved") && jsonObject.getBoolean("is_faved"),
                voteMask);
    }

}
