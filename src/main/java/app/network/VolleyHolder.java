/*
 * Holds the single Volley RequestQueue; init must run before getRequestQueue, which otherwise
 * throws IllegalStateException.
 */
package app.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

public class VolleyHolder {
   private static RequestQueue requestQueue;

   public static RequestQueue getRequestQueue() {
      if (requestQueue != null) {
         return requestQueue;
      } else {
         throw new IllegalStateException("RequestQueue not initialized, call VolleyHolder.init(context)");
      }
   }

   static void init(Context context) {
      // Turns on Volley debug logging; each init call builds a new queue and replaces the previous
      // reference.
      VolleyLog.DEBUG = true;
      requestQueue = Volley.newRequestQueue(context);
   }
}
