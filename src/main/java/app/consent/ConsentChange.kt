/*
 * Holds a previous and current consent state and serializes them together as nested JSON.
 */
package app.consent

import org.json.JSONObject

class ConsentChange(
   val previous: ConsentState,
   val current: ConsentState
) {
   fun toJSONObject(): JSONObject {
      return JSONObject()
         .put("previous", previous.toJSONObject())
         .put("current", current.toJSONObject())
   }
}
