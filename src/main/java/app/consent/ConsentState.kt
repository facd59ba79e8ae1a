/*
 * Holds one consent record and serializes its three fields into a flat JSON object.
 */
package app.consent

import org.json.JSONObject

class ConsentState(val id: String, val token: String, val optedIn: Boolean) {
   fun toJSONObject(): JSONObject {
      return JSONObject()
         .put("id", id)
         .put("token", token)
         .put("optedIn", optedIn)
   }
}
