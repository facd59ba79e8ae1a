/*
 * Converts a JSON string holding one object or an array of objects into a list, passing each
 * object to parseItem.
 */
package app.network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonListParser<T> {
   private ArrayList<T> items;

   private boolean isJsonArray(String content) {
      try {
         new JSONArray(content);
         return true;
      } catch (JSONException e) {
         return false;
      }
   }

   private boolean isJsonObject(String content) {
      try {
         new JSONObject(content);
         return true;
      } catch (JSONException e) {
         return false;
      }
   }

   /**
    * A single object gives a one-element list, an array gives one item per element, anything else
    * an empty list; a JSONException partway through an array stops there and returns the items
    * gathered so far. items is replaced on each call, so one instance must not parse on two
    * threads at once.
    */
   public ArrayList<T> parse(String content) {
      this.items = new ArrayList();

      try {
         if (this.isJsonObject(content)) {
            JSONObject jsonObject = new JSONObject(content);
            this.items.add(this.parseItem(jsonObject));
         } else if (this.isJsonArray(content)) {
            JSONArray jsonArray = new JSONArray(content);

            for (int i = 0; i < jsonArray.length(); i++) {
               JSONObject jsonObject = jsonArray.getJSONObject(i);
               this.items.add(this.parseItem(jsonObject));
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return this.items;
   }

   protected T parseItem(JSONObject object) throws JSONException {
      throw null;
   }
}
